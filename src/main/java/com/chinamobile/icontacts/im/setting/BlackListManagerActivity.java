/*
 * Lets the user view, add and clear phone numbers in the black list, which BlackWhiteListDBManager
 * stores as list type 0. The blacklist List backs BlackListAdapter, so every change clears and
 * refills it from the database and then notifies the adapter. showTextFlag shows a tips footer
 * only while the database count is zero. A typed number is stripped of spaces, checked with
 * MessageUtils.isPhone and inserted, with a toast for each outcome; the options menu clears all
 * entries after confirmation.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.interfaces.ViewLifeCycle;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.model.BlackWhite;
import com.chinamobile.icontacts.im.setting.adapter.BlackListAdapter;

import java.util.ArrayList;
import java.util.List;

public class BlackListManagerActivity extends Activity implements View.OnClickListener, ViewLifeCycle {

    /**
     * Menu item id for the clear action; onPrepareOptionsMenu reaches it as item 0, the only item
     * added.
     */
    public static final int CLEAR = Menu.FIRST + 1;

    private Context mContext;

    private ListView blackListlistview;

    private BlackListAdapter blackListAdapter;

    /**
     * The same instance is handed to the adapter in initVars and is always cleared and refilled in
     * place.
     */
    private List<BlackWhite> blacklist;

    private EditText phonetxt;

    private ImageButton btn_Imageview;

    private TextView tv_white;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.blackgroup);
        // initVars must run before loadingBlackListData, which fills blacklist and notifies the
        // adapter; showTextFlag then attaches the adapter to the ListView.
        initVars(this);
        initControls();
        loadingBlackListData();
        showTextFlag();
    }

    private void initVars(Context context) {
        mContext = this;
        blacklist = new ArrayList<BlackWhite>();
        blackListAdapter = new BlackListAdapter(mContext, blacklist);
    }

    private void initControls() {
        blackListlistview = (ListView)findViewById(R.id.group_list);
        // The tips view is built in code, not taken from the layout, so it can be added and
        // removed as a list footer.
        tv_white = new TextView(this);
        tv_white.setText(R.string.setting_black_tips);
        tv_white.setPadding(15, 15, 15, 15);
        phonetxt = (EditText)findViewById(R.id.text_black);
        btn_Imageview = (ImageButton)findViewById(R.id.btn_blackphone);
        btn_Imageview.setOnClickListener(this);
    }

    public void showTextFlag() {
        // list type 0 is the black list
        int count = BlackWhiteListDBManager.getBlackWhiteListSize(0);
        if (count > 0) {
            // removeFooterView returns false for a view that is not a footer, so this branch works
            // whether or not the footer is present.
            blackListlistview.removeFooterView(tv_white);
        } else if (blackListlistview.getFooterViewsCount() == 0) {
            blackListlistview.addFooterView(tv_white);
        }
        // setAdapter is called after changing the footer because before API 19 footers had to be
        // added before the adapter was set.
        blackListlistview.setAdapter(blackListAdapter);

    }

    private void loadingBlackListData() {
        blacklist.clear();
        blacklist.addAll(BlackWhiteListDBManager.queryBlackWhiteList(0));
        blackListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_blackphone:
                // Example: "138 0013 8000" becomes "13800138000"; only plain spaces are removed.
                String mPhone = phonetxt.getText().toString().replaceAll(" ", "");
                if (!TextUtils.isEmpty(mPhone)) {
                    if (MessageUtils.isPhone(mPhone)) {
                        // The number is stored as both name and number in list type 0. Result 0 is
                        // a failure, 1 is success, and 2 means the number already exists; any
                        // other code does nothing.
                        int intStatus = BlackWhiteListDBManager.insertBlackWhiteList(mPhone, mPhone,
                                0);
                        switch (intStatus) {
                            case 0:
                                Toast.makeText(mContext, mPhone + "添加黑名单失败", Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                Toast.makeText(mContext, mPhone + "添加黑名单成功", Toast.LENGTH_SHORT).show();
                                phonetxt.setText("");
                                blacklist.clear();
                                blacklist.addAll(BlackWhiteListDBManager
                                        .queryBlackWhiteList(0));
                                // showTextFlag runs after the reload so the footer disappears once
                                // the first number is added.
                                showTextFlag();
                                blackListAdapter.notifyDataSetChanged();
                                break;
                            case 2:
                                Toast.makeText(mContext, mPhone + "此号码已存在", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    } else {
                        Toast.makeText(mContext, "号码格式不正确!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "请输入号码!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, CLEAR, 0, R.string.clear_black_or_white_lists)
                .setIcon(R.drawable.clear_black_or_white_lists);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CLEAR:
                // Deletion happens only on the positive button, and cancel just closes the dialog.
                // After deleting, the list is emptied in memory rather than reloaded from the
                // database.
                new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.all_numbers_are_clear)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                BlackWhiteListDBManager.deleteBlackWhiteListByFlag(0);
                                blacklist.clear();
                                blackListAdapter.notifyDataSetChanged();
                                showTextFlag();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create().show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disables the clear item when the adapter has no rows, which tracks the in-memory
        // blacklist.
        if (blackListAdapter.isEmpty()) {
            menu.getItem(0).setEnabled(false);
        } else {
            menu.getItem(0).setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, BlackListManagerActivity.class);
        return intent;
    }

    @Override
    public void onViewShow() {

    }

    @Override
    public void onViewHide() {
        // Called through ViewLifeCycle: hides the keyboard and then reloads the list from the
        // database.
        hideSoftInput();
        loadingBlackListData();
    }

    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view has focus, so the window token is read only when a
        // focused view exists.
        if (imm.isActive()) {
            View view = getCurrentFocus();
            if (view != null) {
                IBinder iBinder = getCurrentFocus().getWindowToken();
                imm.hideSoftInputFromWindow(iBinder, 0);
            }
        }
    }
}
