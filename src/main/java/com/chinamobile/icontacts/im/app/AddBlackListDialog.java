/*
 * Shows a dialog-styled activity that asks whether to add a phone number, passed in through
 * createIntent, to the block list. The message shows the number plus a location from Jni.findLoc.
 * While open, the activity listens to IncomingCallReceiver so that a short ringing call from a
 * number with no contact can replace the number shown. A static flag is shared by all instances:
 * the cancel button, the add button and back call close, and onCreate finishes at once while the
 * flag is set. Callers therefore call open before starting a new instance.
 */
package com.chinamobile.icontacts.im.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.jni.Jni;
import com.chinamobile.icontacts.im.receiver.IncomingCallReceiver;

public class AddBlackListDialog extends Activity implements View.OnClickListener,
        IncomingCallReceiver.IncomingCallListener {
    
    private static String NUMBER_KEY = "NUMBER_KEY";
    /**
     * This flag is static, so it outlives each activity instance; only open clears it.
     */
    private static boolean mIsDialogCancel = false;
    private Button mCancel, mOk;
    private String mNumber;
    private long mStartTime;
    private TextView mMessage;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This check runs before the layout is set, and the setup calls below still run after
        // finish.
        startMainActivityIfNeeded();
        setContentView(R.layout.add_black_list_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.window_notify_dialog_bg);
        initVar(this);
        initView();
        addListener();
        initData();
    }

    private void startMainActivityIfNeeded() {
        if (isClose()) {
            finish();
        }
    }

    public static void open() {
        mIsDialogCancel = false;
    }
    
    public static void close() {
        mIsDialogCancel = true;
    }
    
    public static boolean isClose() {
        return mIsDialogCancel;
    }

    private void initData() {
        mNumber = getIntent().getStringExtra(NUMBER_KEY);
        // Example: number N with location L reads "N(L)"; an empty location leaves only N.
        String loc = Jni.findLoc(mNumber);
        StringBuilder sb = new StringBuilder();
        sb.append(mNumber);
        if (!TextUtils.isEmpty(loc)) {
            sb.append("(").append(loc).append(")");
        }
        mMessage.setText(getString(R.string.black_list_dialog_message, sb.toString()));
    }

    private void initVar(Context context) {
        mContext = context;
    }

    private void initView() {
        mMessage = (TextView) findViewById(R.id.add_black_list_message);
        mCancel = (Button) findViewById(R.id.add_black_list_cancel);
        mOk = (Button) findViewById(R.id.add_black_list_add);
    }
    
    private void addListener() {
        mCancel.setOnClickListener(this);
        mOk.setOnClickListener(this);
        // onDestroy undoes this registration.
        IncomingCallReceiver.addListener(this);
    }
    
    public static Intent createIntent(Context context, String phoneNumber) {
        Intent intent = new Intent(context, AddBlackListDialog.class);
        intent.putExtra(NUMBER_KEY, phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.add_black_list_add:
            AddToBlackList();
            break;
        case R.id.add_black_list_cancel:
            onBackPressed();
            break;
        default:
            break;
        }
    }

    private void AddToBlackList() {
        // An index above zero counts as inserted, and zero or below gets the failure toast. Either
        // way, the dialog then closes through onBackPressed.
        int index = BlackWhiteListDBManager.insertBlackWhiteList(mNumber, null, 0);
        if (index > 0) {
            Toast.makeText(mContext, getString(R.string.tipes_add_to_white_success, mNumber), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, getString(R.string.tipes_add_to_black_failure, mNumber), Toast.LENGTH_SHORT).show();
        }
        onBackPressed();
    }

    @Override
    public void onIncomingCall(String number, int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // This is the time since the last RINGING state. If no ring was seen since start
                // or since the last reset, mStartTime is 0 and this is the whole uptime.
                long during = SystemClock.uptimeMillis() - mStartTime;
                int contactId = IContactIMAccessor.getInstance().getContactInfoForPhoneNumber(number).getContactId();
                // Example: ringing at uptime 50000 ms and idle at 52000 ms gives 2000, which is
                // under 3000. If a number is already shown and the caller matches no contact (id
                // 0), the dialog switches to the caller's number, shown without a location.
                if (during < 3 * 1000 && !TextUtils.isEmpty(mNumber) && contactId == 0) {
                    mNumber = number;
                    mMessage.setText(getString(R.string.black_list_dialog_message, mNumber));
                    // The reset means a later IDLE without a new ring measures from zero uptime,
                    // so it normally fails the 3 s check.
                    mStartTime = 0;
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                mStartTime = SystemClock.uptimeMillis();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IncomingCallReceiver.removeListener(this);
    }

    @Override
    public void onBackPressed() {
        close();
        finish();
    }
}
