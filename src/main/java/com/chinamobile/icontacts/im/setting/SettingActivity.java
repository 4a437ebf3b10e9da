/*
 * Drives the app's settings screen, where each row click toggles a stored preference, opens
 * another screen or starts a background job. Toggle rows flip their own checkbox and write the new
 * state through the shared SettingManager; onResume refreshes the whitelist count and the SIM
 * contact count. The upgrade check runs versionManager on a worker thread and sends a result code
 * to upgradeHandler, which dismisses the waiting dialog and shows the result on the UI thread. The
 * duplicate-contact scan also runs on a worker thread and reports back through onPostExecute,
 * which picks the next screen from the three maps it receives.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.contact.SelectGroupsActivity;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.interfaces.HandleDuplicateContacts;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.model.RawContact;
import com.chinamobile.icontacts.im.observer.ContactsObserver;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.PDContacts;
import com.chinamobile.icontacts.im.util.RepeatContactsUtil;
import com.chinamobile.icontacts.im.util.SettingManager;
import com.chinamobile.icontacts.im.util.VersionManager;

import java.util.HashMap;
import java.util.List;

public class SettingActivity extends Activity implements View.OnClickListener,
        HandleDuplicateContacts {

    /**
     * Log tag, used only by the debug print in dealCheckVersionResult.
     */
    private String TAG = SettingActivity.class.getSimpleName();
    SettingManager mSettingManager;
    private CheckBox isOffSmsBtn;
    private CheckBox isOffContactsBtn;
    private CheckBox isAutoSync;
    private RelativeLayout settingShare;
    private ProgressDialog m_Dialog;
    private RelativeLayout setting_repeat_item;
    private RelativeLayout settingGroup;
    private RelativeLayout setting_contacts_item;
    private RelativeLayout setting_response_item;
    private RelativeLayout setting_upgrade_item;
    private RelativeLayout setting_AutoSync;
    private RelativeLayout setting_msgsalert_item;
    private RelativeLayout setting_privacy_protect_item;
    private RelativeLayout settingAbout;
    private RelativeLayout setting_skin_item;
    private Context mContext;
    private VersionManager versionManager;
    private ProgressDialog checkWaittingDialog;
    private Dialog installTipsDislog;// 提示对话框
    private TextView mCount;
    private CheckBox white_name_btn_setting;
    private RelativeLayout setting_white_name_item;
    private RelativeLayout settingBlackName;
    private RelativeLayout check_freesms;
    /**
     * Guards that debug log; it is never assigned here, so it keeps Java's default of false.
     */
    private boolean DEBUG;
    private SharedPreferences sharedPreferences;
    /**
     * Whitelist entry count cached in onResume; onClick reads it to choose between toggling the
     * whitelist switch and opening the list editor.
     */
    private int whiteContactSize;
    /**
     * Request code for the list editor; onClick passes the literal 0, which matches this value, so
     * onActivityResult sees it here.
     */
    private final static int REQUSET_BLACK_WHITE_LIST = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the window is created: API levels below 14 get Theme_Light,
        // and 14 and above get Theme_Holo_Light.
        if (Build.VERSION.SDK_INT < 14) {
            this.setTheme(android.R.style.Theme_Light);
        } else {
            this.setTheme(android.R.style.Theme_Holo_Light);
        }

        // requestWindowFeature must come before setContentView, which runs later in initControls;
        // calling it after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // mContext is this activity itself, so dialogs, toasts and startActivity calls made
        // through it use the activity context.
        mContext = this;
        versionManager = VersionManager.getInstance(mContext);
        mSettingManager = SettingManager.getInstance();
        initControls();
    }

    /**
     * Inflates the layout, finds each row and checkbox, and registers this activity as their click
     * listener.
     */
    private void initControls() {

        setContentView(R.layout.setting_main);
        // 关于
        settingAbout = (RelativeLayout) findViewById(R.id.setting_about_item);
        settingAbout.setOnClickListener(this);
        // 隐私保护
        setting_privacy_protect_item = (RelativeLayout) findViewById(R.id.setting_privacy_protect_item);
        setting_privacy_protect_item.setOnClickListener(this);
        //黑名单
        settingBlackName = (RelativeLayout) findViewById(R.id.setting_black_name_item);
        settingBlackName.setOnClickListener(this);
        //白名单
        setting_white_name_item = (RelativeLayout) findViewById(R.id.setting_white_name_item);
        setting_white_name_item.setOnClickListener(this);
        // 意见建议
        setting_response_item = (RelativeLayout) findViewById(R.id.setting_response_item);
        setting_response_item.setOnClickListener(this);
        // SIM卡联系人显示
        setting_contacts_item = (RelativeLayout) findViewById(R.id.setting_contacts_item);
        setting_contacts_item.setOnClickListener(this);
        // 重复联系人
        setting_repeat_item = (RelativeLayout) findViewById(R.id.setting_repeat_item);
        setting_repeat_item.setOnClickListener(this);
        // 分組
        settingGroup = (RelativeLayout) findViewById(R.id.setting_group_item);
        settingGroup.setOnClickListener(this);
        // 分享给朋友
        settingShare = (RelativeLayout) findViewById(R.id.setting_share_item);
        settingShare.setOnClickListener(this);
        // 短信提醒
        setting_msgsalert_item = (RelativeLayout) findViewById(R.id.setting_smsalert_item);
        setting_msgsalert_item.setOnClickListener(this);
        // 版本更新
        setting_upgrade_item = (RelativeLayout) findViewById(R.id.setting_upgrade_item);
        setting_upgrade_item.setOnClickListener(this);
        // SIM卡联系人开关
        isOffContactsBtn = (CheckBox) findViewById(R.id.contacts_btn_setting);
        isOffContactsBtn.setOnClickListener(this);
        // Each switch starts from the value stored in SettingManager; the shown code writes that
        // value back only after a change.
        isOffContactsBtn.setChecked(mSettingManager.isOpenSimContacts());
        // setOnClickListener makes a view clickable, so this call has to come after it. Once the
        // checkbox is not clickable, taps reach the parent row, whose handler flips the checkbox
        // in code.
        isOffContactsBtn.setClickable(false);

        mCount = (TextView) findViewById(R.id.contacts_amount);
        // 是否开启白名单设置
        white_name_btn_setting = (CheckBox) findViewById(R.id.white_name_btn_setting);
        white_name_btn_setting.setOnClickListener(this);
        white_name_btn_setting.setChecked(mSettingManager.isOpenWhiteList());
        white_name_btn_setting.setClickable(false);
        // 短信未读通知
        isOffSmsBtn = (CheckBox) findViewById(R.id.sms_alert_btn_setting);
        isOffSmsBtn.setOnClickListener(this);
        isOffSmsBtn.setChecked(mSettingManager.isOpenSmsNotification());
        isOffSmsBtn.setClickable(false);
        //皮肤管理
        setting_skin_item = (RelativeLayout) findViewById(R.id.setting_skin_item);
        setting_skin_item.setOnClickListener(this);
        // The skin row keeps its click listener but is hidden, so its onClick case runs only if
        // the row is made visible.
        setting_skin_item.setVisibility(View.GONE);
        check_freesms =(RelativeLayout) findViewById(R.id.check_freesms);
        check_freesms.setOnClickListener(this);
        // Mode 0 is MODE_PRIVATE; this store is read later for the "login" flag before the free
        // SMS check opens.
        sharedPreferences = getSharedPreferences(GlobalConfig.SETTING_NAME, 0);
    }

    protected void onResume() {
        super.onResume();
        // 更新白名单个数
        whiteContactSize = BlackWhiteListDBManager.getBlackWhiteListSize(1);
        // With no whitelist entries the switch is forced off and that state is saved, so the
        // whitelist can never stay enabled with an empty list.
        if (whiteContactSize == 0) {
            white_name_btn_setting.setChecked(false);
            mSettingManager.setOpenWhiteList(white_name_btn_setting.isChecked());
        }
        // Counting SIM contacts is done in doInBackground, off the main thread; onPreExecute and
        // onPostExecute run on the UI thread, so they can update mCount directly.
        new AsyncTask<Void, Void, Integer>() {
            protected Integer doInBackground(Void... params) {
                return IContactIMAccessor.getInstance().getSimContactCount();
            }

            protected void onPreExecute() {
                // 开启异步加载提示
                mCount.setText(getString(R.string.sim_count_string_loading));
            };

            protected void onPostExecute(Integer result) {
                // 加载响应结果
                mCount.setText(getString(R.string.sim_count_string, result));
            }
        }.execute();
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_black_name_item:
            	// The editor is opened with mode 2 and no result is expected; the whitelist editor
            	// further down uses 0 with startActivityForResult.
            	startActivity(BlackWhiteListManagerActivity.createIntent(mContext, 2));
                break;
            case R.id.setting_white_name_item:// 白名单
            	// With entries present, a tap toggles the switch and saves it, and a toast appears
            	// only when switching on. With none, the editor opens for a result instead.
            	if (whiteContactSize != 0) {
            		if (white_name_btn_setting.isChecked()) {
            			white_name_btn_setting.setChecked(false);
            		} else {
            			white_name_btn_setting.setChecked(true);
            			Toast.makeText(mContext,getString(R.string.white_open_notice),0).show();
            		}
            		mSettingManager.setOpenWhiteList(white_name_btn_setting.isChecked());
            	} else {
            		// This mode argument and the request code are both 0; only the request code is
            		// what onActivityResult checks.
            		Intent startBlacklistText = BlackWhiteListManagerActivity.createIntent(mContext, 0);
            		startActivityForResult(startBlacklistText, 0);
            	}
                break;
            case R.id.setting_privacy_protect_item:
                Intent startprivacyProtectionAcitvity = PrivacyProtectionAcitvity.createIntent(mContext);
                startActivity(startprivacyProtectionAcitvity);
                break;
            case R.id.setting_contacts_item:
                // Flips the SIM contacts switch and saves it before notifying the observer, so
                // anything reacting to the notification reads the updated setting.
                isOffContactsBtn.setChecked(isOffContactsBtn.isChecked() ? false: true);
                mSettingManager.setOpenSimContacts(isOffContactsBtn.isChecked());
                ContactsObserver.getObserver().notifyContentChange();
                break;
            case R.id.setting_repeat_item:
                // The progress dialog is stored in m_Dialog before the worker thread starts,
                // because onPostExecute dismisses it when the scan reports back.
                m_Dialog = ProgressDialog.show(this, null, getString(R.string.setting_being_than),true);
                m_Dialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        // 区分掌机和普通机，处理方式不一样

                        if(ApplicationUtils.getMobileManufacturer().contains("OPHONE")){
                            PDContacts.processDuplicateContacts(mContext.getContentResolver(),
                                    SettingActivity.this);
                        }else{
                            RepeatContactsUtil.processDuplicateContacts(mContext,mContext.getContentResolver(),SettingActivity.this);
                        }

                    }
                }.start();
                break;
            case R.id.check_freesms://免费短信查询
                // Defaults to false when the "login" key is absent, so the query opens only for a
                // stored login flag of true.
                boolean isLogin =sharedPreferences.getBoolean("login", false);
                if(isLogin){
                    Intent intent =new Intent();
                    intent.setClass(this, FreeSmsCheckInfoActivity.class);
                    startActivity(intent);
                }else{
                    // A duration of 0 equals Toast.LENGTH_SHORT.
                    Toast.makeText(this, "请登录后再操作", 0).show();
                }
               break;
            case R.id.setting_group_item: {
                Intent startGroups = SelectGroupsActivity.createIntent(mContext, 0, null);
                startActivity(startGroups);
            }
            break;
            case R.id.setting_smsalert_item:// 短信提醒
                // Only the stored SMS alert value changes here; the checkbox mirrors it.
                isOffSmsBtn.setChecked(isOffSmsBtn.isChecked() ? false : true);
                mSettingManager.setSmsAlertValue(isOffSmsBtn.isChecked());
                break;
            case R.id.setting_share_item:// 分享
                shareFriends();
                break;
            case R.id.setting_upgrade_item:// 检查更新
                startCheckUpgrade();
                break;
            case R.id.setting_response_item:// 意见反馈
                startActivity(SuggestionResponseActivity.createIntent(mContext));
                break;
            case R.id.setting_about_item:// 关于
                startActivity(AboutAcitvity.createIntent(mContext));
                break;
            case R.id.setting_skin_item:// 皮肤管理
                startActivity(SkinManagerListActivity.createIntent(mContext));
                break;
            default:
                break;
        }
    }

    /**
     * Method: 第一次自动同步
     * 
     * @return void
     */
    private void showDialog() {
        // Asks before the first fast sync. The positive button needs a successful login; it then
        // turns auto sync on, marks the first sync as done and closes the screen. Cancel just
        // dismisses.
        new AlertDialog.Builder(this).setMessage(R.string.first_fast_sync)
                .setNegativeButton("取消", null)
                .setPositiveButton("快速同步", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!SettingManager.isLoginSuccess(SettingActivity.this)) {
                            Toast.makeText(mContext, "登录后才能进行此操作", 500).show();
                        } else {
                            isAutoSync.setChecked(true);
                            mSettingManager.setOpenAutoSync(isAutoSync.isChecked());
                            mSettingManager.setFirstAutoSync();
                            finish();
                        }
                    }
                }).show();
    }

    // 调取系统浏览器打开网页
    private void startWebView() {
        Uri uri = Uri.parse("http://203.0.113.35/feedback.php");
        // ACTION_VIEW on an http Uri lets the system choose a browser; no task flag is needed
        // because mContext is an activity.
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        mContext.startActivity(intent);
    }

    /**
     * Builds the share text and opens the message composer with it as the body.
     */
    private void shareFriends() {
    	String content = getString(R.string.setting_share_txt);
    	//拼接pn
        String pn = SettingManager.getLoginName(mContext);
        // The login name is appended only when it is non-empty, for example "abc" adds "?pn=abc"
        // to the end of the share text.
        if (!TextUtils.isEmpty(pn)) {
        	content += "?pn=" + pn;
        }
        startActivity(ComposeMessageActivity.createIntent(mContext, content,
                false));
    }

    /**
     * Method: 开始检查更新
     * 
     * @return void
     */
    private void startCheckUpgrade() {
        // A download already in progress stops a second check and only shows a toast.
        if (versionManager.isDownloading()) {
            String text = getString(R.string.setting_downloading_text);
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        } else {
            // 显示检查过程提示等待窗口
            checkWaittingDialog = ApplicationUtils.createWaittingDialog(
                    mContext, getString(R.string.setting_checking_text));
            checkWaittingDialog.show();
            // The waiting dialog is shown before the network test, so the offline branch has to
            // dismiss it straight away.
            if (ApplicationUtils.isNetworkAvailable(mContext)) {
                // 此网络正常，开始检查版本
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the worker thread; every branch below ends in exactly one
                        // message to upgradeHandler, and each handler case dismisses the waiting
                        // dialog.
                        versionManager.checkApkFile();
                        String version = versionManager.checkVersion();
                        String newestLocal = null;
                        if (version.equals("ERROR")) {
                            // 与服务器通信出错
                            upgradeHandler.sendEmptyMessage(2);

                        } else if (version.equals("OLD_VERSION")) {
                            // 检测到旧版本，进行下一步，判断是否有安装包
                            String apkVersion = versionManager.getApkFileVersionCode();
                            newestLocal = versionManager.getNewestVersionLocal();
                            // An older version with a local package that matches the newest known
                            // version gives code 1, the install prompt. A mismatch gives code 0,
                            // which carries "OLD_VERSION" and leads to the upgrade notice.
                            if (apkVersion.equals(newestLocal)) {// 本地存储安装包
                                upgradeHandler.sendEmptyMessage(1);
                            } else {
                                Message message = upgradeHandler.obtainMessage(0);
                                message.obj = version;
                                // 提示下载最新版本
                                message.sendToTarget();
                            }
                        } else {
                            // Any other result, for example "NEWEST_VERSION", goes out as -1 and
                            // reaches the handler's default case.
                            Message message = upgradeHandler.obtainMessage(-1);
                            message.obj = version;
                            // NEWEST_VERSION
                            message.sendToTarget();
                        }
                    }
                });
                thread.start();
            } else {
                // 网络故障，提示
                checkWaittingDialog.dismiss();
                String errorText = getString(R.string.current_network_cannot_use_text);
                Toast.makeText(mContext, errorText, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and its handleMessage can touch views and dialogs.
     */
    private Handler upgradeHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:// 供显示旧版本提示框
                    checkWaittingDialog.dismiss();
                    // msg.obj holds the version string from the worker, which is always
                    // "OLD_VERSION" on this path.
                    dealCheckVersionResult((String) msg.obj);
                    break;
                case 1:// 显示安装包安装提示
                    checkWaittingDialog.dismiss();
                    // The dialog is rebuilt before each show, so the buttons always act on the
                    // current versionManager state.
                    createInstallTipsDislog();
                    installTipsDislog.show();
                    break;
                case 2:// 与服务器通讯出错
                    checkWaittingDialog.dismiss();
                    Toast.makeText(mContext, "异常错误", Toast.LENGTH_LONG).show();
                    break;
                default:// 当前版本已是最新版本，不需要更新
                    checkWaittingDialog.dismiss();
                    Toast.makeText(mContext, getString(R.string.setting_latest_version_text), Toast.LENGTH_LONG)
                            .show();
                    break;

            }
        }
    };

    /**
     * 创建安装包文件存在提示对话框
     */
    private void createInstallTipsDislog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.upgrade_title1);
        builder.setMessage(R.string.upgrade_text1);
        builder.setPositiveButton(getString(R.string.upgrade_btn_text1),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        versionManager.installApk(versionManager.getLocalApkFile());
                    }
                });
        builder.setNeutralButton(getString(R.string.upgrade_btn_text2),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 下载最新版本
                        versionManager.downloadNewestVersionApkAndInstall();
                        Toast.makeText(mContext, getString(R.string.upgrade_downloading_text), 0).show();
                    }
                });

        builder.setNegativeButton(getString(R.string.upgrade_btn_text3), null);

        installTipsDislog = builder.create();
    }

    /**
     * 检测到新版本，提示更新
     */
    private void createUpgradeTipsDislog() {
        startActivity(UpgradeNoticeDialog.createIntent(mContext));
    }

    /**
     * 处理版本检测结果
     */
    private void dealCheckVersionResult(String version) {
        if (DEBUG) {
            Log.d(TAG, "version--->" + version);
        }
        if (version.equals("OLD_VERSION")) {// 有更新
            createUpgradeTipsDislog();
        } else if (version.equals("NEWEST_VERSION")) {
            Toast.makeText(mContext, getString(R.string.setting_latest_version_text), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mContext, getString(R.string.setting_contect_interrupt_text), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For the list editor request, the whitelist switch ends up checked and saved whatever
     * resultCode comes back; onResume, which runs after this, turns it off again if the list is
     * still empty.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUSET_BLACK_WHITE_LIST) {//黑白名单设置返回
            if (resultCode == RESULT_OK) {
                white_name_btn_setting.setChecked(true);
                mSettingManager.setOpenWhiteList(white_name_btn_setting.isChecked());
            } else {
                white_name_btn_setting.setChecked(true);
                mSettingManager.setOpenWhiteList(white_name_btn_setting.isChecked());
            }
        } else if(requestCode==9){//更新返回，自己退出
        	// A result for request code 9 closes this screen.
        	finish();
        }
       
    }

    /**
     * 创建当前页面的Intent
     * 
     * @param context
     */
    public static Intent createIntent(final Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        return intent;
    }

    @Override
    public void onPostExecute(final Object... params) {
        @SuppressWarnings("unchecked")
        final HashMap<String, List<RawContact>> mData1 = (HashMap<String, List<RawContact>>) params[0];
        final HashMap<String, RawContact> mData2 = (HashMap<String, RawContact>) params[1];
        @SuppressWarnings("unchecked")
        final HashMap<String, List<Long>> mData3 = (HashMap<String, List<Long>>) params[2];
        // The UI work is posted with runOnUiThread, so it runs on the UI thread whichever thread
        // the scan reports from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Dialog.dismiss();
                // A non-empty second map takes priority and opens RepeatCapacityContactsActivity.
                // Otherwise a non-empty first map opens MergerRepeatActivity, and if both are
                // empty only a toast is shown. Opening either screen also finishes this one.
                if (!mData2.isEmpty()) {
                    startActivity(RepeatCapacityContactsActivity.createIntent(
                            mContext, mData1, mData2, mData3));
                    finish();
                } else if (!mData1.isEmpty()) {
                    startActivity(MergerRepeatActivity.createIntent(mContext,
                            mData1, mData2, mData3, false));
                    finish();
                } else {
                    Toast.makeText(SettingActivity.this,
                            R.string.setting_no_repeat, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

    }
}
