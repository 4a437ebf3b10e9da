/*
 * Drives the contact and SMS backup screen: it tracks login state, shows local contact or SMS
 * counts, and starts two-way sync, upload or download through ContactManager, which reports back
 * via the SyncListener callbacks. Those callbacks may run off the UI thread, so each one posts a
 * message code to SyncHandler, and only SyncHandler touches the dialogs. SyncHandler stores the
 * last code in syncMode so that onResume can reopen the matching dialog. Local counts are loaded
 * by AsyncTasks that LoginHandler starts, and login state comes from SharedPreferences keys also
 * cleared by LoginOut.
 */
package com.chinamobile.icontacts.im.sync2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.IContactIMMain;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.ErrorDialog;
import com.chinamobile.icontacts.im.app.NetworkWarnDialog;
import com.chinamobile.icontacts.im.app.ProgressNotification;
import com.chinamobile.icontacts.im.app.SyncDialog;
import com.chinamobile.icontacts.im.app.prgdialog;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.model.AuthEntity;
import com.chinamobile.icontacts.im.observer.ContactsObserver;
import com.chinamobile.icontacts.im.observer.GroupsObserver;
import com.chinamobile.icontacts.im.setting.SettingNewLoginActivity;
import com.chinamobile.icontacts.im.sync2.util.SyncHistoryUtil;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;
import com.chinamobile.icontacts.im.util.NetworkUtilities;
import com.chinamobile.icontracts.im.sync.model.Auth;
import com.chinamobile.icontracts.im.sync.platform.ContactManager;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener, as the sync callback target for ContactManager, and as the exit
 * hook for the progress dialog, which calls onExitSync when the user leaves it.
 */
public class SyncActivity extends Activity implements View.OnClickListener, ContactManager.SyncListener, prgdialog.onExitSync {

	private LinearLayout layoutSync;
	private Button layoutHistory;
	private LinearLayout layoutUpload;
	private LinearLayout layoutDownload;
	private Context mContext;
	private TextView sync_txt_number;
	private TextView sync_local_contact_num;
	private SharedPreferences sharedPreferences;	
	// 进度条，同步对话框，错误对话框
	private SyncDialog syncActionDlg;
	private prgdialog prg;
	/**
	 * Offers to resume an interrupted transfer; it is shown for IOException failures and whenever
	 * the cached Updata.txt file exists when an action button is pressed.
	 */
	private AlertDialog retryDilaog;
	private ErrorDialog errorDlg;
	/**
	 * Holds the localized "not logged in" text, which the account label's click handler searches
	 * for to decide whether a tap should open the login screen.
	 */
	private String notlogin;
	private String username;
	private String password;
	private String loginType;
	private RelativeLayout fatherView;
	private View ll_reg;
	/**
	 * Written by the count AsyncTasks on a background thread and read back on the UI thread after
	 * the task finishes.
	 */
	private int local_contact_count = 0;
	private int local_sms_count = 0;
	private IContactIMAccessor mAccessor;
	private AuthEntity lrdo = new AuthEntity();
	/**
	 * Set by HttpResponseText before onSync runs, then stored in the history record and shown by
	 * the progress dialog in the failure case.
	 */
	private String result_msg;
	/**
	 * Chosen sync action: 2 is two-way backup, 4 is upload, 5 is download, and -1 is set when the
	 * account label sends the user to log in; ContactManager reads it through getAction and the
	 * result messages branch on it.
	 */
	private int syncActionType = -1;
	Handler handler;

	private Button btnSmsSync;
	private Button btnContactSync;
	public LinearLayout smsSync;
	private LinearLayout contactSync;
	private ScrollView scroll_sync;
	private LinearLayout layoutSyncMsgUpload;
	private LinearLayout layoutSyncMsgDownLoad;
	private LinearLayout layoutSyncMsgDelete;
	private Button btnSmsLook;
	private TelephonyManager tm;
	/**
	 * Result map built in onSync; SyncHandler later reads counts such as serverAddIds and locadd,
	 * plus errorCode, from it.
	 */
	private ContentValues result_values;
	/**
	 * Each block takes three %s values in the order added, updated, deleted; sync_skip adds a
	 * fourth for the skipped count.
	 */
	public static String Sync_upload = "网络联系人:\n"+"增加%s条;"+"更新%s条;"+"删除%s条\n";
	public static String Sync_download = "本地联系人:\n"+"增加%s条;"+"更新%s条;"+"删除%s条\n";
	public static String sync_skip = "忽略%s条\n";
	/**
	 * Puts the download block before the upload block, so format arguments must list the three
	 * local counts first, then the three server counts, then the skip count.
	 */
	public static String Sync_msg = Sync_download+"\n"+Sync_upload;
	/**
	 * True while the contact panel is showing and false on the SMS panel; it decides which count
	 * to refresh when the screen is shown.
	 */
	private boolean contactvisible = true;
	/**
	 * True while the registration view is overlaid; it blocks the menu key and is cleared when
	 * back is pressed.
	 */
	private boolean isRegist = false;
	private AlertDialog turnToSystemSetting;

	private MenuItem ITEM_LOGIN;

	private MenuItem ITEM_LOGIN_OUT;
	public static final int MENU_ITEM_LOGIN_ID = Menu.FIRST + 2;

	public static final int MENU_ITEM_LOGIN_OUT_ID = Menu.FIRST + 3;
	public static final int MENU_ITEM_DOWNLOAD_IMAGE = Menu.FIRST + 4;
	public static final int MENU_ITEM_DOWNLOAD_SHARE_GROUP = Menu.FIRST + 5;
	private MenuItem ITEM_DOWNLOAD_SHARE_GROUP;
	private MenuItem ITEM_DOWNLOAD_IMAGE;
	/**
	 * Last SyncHandler message code, with -10 meaning no dialog needs restoring; reshowDialog and
	 * onPause read it.
	 */
	private int syncMode = -10;

	/**
	 * Sets up the views and dialogs first, then lays the inflated registration view over the main
	 * layout; showRegLl and the visibility toggles later hide or show it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sync2);
		mAccessor = IContactIMAccessor.getInstance();
		mContext = this;
		tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		initView();
		fatherView = (RelativeLayout) findViewById(R.id.rel_sync);
		ll_reg = View.inflate(mContext, R.layout.register, null);
		fatherView.addView(ll_reg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initTextValue();
		reshowDialog();
		showRegLl();
		onViewShow();
		// The is_uploads flag is consumed once: it is cleared before use, and if the user is
		// logged in an upload (action 4) starts at once without the confirmation dialog.
		if (sharedPreferences.getBoolean("is_uploads", false)) {
			sharedPreferences.edit().putBoolean("is_uploads", false).commit();
			if (sharedPreferences.getBoolean("login", false)) {
				syncActionType = 4;
				prg.setAction(syncActionType);
				ContactManager.getInstance().syncContacts(this);
			} else {
				Toast.makeText(mContext, "请先登录", 500).show();
			}
			
		}
	}
	/*
	 * 重新弹出对话框
	 */
	public void reshowDialog(){
	    // Every dialog is closed first so that at most one is reopened from syncMode; progress
	    // codes reopen the progress dialog in its last state, while retry and error codes reopen
	    // their dialog and reset syncMode to -10.
	    prg.dismiss();
	    errorDlg.hide();
	    retryDilaog.dismiss();
	    switch(syncMode){
	    case -1:retryDilaog.show();syncMode=-10;break;
		case 1:
		case 2:
		case 4:
		case 5:
		case 16:
		case 17:
		case 18:
		case 19:prg.show();break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:errorDlg.show();syncMode=-10;break;
		default:
	    }
	}

	/**
	 * Terminal states (retry -1 and result codes 10 to 14) are reset to -10 before the dialogs
	 * close, so after a pause only an in-progress sync reopens its dialog on resume.
	 */
	@Override
	protected void onPause() {
		switch(syncMode){
	    case -1:syncMode=-10;break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:syncMode=-10;break;
		default:
	    }
		prg.dismiss();
	    errorDlg.hide();
	    retryDilaog.dismiss();
		super.onPause();
		onViewHide();
	}

	private void showSmsOrContactNumber() {
		if (!contactvisible) {
			setLocalSmsCount();
		} else {
			setLocalContactCount();
		}
	}

	// 删除状态栏的提示信息
	private void deleteNotification() {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(ProgressNotification.SyncNotificationId);
	}

	/**
	 * 刚进入到这个页面时的 初始化
	 */
	private void initView() {
		sharedPreferences = mContext.getSharedPreferences(
				GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
		initDialog();// 初始化对话框
		initControls();
		initListener();
	}

	/**
	 * Returns true, consuming the key, when it swallows the menu key or handles back itself; other
	 * keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// The empty branch blocks the menu key while registration or the progress dialog is
		// visible.
		if (keyCode == KeyEvent.KEYCODE_MENU
				&& (isRegist || ( prg != null && prg.isShowing() ))) {
			// 注册界面或进度框显示时屏蔽菜单键
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && (ll_reg.isShown() || smsSync.isShown())) {
			if(isRegist)
				isRegist = false;
			// Back from the registration or SMS panel resets to the contact panel and opens the
			// main screen with tab_message 5, instead of leaving through the default back
			// behaviour.
			showInit();
			Intent intent2=new Intent(mContext,IContactIMMain.class);
			intent2.putExtra("tab_message", 5);
			mContext.startActivity(intent2);// 启动另一个新页面
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	// 初始化对话框
	private void initDialog() {
		syncActionDlg = new SyncDialog(mContext);
		prg = new prgdialog(this,this);
		errorDlg = new ErrorDialog(mContext);
		// The positive button turns retry on and starts syncContacts again with this activity as
		// listener; the negative button only turns retry off.
		retryDilaog = new AlertDialog.Builder(mContext).setTitle("提示")
				.setMessage("网络异常,是否续传(请确保网络设置正确)")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContactManager.getInstance().setRetry(false);

					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						ContactManager.getInstance().setRetry(true);
						ContactManager.getInstance().syncContacts(
								SyncActivity.this);

					}
				}).create();

	}

	/**
	 * 给控件绑定相应的值
	 */
	private void initControls() {
		sync_txt_number = (TextView) findViewById(R.id.sync_txt_number);
		sync_local_contact_num = (TextView) findViewById(R.id.sync_txt_local_contact);
		layoutSync = (LinearLayout) findViewById(R.id.sync_linearbtn_sync);
		layoutHistory = (Button) findViewById(R.id.sync_btn_syncHistory);
		layoutUpload = (LinearLayout) findViewById(R.id.sync_linearbtn_upload);
		layoutDownload = (LinearLayout) findViewById(R.id.sync_linearbtn_download);
		layoutSyncMsgUpload = (LinearLayout) findViewById(R.id.sms_sync_linearbtn_upload);
		layoutSyncMsgDownLoad = (LinearLayout) findViewById(R.id.sms_sync_linearbtn_download);
		layoutSyncMsgDelete = (LinearLayout) findViewById(R.id.sms_sync_linearbtn_delete);
		contactSync = (LinearLayout) findViewById(R.id.contact_sync);
		smsSync = (LinearLayout) findViewById(R.id.sms_sync);
		scroll_sync = (ScrollView) findViewById(R.id.scroll_sync);
		btnSmsSync = (Button) findViewById(R.id.sync_btn_sms_backup);
		btnContactSync = (Button) findViewById(R.id.sync_btn_contact_backup);
		btnSmsLook = (Button) findViewById(R.id.sync_btn_looksms);
	}

	/**
	 * 显示通信录备份界面
	 */
	public void showInit() {
		showContacSyncView();
		contactvisible = true;
		btnSmsSync.setVisibility(View.VISIBLE);
		btnContactSync.setVisibility(View.GONE);
		contactSync.setVisibility(View.VISIBLE);
		smsSync.setVisibility(View.GONE);
		btnSmsLook.setVisibility(View.GONE);
	}

	public void showContacSyncView() {
		setLocalContactCount();
		ll_reg.setVisibility(View.GONE);
		layoutHistory.setVisibility(View.VISIBLE);
		scroll_sync.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置即信按钮所显示的页面
	 */
	private void showSmsSync() {
		setLocalSmsCount();
		contactvisible = false;
		layoutHistory.setVisibility(View.GONE);
		smsSync.setVisibility(View.VISIBLE);
		contactSync.setVisibility(View.GONE);
		btnSmsSync.setVisibility(View.GONE);
		btnContactSync.setVisibility(View.VISIBLE);
		btnSmsLook.setVisibility(View.VISIBLE);

	}

	/**
	 * 设置手机注册界面和显示
	 */
	private void showRegLl() {
		// The SHOW_LOG_DIG flag is consumed once: the registration view is shown and the flag is
		// written back as false, so the view appears only on the first resume after it is set.
		if (sharedPreferences.getBoolean("SHOW_LOG_DIG", false)) {
			ll_reg.setVisibility(View.VISIBLE);
			layoutHistory.setVisibility(View.GONE);
			scroll_sync.setVisibility(View.GONE);
			btnSmsSync.setVisibility(View.GONE);
			btnContactSync.setVisibility(View.GONE);
			isRegist = true;
			sharedPreferences.edit().putBoolean("SHOW_LOG_DIG", false).commit();
		}
	}

	/**
	 * 显示当前登录账号
	 */
	public void initTextValue() {
		// Reads stored credentials and updates the account label, using an underlined "not logged
		// in" text when no account is present.
		notlogin = mContext.getString(R.string.not_login);
		username = sharedPreferences
				.getString("username1", "");
		password = sharedPreferences
				.getString("password1", "");
		loginType = sharedPreferences.getString(
				"", "");

		// With the CMWAP login type, a stored username counts as logged in; otherwise a stored
		// password is needed. Either way the login flag is only ever set to true here, and
		// clearing it is left to LoginOut.
		if ("CMWAP".equals(loginType)) {
			if (username.length() == 0) {

				String text = mContext.getString(R.string.sync_current_account);
				sync_txt_number.setText(Html.fromHtml(text + "<u>" + notlogin
						+ "</u>"));

			} else if (username.length() != 0) {

				sync_txt_number.setText(mContext
						.getString(R.string.sync_current_account)
						+ username);
				sharedPreferences.edit().putBoolean("login", true).commit();
			}
		}

		else {
			if (password.length() == 0) {
				String text = mContext.getString(R.string.sync_current_account);
				sync_txt_number.setText(Html
						.fromHtml(text + "<u>" + notlogin + "</u>"));
			} else if (password.length() != 0) {
				sync_txt_number.setText(mContext
						.getString(R.string.sync_current_account)
						+ username);
				sharedPreferences.edit().putBoolean("login", true).commit();
			}

		}

	}

	// 跳转到登录界面
	private void goToLogin() {

		Intent intent = new Intent();
		intent.setClass(mContext, SettingNewLoginActivity.class);
		startActivity(intent);
	}

	/**
	 * 监听用户点击按钮
	 */
	private void initListener() {
		layoutSync.setOnClickListener(this);// 一键备份
		layoutHistory.setOnClickListener(this);// 备份记录
		layoutDownload.setOnClickListener(this);// 下载
		layoutUpload.setOnClickListener(this);// 上传
		layoutSyncMsgDelete.setOnClickListener(this);
		btnSmsSync.setOnClickListener(this);
		btnContactSync.setOnClickListener(this);
		btnSmsLook.setOnClickListener(this);
		layoutSyncMsgUpload.setOnClickListener(this);
		layoutSyncMsgDownLoad.setOnClickListener(this);
		// Taps on the account label do nothing while registration is showing, and lead to login
		// only while the label still shows the not-logged-in text.
		sync_txt_number.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ll_reg.isShown()) {
					String text = (String) sync_txt_number.getText()
							.toString();
					if (text.indexOf(notlogin) != -1) {
						syncActionType = -1;
						goToLogin();
					}

				}
			}
		});

	}
	// 用户LoginOut
	Handler LoginHandler = new Handler() {
		// Message 4 shows the SMS count, 5 shows the contact count, 14 starts a contact count
		// task, 15 shows a searching placeholder and starts the SMS count task, and 100 refreshes
		// the label and then logs out.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 4) {
				sync_local_contact_num.setText(mContext
						.getString(R.string.sync_local_sms_num)
						+ String.valueOf(local_sms_count));
			} else if (msg.what == 5) {
				sync_local_contact_num.setText(mContext
						.getString(R.string.sync_local_contacts_num)
						+ String.valueOf(local_contact_count));
			} else if (msg.what == 14) {
				new UpdateLocalCountThread().execute();
			} else if (msg.what == 15) {
				sync_local_contact_num.setText(mContext
						.getString(R.string.sync_local_sms_num)
						+ mContext.getString(R.string.sync_local_search));
				new UpdateLocalSmsThread().execute();
			}
			else if (msg.what == 100) {
				initTextValue();
				LoginOut();
			}
		}
	};

	/**
	 * 退出登陆 键 事件
	 */
	public void LoginOut() {

		// Blanks the stored credentials, user id and session and clears the login flag, then
		// refreshes the label, which then shows the not-logged-in text.
		sharedPreferences.edit().putString("username1", "")
				.putString("password1", "")
				.putBoolean("login", false)
				.putString("userid", "")
				.putString("session", "").commit();
		initTextValue();
	}

	public void startDownloadImage() {
		String user139Id = sharedPreferences.getString(
				"userid", null);
		// The user id is copied into the AuthEntity only when it is present, so a missing or empty
		// value leaves lrdo unchanged.
		if (!TextUtils.isEmpty(user139Id)) {
			lrdo.set_user_id_139(user139Id);
		}
		syncActionDlg.show(R.string.syncdownloadimage);
	}

	/**
	 * 显示错误信息
	 * 
	 * @param msg
	 */
	private void showErrorDialog(int msg) {
		errorDlg.show(msg);
	}

	public void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	// 点击的时候的操作
	@Override
	public void onClick(View v) {
		// 如果没有登录的话，就无法同步，
		boolean isLogin = sharedPreferences
				.getBoolean("login", false);
		// Every button needs the stored login flag; without it only a toast is shown.
		if (!isLogin) {
			showToast("请登录再进行操作");

		} else {

			if (v.getId() == R.id.sync_btn_syncHistory) {
				startHistoryActivity();
			} else {
				// For any button other than history, a cached Updata.txt file diverts the tap to
				// the retry prompt and stops here, so no new action starts while it exists.
				File file = new File(mContext.getCacheDir() + "/"
						+ "Updata.txt");
				if (file.exists()) {
					retryDilaog.show();
					return;
				}
			}

			// The history button also reaches this switch but matches no case, so only setAction
			// runs for it, with the current action value.
			if (!ll_reg.isShown()) {
				switch (v.getId()) {
				case R.id.sync_btn_sms_backup:// 即信备份
					showSmsSync();
					break;
				case R.id.sync_btn_contact_backup:// 通信录备份
					showInit();
					break;
				case R.id.sync_btn_looksms:// 查看平台短信
					startWebView();
					break;
				case R.id.sync_linearbtn_sync: // 一键备份
					syncActionType = 2;
					showSyncActionDlg(syncActionType);
					break;
				case R.id.sync_linearbtn_upload: // 上传
					syncActionType = 4;
					showSyncActionDlg(syncActionType);
					break;
				case R.id.sync_linearbtn_download: // 下载
					syncActionType = 5;
					showSyncActionDlg(syncActionType);
					break;
				}
				// Runs after every tap, including panel switches, so the progress dialog always
				// holds the latest syncActionType.
				prg.setAction(syncActionType);
			}
		}

	}
//显示同步对话框
	private void showSyncActionDlg(int action) {
		// Airplane mode shows the first network warning; otherwise, with a working network, the
		// action is stored and the confirmation dialog opens with this activity as listener;
		// without a network the second warning is shown.
		if(NetworkUtilities.isAirplaneMod(mContext)){
			new NetworkWarnDialog(mContext).show(R.string.networkerrormsg1);
		}
		else if(ApplicationUtils.isNetworkAvailable(mContext)){
			syncActionType = action;
			syncActionDlg.show(syncActionType, this);
		}
		else{
			new NetworkWarnDialog(mContext).show(R.string.networkerrormsg2);
		}
			
	}

	/**
	 * 打开浏览器链接
	 */
	private void startWebView() {
		Uri uri = Uri.parse("http://sms.example/sms/");// 即信网址链接地址
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mContext.startActivity(intent);

	}

	// 查找手机号本
	private void setLocalContactCount() {
		// The count is not read here; message 14 makes LoginHandler start UpdateLocalCountThread.
		LoginHandler.sendEmptyMessage(14);
	}

	// 查找手机短信
	private void setLocalSmsCount() {
		LoginHandler.sendEmptyMessage(15);
	}

	/**
	 * 启动备份记录页面
	 */
	private void startHistoryActivity() {

		Intent intent = new Intent();
		intent.setClass(mContext, SyncHistoryActivity.class);

		mContext.startActivity(intent);
	}

	// 菜单栏
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ITEM_LOGIN = menu.add(Menu.NONE, MENU_ITEM_LOGIN_ID, 0,
				R.string.menu_login).setIcon(R.drawable.loginin);
		ITEM_LOGIN_OUT = menu.add(Menu.NONE, MENU_ITEM_LOGIN_OUT_ID, 0,
				R.string.menu_loginout).setIcon(R.drawable.loginout);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Decides from the same credentials as initTextValue whether the menu shows login or
		// logout.
		String username = sharedPreferences
				.getString("username1", "");
		String password = sharedPreferences
				.getString("password1", "");

		String loginType = sharedPreferences.getString(
				"", "");
		// CMWAP needs only a username; other login types need both a username and a password
		// before logout is offered and the login flag is set to true.
		if ("CMWAP".equals(loginType)) {
			if (username.length() == 0) {
				ITEM_LOGIN.setVisible(true);
				ITEM_LOGIN_OUT.setVisible(false);
			} else if (username.length() != 0) {
				sharedPreferences.edit().putBoolean("login", true).commit();
				ITEM_LOGIN.setVisible(false);
				ITEM_LOGIN_OUT.setVisible(true);
			}
		} else {
			if (username.length() == 0 || password.length() == 0) {
				ITEM_LOGIN.setVisible(true);
				ITEM_LOGIN_OUT.setVisible(false);
			} else if (username.length() != 0 && password.length() != 0) {
				sharedPreferences.edit().putBoolean("login", true).commit();
				ITEM_LOGIN.setVisible(false);
				ITEM_LOGIN_OUT.setVisible(true);
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	/* 处理菜单点击事件 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the login and logout items are added in onCreateOptionsMenu; the download items ask
		// for a network check through showSyncActionDlg.
		switch (item.getItemId()) {
		case MENU_ITEM_LOGIN_ID:
			goToLogin();
			break;

		case MENU_ITEM_LOGIN_OUT_ID:
			LoginOut();
			break;
		case MENU_ITEM_DOWNLOAD_IMAGE:{
			boolean isLogin = sharedPreferences.getBoolean("login", false);
			if(!isLogin){
				showToast("请登录再进行操作");
			}
			else{
				showSyncActionDlg(R.string.syncdownloadimage);
			}
		}break;
		case MENU_ITEM_DOWNLOAD_SHARE_GROUP:
			showSyncActionDlg(R.string.shared_group_download);
			break;

		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Called from onPause to close an open options menu and clear the contact photo loader.
	 */
	public void onViewHide() {

		closeOptionsMenu();
		ContactPhotoLoader.getInstance().clear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 你开始显示它
	public void onViewShow() {
		// Refreshes whichever count belongs to the visible panel and removes the sync progress
		// notification from the status bar.
		showSmsOrContactNumber();
		deleteNotification();

	}



	// 为ContactManager提供的回调方法
	public int getAction() {
		// ContactManager reads this to learn which action to run; it returns the value set by the
		// last button, menu action or resumed upload.
		return this.syncActionType;
	}

	@Override
	public String getAuthToken() {
		return null;
	}

	@Override
	public String getUser_2() {
		return null;
	}

	@Override
	public void onAuthenticate(boolean success) {
		return;
	}

	/**
	 * Only a failure posts a message: a session that the server rejects posts 10, and no answer
	 * posts 11; success posts nothing.
	 */
	@Override
	public void onAuthSession(boolean success, boolean rejected) {
		if (!success) {
			Message msg = SyncHandler.obtainMessage();
			if (rejected) {
				msg.what = 10;
			} else {
				msg.what = 11;
			}
			msg.sendToTarget();
		}
	}

	// 同步过程的回调方法
	@Override
	public void onExecuting(int action) {
		// The action argument is not used; message 4 picks the upload or download text from
		// syncActionType.
		Message msg = SyncHandler.obtainMessage();
		msg.what = 4;// 正在执行同步
		msg.sendToTarget();
	}

	// 同步完成之后的方法和信息弹出
		
	@Override
	public void onSync(int action, boolean success) {
		// The result map is built and saved to history before the message is sent, so
		// result_values is ready when SyncHandler reads it for codes 12 and 14.
		Message msg = SyncHandler.obtainMessage();
		if (success) {
			msg.what = 14;
		} else {
			msg.what = 12;
		}
		// The stored status matches the message code: 14 on success, 12 on failure.
		result_values = SyncHistoryUtil.CreateMap(result_msg, syncActionType,
				success?14:12);
		SyncHistoryUtil.saveHistoryInfo(result_values, mContext);
		msg.sendToTarget();
		// 通知界面更新联系人信息和分组信息
		ContactsObserver.getObserver().notifyContentChange();
		GroupsObserver.getObserver().notifyContentChange();
	}

	@Override
	public Auth getAuth() {

		// Builds the credentials for ContactManager from the stored user id, session1 and
		// username, with the device id from TelephonyManager as IMEI.
		SharedPreferences sPreferences = mContext.getSharedPreferences(
				GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
		Auth auth = new Auth();
		auth.setUserId(sPreferences.getString("userid", ""));
		auth.setSession(sPreferences.getString("session1", ""));
		auth.setUsername(sPreferences.getString("username1", ""));
		auth.setImei(tm.getDeviceId());
		return auth;
	}

	public boolean isThirdParty() {

		return false;
	}

	@Override
	public void onThrowException(int action, Exception e) {
		e.printStackTrace();
		Message msg = SyncHandler.obtainMessage();
		// IOException posts -1, which opens the retry prompt; any other exception posts 13, which
		// shows a failure message for the current action.
		if(e instanceof IOException)
		msg.what = -1;
		else
		msg.what = 13;
		msg.sendToTarget();
	}
	/**
	 * Counts the local contacts off the UI thread and writes the result to the label once the task
	 * finishes.
	 */
	public class UpdateLocalCountThread extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			
			local_contact_count = mAccessor.getLocalContactsCount();
		
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			sync_local_contact_num.setText(mContext
					.getString(R.string.sync_local_contacts_num)
					+ String.valueOf(local_contact_count));
		}
		
	}

	/**
	 * Counts the SMS messages in the background, then posts message 4 so LoginHandler updates the
	 * label on the UI thread.
	 */
	public class UpdateLocalSmsThread extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			local_sms_count = mAccessor.getAllSmsMessageCount();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			LoginHandler.sendEmptyMessage(4);

		}

	}



	
	// for progress listen
	@Override
	public void onProgress(int action,int value,int max) {
		// Turns a step's value and max into an overall percentage and forwards the step code (16
		// to 19) as the message code.
		Message msg = SyncHandler.obtainMessage();
		msg.what = action;
		float current_Count=0;
		float fvalue = value;
		float fmax = max;
		// Step 16 covers 5 to 80 for an upload and 2 to 26 otherwise; for example an upload with
		// value 50 and max 100 gives 5 + 75 * 0.5 = 42.5.
		if(action == 16){
			if(syncActionType == 4 ){
				current_Count = 5.0f + 75.0f * fvalue / fmax;
			}
			else{
				current_Count = 2.0f + 24.0f * fvalue / fmax;
			}
		}
		else{
			// Steps 17, 18 and 19 each cover 22 points, starting at 34, 56 and 78; for example
			// step 17 with value 11 of 22 gives 34 + 11 = 45.0.
			float percent = 22.0f * fvalue / fmax;
			if(action == 17){
				current_Count = 34.0f + percent;
			}
			else if(action == 18){
				current_Count = 56.0f + percent;
			}
			else if(action == 19){
				current_Count = 78.0f + percent;
			}
		}

		// Truncates to two decimals and sends the result as text; 33.3333 becomes (int) 3333.33 =
		// 3333, then 3333 / 100.0 = 33.33, sent as "33.33".
		msg.obj = new StringBuilder().append((int)(100.0f*current_Count)/100.0).toString();
		
		msg.sendToTarget();
		
	}
	/**
	 * Created as a field, so it is bound to the main looper; messages from the callbacks therefore
	 * update dialogs on the UI thread.
	 */
	Handler SyncHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
	        // Saved before dispatching so that reshowDialog can reopen the matching dialog after
	        // the activity resumes.
	        syncMode=msg.what;
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				prg.dismiss();
				retryDilaog.show();				
				break;
			case 1: // 开始身份验证
				prg.show(1,"正在验证身份信息");
				break;
			case 2:
				prg.show(2,"正在读取联系人");
				break;
			case 4: 
				
				// Message 4 carries no direction of its own; syncActionType 4 shows the upload
				// text and any other value the download text.
				if(syncActionType ==4)
				prg.show(4,"正在上传本地联系人");
				else
				prg.show(4,"正在下载网络联系人");
				break;
			case 5:
				prg.show(5,"正在写入联系人");
				break;
			// Clears the stored credentials and shows a failure message asking the user to log in
			// again.
			case 10: // 身份验证失败
				
				LoginOut();
				SyncActivity.this.initTextValue();
				prg.dismiss();
				errorDlg.show("身份验证失败，请重新登录");

				break;
			case 11: // 身份验证超时
				
				prg.dismiss();
				errorDlg.show("身份验证超时，请重新操作");
				break;
			case 12: // 同步发生异常
			{
				// The progress dialog is reopened in state 12 with the server response before the
				// error text is chosen.
				prg.dismiss();
				prg.show(12, result_msg);
				String result = "网络异常";
				// A missing result map gives a generic network message and a missing errorCode
				// gives a server timeout text; 2002, 2045 and 8035 have their own texts, and any
				// other code is shown as it is, e.g. "9999" appended to the generic failure text.
				if(result_values!=null){
					String result_code = (String) result_values.get("errorCode");
					if(result_code == null)
						result = "服务器超时,请稍后重试";
					else if(result_code.equals("2002"))
						result = "分组数目超过同步上限,无法同步";
					else if(result_code.equals("2045"))
						result = "联系人数目超过同步上限,无法同步";
					else if(result_code.equals("8035"))
						result = "手机联系人为空,为了保护数据,中止上传";
					else
						result = "同步发生异常,错误代码:"+result_code;
				}
					
				errorDlg.show(result);
				break;
			}
			// Only actions 2, 4 and 5 have a failure text; any other value just closes the
			// progress dialog.
			case 13: 
				prg.dismiss();
				if (syncActionType == 4) {
					errorDlg.show("通信录上传失败");
				} else if (syncActionType == 5) {
					errorDlg.show("通信录下载失败");
				} else if (syncActionType == 2) {
					errorDlg.show("通信录同步失败");
				}
		
				// 失败出提示信息
				break;
			case 14: // 同步结束
			{
				// The contact count is refreshed after every successful sync, since the sync may
				// have changed local contacts.
				new UpdateLocalCountThread().execute();
				prg.dismiss();
						
				// The skip line is added to the summary only when serverskip is not zero; a zero
				// count is still passed to String.format and goes unused.
				int value = Integer.parseInt((String) result_values.get("serverskip"));

				if (syncActionType == 4) {
					errorDlg.setTitle(R.string.uploadcontacts_succeed);
					// For an upload with serverskip "3", the text lists server adds, updates and
					// deletes followed by a line with 3 skipped.
					errorDlg.show(String.format(Sync_upload+(value==0?"":sync_skip),
							result_values.get("serverAddIds"),result_values.get("serverUpdateIds"),
							result_values.get("serverDeleteIds"),result_values.get("serverskip")));
				} else if (syncActionType == 5) {
					errorDlg.setTitle(R.string.downloadcontacts_succeed);
					errorDlg.show(String.format(Sync_download,result_values.get("locadd"),
							result_values.get("locreplace"),result_values.get("locdelete")));
				} else if (syncActionType == 2) {
					errorDlg.setTitle(R.string.synccontacts_succeed);
					// Two-way sync shows local adds, replacements and deletes, then the server
					// counts, then the optional skip count, in the order Sync_msg expects.
					errorDlg.show(String.format(Sync_msg+(value==0?"":sync_skip),result_values.get("locadd"),
							result_values.get("locreplace"),result_values.get("locdelete"),
							result_values.get("serverAddIds"),result_values.get("serverUpdateIds"),result_values.get("serverDeleteIds"),
							result_values.get("serverskip")));
				}

				break;
			}
			case 15:
				prg.dismiss();
				errorDlg.show("已有进行中的任务");
				break;
			// Progress steps 16 to 19 map to dialog stages 3, 6, 7 and 8, each with the percentage
			// text from onProgress.
			case 16:
				prg.show(3, ((String)msg.obj));
				break;
			case 17:
				prg.show(6, ((String)msg.obj));
				break;
			case 18:
				prg.show(7, ((String)msg.obj));
				break;
			case 19:
				prg.show(8, ((String)msg.obj));
				break;
			}
		}
	};
	@Override
	public void onPreExecuteAuthenticate() {
		
	}

	@Override
	public void onPreExecuteAuthSession() {
		// Posts message 1, so the progress dialog shows the authentication stage before
		// ContactManager checks the session.
		Message msg = SyncHandler.obtainMessage();
		msg.what = 1;// 开始身份验证
		msg.sendToTarget();
	}

	/**
	 * Posts message 15, which closes the progress dialog and reports that a task is already
	 * running.
	 */
	public void isRuning() {
		Message msg = SyncHandler.obtainMessage();
		msg.what = 15;
		msg.sendToTarget();
	}
	@Override
	public void onExitSync() {
		// Resetting syncMode when the user leaves the progress dialog keeps onResume from
		// reopening it.
		syncMode=-10;
	}

	@Override
	public void HttpResponseText(String responseText, String resultcode) {
		// Only stores the response text; resultcode is ignored, and onSync reads the stored text
		// afterwards.
		this.result_msg = responseText;
		
	}

	@Override
	public String getFrom() {
		return null;
	}

}
