/*
 * Lets the user manage the keyword entries of one type (0) stored through KeyWordListDBManager.
 * onCreate binds the views, wraps the shared keywordList in the adapter, then loads rows from the
 * database. Three clickable views open one input dialog; its OK handler inserts the keyword (when
 * there is no old keyword) or updates it (when there is), then refills the list in place. An
 * options menu item deletes every entry after confirmation, and it is disabled while the adapter
 * is empty.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;
import com.chinamobile.icontacts.im.model.BlackWhite;
import com.chinamobile.icontacts.im.setting.adapter.KeyWordListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SettingKeyWordInterceptActivity extends Activity implements View.OnClickListener {

	private KeyWordListAdapter keyWordListAdapter;
	private ListView keyWordlistview;
	private Context mContext;
	private List<BlackWhite> keywordList;
	private EditText mTextGroupName;
	private TextView mTextView;
	/**
	 * Item id of the delete-all menu entry, matched again in onOptionsItemSelected.
	 */
	public static final int CLEAR = 2;
	/**
	 * Passed to every KeyWordListDBManager call and never reassigned here, so this screen only
	 * reads and writes rows of type 0.
	 */
	private int type = 0;
	private Button mAddButton;
	private ImageView mAddImgView;
	private LinearLayout viewLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is chosen before any content view is inflated so that the views pick it up.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setTheme(android.R.style.Theme_Light);
		} else {
			setTheme(android.R.style.Theme_Holo_Light);
		}
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_keyword_activity);
		// Order matters: initVars attaches the adapter to the ListView found by initControls, and
		// loadingKeyWordListData needs both the list and the views.
		initControls();
		initVars(this);
		loadingKeyWordListData();
	}

	/***
	 * 初始化变量
	 */
	private void initVars(Context context) {
		mContext = this;
		// The adapter holds this same list instance, so refreshes clear and refill it rather than
		// assigning a new list.
		keywordList = new ArrayList<BlackWhite>();
		keyWordListAdapter = new KeyWordListAdapter(mContext, keywordList);
		keyWordlistview.setAdapter(keyWordListAdapter);
	}

	/***
	 * 初始化控件
	 */
	private void initControls() {
		viewLayout = (LinearLayout) findViewById(R.id.keyword_view_layout);
		keyWordlistview = (ListView) findViewById(R.id.keywordListView);
		mTextView = (TextView) findViewById(R.id.keyword_count);
		mAddButton = (Button) findViewById(R.id.add_keyword_btn);
		mAddImgView = (ImageView) findViewById(R.id.btn_keyword);
		viewLayout.setOnClickListener(this);
		mAddButton.setOnClickListener(this);
		mAddImgView.setOnClickListener(this);
	}

	/**
	 * oldKeyWord selects the mode: an empty string means add, anything else means edit that
	 * keyword. It must not be null because its length() is taken to place the cursor at the end of
	 * the prefilled text.
	 */
	public void showSettingKeyWordDialog(String dialogtitle, final String oldKeyWord) {
		mTextGroupName = new EditText(mContext);
		mTextGroupName.setText(oldKeyWord);
		mTextGroupName.setSelection(oldKeyWord.length());
		AlertDialog dialog = createInputDialog(dialogtitle, mTextGroupName,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The input is trimmed, so input made only of spaces counts as empty; that
						// case only shows a toast, and the dialog still closes because AlertDialog
						// buttons dismiss it.
						String keyWord = mTextGroupName.getText().toString().trim();
						if (TextUtils.isEmpty(keyWord)) {// 关键字不能为空
							Toast.makeText(mContext, "关键字不能为空!", Toast.LENGTH_SHORT).show();
						} else {
							// Codes returned by insert and update: 0 failed, 1 succeeded, 2
							// keyword already present. Any other value shows nothing.
							if (TextUtils.isEmpty(oldKeyWord)) {
								// 0: 失败, 1: 成功, 2: 已存在
								int intStatus = KeyWordListDBManager.insertKeyWordList(keyWord, type);
								switch (intStatus) {
								case 1:
									Toast.makeText(mContext, keyWord + " 添加成功",
											Toast.LENGTH_SHORT).show();
									mTextGroupName.setText("");
									// After a successful insert the rows are reloaded from the
									// database. The empty-state layout is only hidden here, never
									// shown, since adding cannot leave the list empty.
									keywordList.clear();
									keywordList.addAll(KeyWordListDBManager.queryKeyWordList(type));
									int count = keywordList.size();
									if (count > 0) {
										viewLayout.setVisibility(View.GONE);
									}
									mTextView.setText(getString(R.string.total_keyword_count,
											keywordList.size()));
									keyWordListAdapter.notifyDataSetChanged();
									break;
								case 0:
									Toast.makeText(mContext, keyWord + " 添加失败",
											Toast.LENGTH_SHORT).show();
									break;
								case 2:
									Toast.makeText(mContext, keyWord + " 已存在",
											Toast.LENGTH_SHORT).show();
									break;
								}

							} else {
								// Finds the stored row id of the keyword being edited so that the
								// update replaces that row instead of adding a new one.
								int keyWordId = KeyWordListDBManager.getKeyWordId(oldKeyWord, type);
								// 0: 失败, 1: 成功, 2: 已存在
								int intStatus = KeyWordListDBManager.updateKeyWordList(keyWord,
										keyWordId, type);
								switch (intStatus) {
								case 0:
									Toast.makeText(mContext, keyWord + " 更新失败",
											Toast.LENGTH_SHORT).show();
									break;
								case 1:
									Toast.makeText(mContext, keyWord + " 更新成功",
											Toast.LENGTH_SHORT).show();
									mTextGroupName.setText("");
									keywordList.clear();
									keywordList.addAll(KeyWordListDBManager.queryKeyWordList(type));
									int count = keywordList.size();
									if (count > 0) {
										viewLayout.setVisibility(View.GONE);
									}
									mTextView.setText(getString(R.string.total_keyword_count,
											keywordList.size()));
									keyWordListAdapter.notifyDataSetChanged();
									break;
								case 2:
									Toast.makeText(mContext, keyWord + " 已存在",
											Toast.LENGTH_SHORT).show();
									break;
								}
							}
						}
					}
				});

		dialog.show();
	}

	private AlertDialog createInputDialog(String title, EditText edit,
			DialogInterface.OnClickListener lis) {
		AlertDialog.Builder groupNameDialogBuilder = new AlertDialog.Builder(mContext);
		groupNameDialogBuilder.setTitle(title);
		// The negative button has no listener, so pressing it only dismisses the dialog.
		groupNameDialogBuilder.setPositiveButton(mContext.getString(R.string.group_add_ok), lis);
		groupNameDialogBuilder.setNegativeButton(mContext.getString(R.string.group_add_cancel),
				null);
		groupNameDialogBuilder.setView(edit);
		AlertDialog grupNameDialog = groupNameDialogBuilder.create();
		return grupNameDialog;
	}

	/***
	 * 加载关键字列表数据
	 */
	private void loadingKeyWordListData() {

		// Unlike the dialog refresh, this path also shows the empty-state layout when there are no
		// rows. For example, after delete-all the count is 0, the layout becomes VISIBLE and the
		// total text shows 0.
		keywordList.clear();
		keywordList.addAll(KeyWordListDBManager.queryKeyWordList(type));
		int count = keywordList.size();
		if (count > 0) {
			viewLayout.setVisibility(View.GONE);
		} else
			viewLayout.setVisibility(View.VISIBLE);
		mTextView.setText(getString(R.string.total_keyword_count, count));
		keyWordListAdapter.notifyDataSetChanged();
	}

	/**
	 * 设置当前listView显示的关键字个数
	 */
	public void setTextView() {
		// Takes the count from the database rather than from keywordList. It can only make the
		// empty-state layout visible, never hide it.
		int keyWordCount = KeyWordListDBManager.getKeyWordCount(type);
		if (keyWordCount == 0) {
			viewLayout.setVisibility(View.VISIBLE);
		}
		mTextView.setText(getString(R.string.total_keyword_count, keyWordCount));
	}

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, SettingKeyWordInterceptActivity.class);
		return intent;

	}

	@Override
	public void onClick(View v) {

		// All three views open the same add dialog with an empty old keyword.
		switch (v.getId()) {
		case R.id.add_keyword_btn:
			showSettingKeyWordDialog(getString(R.string.input_keyword), "");
			break;
		case R.id.keyword_view_layout:
			showSettingKeyWordDialog(getString(R.string.input_keyword), "");
			break;
		case R.id.btn_keyword:
			showSettingKeyWordDialog(getString(R.string.input_keyword), "");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This is the only menu item, which is why onPrepareOptionsMenu can reach it with
		// getItem(0).
		menu.add(0, CLEAR, 0, R.string.all_clear).setIcon(R.drawable.clear_black_or_white_lists);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CLEAR:
			createSimpleDialog(getString(R.string.delete_keyword_all),
					getString(R.string.commit_delete_all_keyword), mDelAllOkListener).show();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private DialogInterface.OnClickListener mDelAllOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// All rows of this type are deleted first, and then the reload brings the list, the
			// count text and the empty-state layout in line with the now-empty table.
			KeyWordListDBManager.deleteAllKeyWordList(type);
			loadingKeyWordListData();
		}
	};

	private Dialog createSimpleDialog(String titleStr, String msgStr,
			DialogInterface.OnClickListener lis) {

		return new AlertDialog.Builder(mContext).setTitle(titleStr)
				.setMessage(msgStr)
				.setPositiveButton(getString(R.string.msg_ensure), lis)
				.setNegativeButton(getString(R.string.msg_cancel), null).create();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The item is checked each time the menu is prepared, so delete-all cannot be chosen while
		// the adapter reports no entries.
		if (keyWordListAdapter.isEmpty()) {
			menu.getItem(0).setEnabled(false);
		} else
			menu.getItem(0).setEnabled(true);
		return super.onPrepareOptionsMenu(menu);
	}
}
