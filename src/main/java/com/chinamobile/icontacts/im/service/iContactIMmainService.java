/*
 * Runs in the background for the whole app. On creation it hooks into the shared message observer
 * and message receiver, registers receivers for calls, incoming SMS and an "UpdateNotification"
 * action, and starts a daemon timer. The timer task posts message 3 to a Handler bound to this
 * service, which runs start7ContactDetect on the main thread. If seven days have passed since
 * "lastUpdateTime", a worker thread asks VersionManager for a newer version and posts message 0,
 * which either opens UpgradeNoticeDialog or shows a notification. The "ifDeenNoticed" preference
 * is set when that notification is shown and cleared by the "UpdateNotification" broadcast.
 */
package com.chinamobile.icontacts.im.service;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.UpdateNotification;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.interfaces.DealContactsInterface;
import com.chinamobile.icontacts.im.message.WindowMessageDialog;
import com.chinamobile.icontacts.im.message.data.DraftCache;
import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import com.chinamobile.icontacts.im.message.util.MessageReceiver;
import com.chinamobile.icontacts.im.observer.BaseContentObserver;
import com.chinamobile.icontacts.im.observer.MessagesObserver;
import com.chinamobile.icontacts.im.receiver.ErrorDlgReceiver;
import com.chinamobile.icontacts.im.receiver.IncomingCallReceiver;
import com.chinamobile.icontacts.im.receiver.SmsInterceptorReceiver;
import com.chinamobile.icontacts.im.receiver.SyncActionReceiver;
import com.chinamobile.icontacts.im.setting.UpgradeNoticeDialog;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.PrivacyProtector;
import com.chinamobile.icontacts.im.util.VersionManager;
import com.chinamobile.icontacts.im.util.iContactStats;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started, not bound: onBind returns null, so clients can only start it. It is its own listener
 * for message arrival, content changes and Handler messages.
 */
public class iContactIMmainService extends Service implements DealContactsInterface,
        MessageReceiver.OnMessageReceiverListener, BaseContentObserver.OnContentChangeListener, Handler.Callback {

    private static final String TAG = iContactIMmainService.class.getSimpleName();

    /**
     * Holds this same service instance, set first in initVar, and is used as the Context for
     * broadcasts, strings and activity starts.
     */
    private iContactIMmainService mContext;

    private IContactIMAccessor mAccessor;

    private SmsInterceptorReceiver mSmsInterceptorReceiver;

    private IncomingCallReceiver m_IncomingReceiver;

    private SyncActionReceiver syncActionReceiver;

    private BroadcastReceiver broadcastReceiver;

    private VersionManager versionManager;

    private Dialog installTipsDislog;

    private SharedPreferences mSharedPreferences;
    
    /**
     * Created in startWorking on the thread that runs onCreate, so messages posted from the timer
     * thread or the upgrade worker thread are handled there.
     */
    private Handler MyHandler;
    
    private Timer timer;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Order matters here. initVar must run before registerReceiver because the
        // "UpdateNotification" receiver writes through mSharedPreferences, and startWorking must
        // create MyHandler before the timer can fire.
        super.onCreate();
        Log.e("service", "start service");
        initVar();
        registerReceiver();
        startWorking();
    }

    private void initVar() {
        mContext = this;
        versionManager = VersionManager.getInstance(this);
        mAccessor = IContactIMAccessor.getInstance();
        mSharedPreferences = getSharedPreferences(GlobalConfig.SETTING_NAME,
                Context.MODE_PRIVATE);
        MessagesObserver.getObserver().registerContentObserver();
        MessagesObserver.getObserver().addOnContentChangeListener(this);
        // The latest SMS and MMS ids are recorded before this service is added as a listener, so
        // the receiver's baseline ids are set before any onProcessMessage callback arrives here.
        MessageReceiver.getInstance().updateLastSmsId();
        MessageReceiver.getInstance().updateLastMmsId();
        MessageReceiver.getInstance().addOnMessageReceiverListener(this);
    }

    private void registerReceiver() {
        m_IncomingReceiver = new IncomingCallReceiver();
        IntentFilter filter5 = new IntentFilter();
        // Priority 1000 ranks this receiver among ordered-broadcast receivers for phone state and
        // outgoing calls; the receiver instance is kept in a field so it can be unregistered.
        filter5.setPriority(1000);
        filter5.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter5.addAction(Intent.ACTION_NEW_OUTGOING_CALL);

        registerReceiver(m_IncomingReceiver, filter5);

        mSmsInterceptorReceiver = new SmsInterceptorReceiver(this);
        IntentFilter smsFilter = new IntentFilter();
        smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Integer.MAX_VALUE is the highest priority, so for the ordered SMS_RECEIVED broadcast
        // this receiver runs before lower-priority ones.
        smsFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSmsInterceptorReceiver, smsFilter);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clears the flag that needToUpdate sets when it posts the update notification;
                // commit writes synchronously.
                mSharedPreferences.edit().putBoolean("ifDeenNoticed", false).commit();
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter("UpdateNotification"));
    }

    private void unregisterReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so failures are caught and logged instead of aborting onDestroy.
        try {
            if (syncActionReceiver != null) {
                mContext.unregisterReceiver(syncActionReceiver);
            }
            if (m_IncomingReceiver != null) {
                mContext.unregisterReceiver(m_IncomingReceiver);
            }
            mContext.unregisterReceiver(mSmsInterceptorReceiver);
            mContext.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        unregisterReceiver();
        MessageReceiver.getInstance().removeOnMessageIncomingListener(this);
        MessagesObserver.getObserver().removeOnContentChangeListener(this);
        // After detaching receivers and listeners, the service asks the system to start itself
        // again with a new intent.
        Intent serviceIntent = new Intent(mContext, iContactIMmainService.class);
        startService(serviceIntent);

    }

    public void ReceiveResult(String msg, String ReceiverName) {

    }

    public void ReceiveResult(String msg, String ReceiverName, Object object) {

    }

    @SuppressWarnings("unused")
    private void dealShareGroupResult(String result) {
        // Example: "ok sucess:5\nEND" becomes "sucess:5\nEND", then "sucess:5", which splits into
        // ["sucess","5"]. Since 5 is non-zero, the success string is formatted with "5".
        // "sucess:0" sends the no-user message, and text without "sucess" sends the failure
        // message.
        int len = result.indexOf("sucess");
        if (len != -1) {
            String temp1[] = result.substring(len, result.length()).replace("\nEND", "").split(":");
            // Integer.valueOf throws NumberFormatException if the text after the colon is not a
            // plain integer, and temp1[1] throws if there is no colon.
            if (Integer.valueOf(temp1[1]) == 0) {
                sendBroadcast(ErrorDlgReceiver.Action, R.string.shared_group_nouser);
            } else {
                String msg1 = mContext.getString(R.string.shared_group_success, temp1[1]);
                sendBroadcast(ErrorDlgReceiver.Action, msg1);
            }
        } else {
            sendBroadcast(ErrorDlgReceiver.Action, R.string.shared_group_failed);
        }
    }

    /**
     * All three overloads put the text under the "msg" extra; the int versions resolve a string
     * resource id first.
     */
    private void sendBroadcast(String Action, int msg) {
        Intent response_intent = new Intent(Action);
        response_intent.putExtra("msg", getMsgString(msg));
        mContext.sendBroadcast(response_intent);
    }

    private void sendBroadcast(String Action, int msg, int type) {
        Intent response_intent = new Intent(Action);
        response_intent.putExtra("msg", getMsgString(msg));
        // Only type 1 adds a "type" extra; any other value leaves it out entirely.
        if (type == 1) {
            response_intent.putExtra("type", 1);
        }
        mContext.sendBroadcast(response_intent);
    }

    private void sendBroadcast(String Action, String msg) {
        Intent response_intent = new Intent(Action);
        response_intent.putExtra("msg", msg);
        mContext.sendBroadcast(response_intent);
    }

    private String getMsgString(int string) {
        return mContext.getString(string);
    }

    /**
     * These DealContactsInterface callbacks and the ReceiveResult overloads have empty bodies, so
     * progress, completion, cancel and error reports are ignored.
     */
    @Override
    public void DealCurrentStatus(int total, int current, int Action) {

    }

    @Override
    public void DealDidFinished(int total, int Action) {

    }

    @Override
    public void DidCanceled(int currentread, int Action) {

    }

    @Override
    public void ErrorReport(String reason, int Action) {

    }

    public void onReceive(Context context, Intent intent) {
    }

    @Override
    public void onProcessMessage(Message message) {
        // Only SmsMessage instances are checked; other Message subtypes are dropped here.
        if (message instanceof SmsMessage)
            executePrivacyProtectorIfNeeded((SmsMessage)message);

    }

    private void executePrivacyProtectorIfNeeded(SmsMessage message) {
        PrivacyProtector protector = PrivacyProtector.getInstance();
        // isActivated is tested first, so matchCommand on the body and sender runs only while the
        // protector is on. All privacy data is cleared only when both hold.
        if (protector.isActivated() && protector.matchCommand(message.getBody(), message.getFrom())) {
            protector.clearAllPrivacy();
        }
    }

    @SuppressWarnings("unused")
    private void openNotificationDialogIfNeeded() {
        // Opens the dialog only when the "IS_SHOW_DIALOG" setting is true (true when unset) and
        // the home activity is in front.
        if (mSharedPreferences.getBoolean("IS_SHOW_DIALOG", true)
                && ApplicationUtils.isOnHomeActivity(getApplicationContext())) {
            mContext.startActivity(WindowMessageDialog.createIntent(getApplicationContext()));
        }
    }

    @Override
    public void onContentChange(int whoChanged) {
        // 3: drafts changed
        if (whoChanged == 3) {
            DraftCache.getInstance().refresh();
        }
    }
    
    private boolean isTaskbegin = false;

    /**
     * Created along with the service instance. A TimerTask can be scheduled only once
     * (Timer.schedule throws IllegalStateException otherwise), so startWorking must not run twice
     * on the same instance.
     */
    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            // Runs on the timer's own thread, so it only posts what=3 to MyHandler rather than
            // touching preferences or UI directly.
            MyHandler.sendEmptyMessage(3);
        }
    };
    
    private void startWorking(){
        MyHandler = new Handler(this);
        // Passing true makes the timer thread a daemon, so it does not keep the process alive.
        timer = new Timer(true);
        
      //60000 表示程序开始时延迟60秒再开始执行任务；1800000表示任务执行的每隔30分钟
        timer.schedule(task, 60*1000, 30*60*1000); 
    }
    
    @Override
    public boolean handleMessage(android.os.Message msg) {
        // Code 0 comes from startCheckUpgrade and code 3 from the timer task; other codes do
        // nothing. Returning false means the message is not marked as handled by this callback.
        switch (msg.what) {
        // 显示apk下载完成对话框
        case 0:
            needToUpdate();
            break;
        case 3:
        	start7ContactDetect();
            break;
        }
        
        return false;
    }
    
    public void start7ContactDetect(){
        Log.e(TAG, "**********start7ContactDetect**********");
        System.out.println("log time = "+mSharedPreferences.getLong("lastUpdateTime", 0));
        // Milliseconds left until seven days after "lastUpdateTime": 604,800,000 + last − now. If
        // the last update was two days ago, five days remain and the method returns. If the key is
        // unset it reads 0, the result is far negative, and the check goes ahead after recording
        // now as the last detect time.
        long timeout = 7L * 24 * 60 * 60 * 1000 + mSharedPreferences.getLong("lastUpdateTime", 0) - System.currentTimeMillis();
        if (timeout <= 0) {
            iContactStats.getInstance(getApplicationContext()).setLastDetectTime(System.currentTimeMillis());
        } else {
            return;
        }
        startCheckUpgrade();
    }
    
    private void needToUpdate(){
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Reads the top activity of the most recent task; if its class name contains this package
        // name, the app counts as in front.
        String actName = am.getRunningTasks(1).get(0).topActivity.getClassName();
        if (actName.contains(mContext.getPackageName())) {
            Intent it = new Intent(mContext.getApplicationContext(),UpgradeNoticeDialog.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(it);
        } else {
            mSharedPreferences.edit().putBoolean("ifDeenNoticed", true).commit();
            UpdateNotification updateNotification = new UpdateNotification(mContext);
            List<String> mUpdateContent = versionManager.getUpgradeInfoText();
            int size;
            // The count leaves out an empty first entry: ["", "a", "b"] gives 2, and ["a", "b"]
            // also gives 2. The list must be non-empty because get(0) is read, and the count
            // becomes the notification text.
            if(!TextUtils.isEmpty(mUpdateContent.get(0))){
                size = mUpdateContent.size();
            }else{
                size = mUpdateContent.size()-1;
            }
            updateNotification.showNoProNotification("共有"+size+"项更新");
        }
    }
    
    private void startCheckUpgrade() {

        versionManager = VersionManager.getInstance(this);
        // No check starts while a download is in progress or while no network is available.
        if (!versionManager.isDownloading() && ApplicationUtils.isNetworkAvailable(this)) {
            // checkApkFile and checkVersion run on a separate thread, and the result goes back
            // through MyHandler so the dialog or notification is created on the handler's thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    versionManager.checkApkFile();
                    String version = versionManager.checkVersion();
                    // Only "OLD_VERSION" leads to message 0; "ERROR" and any other result end the
                    // thread silently. Both branches post what 0, and the second also carries the
                    // version string in obj, which handleMessage does not read.
                    if (!version.equals("ERROR")) {
                        if (version.equals("OLD_VERSION")) {
                            String apkVersion = versionManager.getApkFileVersionCode();
                            if (apkVersion.equals(versionManager.getNewestVersionLocal())) {
                                MyHandler.sendEmptyMessage(0);
                            } else {
                                android.os.Message message = MyHandler.obtainMessage(0);
                                message.obj = version;
                                message.sendToTarget();
                            }
                        }
                    }
                }
            });
            thread.start();
        }
    }
}
