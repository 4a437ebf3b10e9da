/*
 * Keeps one level flag and three name lists. The level-one names come once from the categories
 * result in the intent, the level-two names are rebuilt from childrenCategories when a category is
 * chosen, and the template texts arrive from LoadMaterialTask. Each show method sets the level,
 * title and adapter data together, while item clicks and back() move between levels. At most one
 * load runs at a time, and both the task and onDestroy close its progress dialog.
 */
package com.chinamobile.icontacts.im.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.evledex.protocol.SmsMaterialCategoriesResult;
import cn.evledex.protocol.SmsMaterialResult;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.message.adapter.WonderfulSmsAdapter;
import com.chinamobile.icontacts.im.message.util.SSOUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 精选短信：先列出一级分类，再列出二级分类，再列出该分类下的短信范本；点一条范本把它的内容放进
 * 结果的 "wonderful_sms" 返回给写短信界面。返回键回到上一级。
 */
public class WonderfulSmsActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String CATEGORIES_KEY = "CATEGORIES_KEY";

	private static final String WONDERFUL_SMS_KEY = "wonderful_sms";

	/** 一级分类 */
	private static final int LEVEL_CATEGORY = 0;
	/** 二级分类 */
	private static final int LEVEL_CHILD = 1;
	/** 短信范本 */
	private static final int LEVEL_MATERIAL = 2;

	private static final String TITLE = "精选短信";

	private Context mContext;
	private SmsMaterialCategoriesResult mCategories;
	private TextView mTitle;
	private ListView mListView;
	private WonderfulSmsAdapter mAdapter;

	private int mLevel = LEVEL_CATEGORY;
	private List<String> mCategoryNames = new ArrayList<String>();
	private List<String> mChildNames = new ArrayList<String>();
	private List<String> mContents = new ArrayList<String>();
	/** 当前的一级、二级分类名称 */
	private String mCategoryName;
	private String mChildName;

	private LoadMaterialTask mTask;
	private ProgressDialog mProgressDialog;

	public static Intent createIntent(Context context, SmsMaterialCategoriesResult result) {
		Intent intent = new Intent(context, WonderfulSmsActivity.class);
		intent.putExtra(CATEGORIES_KEY, result);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wonderful_sms);

		// The extra must come from createIntent; without it mCategories is null and the next line
		// throws.
		mCategories = (SmsMaterialCategoriesResult) getIntent().getSerializableExtra(CATEGORIES_KEY);
		// The categories map keeps insertion order, so the level-one names list in the order the
		// server returned them.
		mCategoryNames.addAll(mCategories.categories.keySet());

		findViewById(R.id.wonderful_sms_back).setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.wonderful_sms_title);
		mListView = (ListView) findViewById(R.id.wonderful_sms_listview);
		mListView.setOnItemClickListener(this);
		// Name lists use adapter mode 1 and template texts use mode 2, matching the changeData
		// calls below.
		mAdapter = new WonderfulSmsAdapter(mCategoryNames, mContext, 1);
		mListView.setAdapter(mAdapter);
		showCategories();
	}

	@Override
	protected void onDestroy() {
		if (mTask != null) {
			// A cancelled task finishes in onCancelled instead of onPostExecute, so no result
			// reaches this finishing activity.
			mTask.cancel(true);
		}
		// The progress dialog is closed before the window goes away.
		dismissProgress();
		super.onDestroy();
	}

	private void showCategories() {
		mLevel = LEVEL_CATEGORY;
		mTitle.setText(TITLE);
		mAdapter.changeData(mCategoryNames, 1);
	}

	private void showChildren() {
		mLevel = LEVEL_CHILD;
		mTitle.setText(mCategoryName);
		mAdapter.changeData(mChildNames, 1);
	}

	private void showMaterials() {
		mLevel = LEVEL_MATERIAL;
		// Without a level-two category, the level-one name titles the templates.
		mTitle.setText(mChildName != null ? mChildName : mCategoryName);
		mAdapter.changeData(mContents, 2);
		mListView.setSelection(0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (mLevel) {
			case LEVEL_CATEGORY:
				mCategoryName = mCategoryNames.get(position);
				mChildName = null;
				Map<String, String> children = mCategories.childrenCategories.get(mCategoryName);
				// A missing child map and an empty one both mean the category has templates of its
				// own.
				if (children != null && !children.isEmpty()) {
					mChildNames = new ArrayList<String>(children.keySet());
					showChildren();
				} else {
					// 没有二级分类时直接取一级分类下的范本
					loadMaterials(mCategories.categories.get(mCategoryName), "");
				}
				break;
			case LEVEL_CHILD:
				mChildName = mChildNames.get(position);
				// The request names the level-one category id and the level-two id; the child map
				// is not null here, because this level is shown only when the map has entries.
				loadMaterials(mCategories.categories.get(mCategoryName),
						mCategories.childrenCategories.get(mCategoryName).get(mChildName));
				break;
			default:
				Intent data = new Intent();
				// At the template level the position indexes mContents, the list the adapter
				// shows.
				data.putExtra(WONDERFUL_SMS_KEY, mContents.get(position));
				setResult(RESULT_OK, data);
				finish();
				break;
		}
	}

	private void loadMaterials(String type, String type2) {
		// Clicks made while a load is running are dropped; mTask is cleared only in onPostExecute
		// or onCancelled.
		if (mTask != null) {
			return;
		}
		mTask = new LoadMaterialTask();
		mTask.execute(type, type2);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.wonderful_sms_back) {
			back();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down event counts, so holding back steps up one level instead of
		// several.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 回到上一级，已在一级分类时关闭界面（不返回内容）。
	 */
	private void back() {
		// Templates reached through a level-two category go back to the level-two list, and
		// clearing mChildName makes the next back go to the level-one list.
		if (mLevel == LEVEL_MATERIAL && mChildName != null) {
			mChildName = null;
			showChildren();
		} else if (mLevel != LEVEL_CATEGORY) {
			showCategories();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void dismissProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Set to null even when the dialog was not showing, so the next task always builds a fresh
		// one.
		mProgressDialog = null;
	}

	/**
	 * 用登录的号码取某个分类下的范本（第一页，20条）。
	 */
	private class LoadMaterialTask extends AsyncTask<String, Void, SmsMaterialResult> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground starts.
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("正在加载精选短信...");
			mProgressDialog.show();
		}

		@Override
		protected SmsMaterialResult doInBackground(String... params) {
			SharedPreferences sp = getSharedPreferences(GlobalConfig.SETTING_NAME, MODE_PRIVATE);
			// The number is read from the shared preferences under username1, and is empty when it
			// was never saved.
			String number = sp.getString("username1", "");
			return SSOUtils.getInstance(mContext).getSmsMaterialResult(number, params[0], params[1]);
		}

		@Override
		protected void onPostExecute(SmsMaterialResult result) {
			// mTask is cleared first so that a new load is accepted even when this one failed.
			mTask = null;
			dismissProgress();
			// A null result, or a code other than S_OK in any letter case, counts as failure, and
			// the list stays at its current level.
			if (result == null || !"S_OK".equalsIgnoreCase(result.code)) {
				Toast.makeText(mContext, "网络异常，请切换至GPRS环境。", Toast.LENGTH_SHORT).show();
				return;
			}
			// Only each template's content is kept, in the order the server sent them.
			mContents = new ArrayList<String>();
			for (SmsMaterialResult.Material material : result.getMaterials()) {
				mContents.add(material.content);
			}
			// An empty page also leaves the level unchanged, so the user stays on the list they
			// clicked.
			if (mContents.isEmpty()) {
				Toast.makeText(mContext, "该分类下暂无短信", Toast.LENGTH_SHORT).show();
				return;
			}
			showMaterials();
		}

		@Override
		protected void onCancelled() {
			// Clearing mTask here stops a cancelled load from blocking later ones in
			// loadMaterials.
			mTask = null;
		}
	}
}
