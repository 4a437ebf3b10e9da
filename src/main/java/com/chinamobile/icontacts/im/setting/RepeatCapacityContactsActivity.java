/*
 * Shows groups of duplicate contacts that can be merged automatically and performs the merge on a
 * background thread. Three maps arrive as intent extras: raw contacts per key (data1), a merge
 * candidate per key shown by the adapter (data2), and ids to merge per key (data3). The worker
 * merges every id from data3 and removes the merged keys from data2 and data3. It also drops data1
 * groups with fewer than two contacts, then posts message 1. The handler closes the progress
 * dialog and refreshes the list. It then opens MergerRepeatActivity when duplicates remain, or
 * asks whether to upload the changed contacts.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.IContactIMMain;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.model.CapacityContact;
import com.chinamobile.icontacts.im.model.RawContact;
import com.chinamobile.icontacts.im.setting.adapter.RepeatCapacityAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

public class RepeatCapacityContactsActivity extends Activity implements
		OnClickListener
{
	private ListView list_view;
	private RepeatCapacityAdapter mAdapter;
	private Button repeat_return;
	private Button repeat_capacity;
	private ProgressDialog dialog;
	private Handler handler;
	private Context mContext;
	private HashMap<String, List<RawContact>> mData1;
	private HashMap<String, CapacityContact> mData2;
	private HashMap<String, List<Long>> mData3;
	private AlertDialog alertdialog;
	private AlertDialog.Builder builder;
	public static final String IS_CHANGE_CONTAFCT = "change";
	/**
	 * Set by the worker thread once reContact has run, and read on the main thread in the handler.
	 */
	private boolean ischangeContact = false;// 用来标识联系人是否被改变。

	private SharedPreferences sharedPreferences;
	private TextView view_group;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();

		// Unchecked casts: the extras must be the HashMaps that createIntent stored under data1,
		// data2 and data3.
		mData1 = (HashMap<String, List<RawContact>>) intent.getSerializableExtra("data1");
		mData2 = (HashMap<String, CapacityContact>) intent.getSerializableExtra("data2");
		mData3 = (HashMap<String, List<Long>>) intent.getSerializableExtra("data3");

		sharedPreferences = getSharedPreferences(GlobalConfig.SETTING_NAME, MODE_PRIVATE);
		setContentView(R.layout.setting_capacity_repeat);
		list_view = (ListView) findViewById(R.id.list);

		view_group = (TextView) findViewById(R.id.setting_repeat_title);

		repeat_return = (Button) findViewById(R.id.repeat_return);
		repeat_return.setOnClickListener(this);
		repeat_capacity = (Button) findViewById(R.id.repeat_capacity);
		repeat_capacity.setOnClickListener(this);
		mAdapter = new RepeatCapacityAdapter(this, mData2);
		list_view.setAdapter(mAdapter);
		list_view.setDivider(null);
		mContext = this;
		// Created in onCreate, so it is bound to the main thread's looper and its body can touch
		// views after the worker finishes.
		handler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 1:
					dialog.dismiss();
					mAdapter.notifyDataSetChanged();
					// With no duplicate groups left and contacts changed, the user is asked about
					// uploading. With no change, nothing more happens and the screen stays open.
					if (mData1.isEmpty())
					{
						if (ischangeContact)
						{
							// 添加一个AlertDialog 提示用户，询问是否需要上传联系人
							builder = new AlertDialog.Builder(mContext);
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									finish();
									Intent intent = new Intent();
									intent.setClass(mContext, IContactIMMain.class);
									intent.putExtra(IS_CHANGE_CONTAFCT, IS_CHANGE_CONTAFCT);
									startActivity(intent);

									alertdialog.dismiss();
									// Stores true under "is_uploads" in the settings preferences
									// after launching the main screen with the change extra.
									sharedPreferences.edit().putBoolean("is_uploads", true).commit();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									alertdialog.dismiss();
									finish();
								}
							}).setTitle("提示").setMessage("发现联系人变动，是否需要上传联系人？");

							alertdialog = builder.create();
							alertdialog.show();

						}
					} else
					{
						// The remaining groups go to MergerRepeatActivity with the same three
						// maps, already trimmed by the worker.
						startActivity(MergerRepeatActivity.createIntent(RepeatCapacityContactsActivity.this, mData1, mData2, mData3, true));
						finish();
					}
					break;
				default:
					break;
				}
			}
		};

		// Set once from the adapter's count at creation and not updated after a merge.
		view_group.setText(String.format("智能合并(%d)", mAdapter.getCount()));
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.repeat_return:
			finish();
			break;
		case R.id.repeat_capacity:
			dialog = ProgressDialog.show(this, null, "正在合并...", true);
			new Thread()
			{
				public void run()
				{
					try
					{
						// An empty data3 skips the merge entirely; message 1 is still sent and
						// ischangeContact stays false.
						if (mData3.isEmpty())
						{
						} else
						{
							// Keys are collected first and removed after the loop, because
							// removing from a HashMap while iterating its entry set throws
							// ConcurrentModificationException.
							List<String> keys = new ArrayList<String>();
							List<Long> ids = new ArrayList<Long>();
							for (Entry<String, List<Long>> entry : mData3.entrySet())
							{
								String key = entry.getKey();
								ids.addAll(entry.getValue());
								keys.add(key);
							}
							// All ids from every group are passed in one call, so every data3
							// group is merged together.
							mAdapter.reContact(getContentResolver(), ids);
							ischangeContact = true;// 标识联系人被改变。
							// For example, if data3 held keys "a" and "b", both keys are removed
							// from data2 and data3 here; data1 is trimmed separately below.
							for (int i = 0; i < keys.size(); i++)
							{
								mData2.remove(keys.get(i));
								mData3.remove(keys.get(i));
							}
							keys.clear();
							for (Entry<String, List<RawContact>> entry : mData1.entrySet())
							{
								// Groups with two or more raw contacts still count as duplicates
								// and stay; a group of one or zero is removed.
								if (entry.getValue().size() > 1)
								{
								} else
								{
									keys.add(entry.getKey());
								}
							}
							for (int i = 0; i < keys.size(); i++)
							{
								mData1.remove(keys.get(i));
							}
						}
					} catch (Exception ex)
					{
						ex.printStackTrace();
					} finally
					{
						// Sent after a failure too, so the progress dialog always closes.
						handler.sendEmptyMessage(1);
						interrupt();
					}
				}
			}.start();

			break;
		default:
			break;
		}
	}

	/**
	 * Expects at least three arguments, in the order data1, data2, data3; fewer throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Intent createIntent(Context from, Serializable... para)
	{
		Intent intent = new Intent(from, RepeatCapacityContactsActivity.class);
		intent.putExtra("data1", para[0]);
		intent.putExtra("data2", para[1]);
		intent.putExtra("data3", para[2]);
		return intent;
	}
}
