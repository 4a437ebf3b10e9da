/*
 * Lets the user view, add and clear phone numbers in the white list stored through
 * BlackWhiteListDBManager, always passing flag 1 so every read and write touches the same set of
 * rows. onCreate wires the views and loads rows into the shared whitelist, which the adapter
 * displays. It then shows the row count as the input hint. Numbers arrive either typed into the
 * text box or picked in SelectContactsActivity; picked contacts are inserted by a background task,
 * and contacts with several numbers go to a multi-selection dialog. After each change the list is
 * refilled from the database and the adapter notified, so the shown rows always come from the
 * database.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.chinamobile.icontacts.im.app.MultiSelectionDialog;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.contact.SelectContactsActivity;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.interfaces.ViewLifeCycle;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.BlackWhite;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.setting.adapter.WhiteListAdapter;

import java.util.ArrayList;
import java.util.List;

public class WhiteListManagerActivity extends Activity implements View.OnClickListener,
    SelectContactsActivity.OnContactsSelectedListener, ViewLifeCycle {

  /**
   * Item id of the clear-all options menu entry, matched in onOptionsItemSelected.
   */
  public static final int CLEAR = 2;

  private Context mContext;

  private ListView whitelistview;

  /**
   * Shared with whiteListAdapter; it is cleared and refilled in place and never replaced, so the
   * adapter keeps seeing the same list object.
   */
  private List<BlackWhite> whitelist;

  private WhiteListAdapter whiteListAdapter;

  private EditText phonetxt;

  private ImageButton btn_Imageview, btn_new_contact;

  private SharedPreferences sp;

  /**
   * Indices into the array produced by splitting a "name✈number" entry on SEPARATOR.
   */
  private final int NAME = 0;

  private final int NUMBER = 1;

  /**
   * Joins a contact name and one of its numbers into one dialog entry; for example name "Ann" and
   * number "12345" become "Ann✈12345", which insertWhiteList splits back into index 0 (name) and
   * index 1 (number).
   */
  private final String SEPARATOR = "✈";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.whitegroup);

    // Order matters: initVars creates the list and adapter, and initControls finds the views. Only
    // then can loading set the adapter on the list view and showWhitePerson set the hint on the
    // text box.
    initVars(this);
    initControls();

    loadingWhiteListData();
    showWhitePerson();
  }

  private void initVars(Context context) {
    mContext = context;
    sp = getSharedPreferences(GlobalConfig.SETTING_NAME, MODE_PRIVATE);
    whitelist = new ArrayList<BlackWhite>();
    whiteListAdapter = new WhiteListAdapter(mContext, whitelist);
  }

  private void initControls() {
    whitelistview = (ListView) findViewById(R.id.group_list);
    TextView tv_white = new TextView(this);
    tv_white.setText(R.string.setting_white_tips);
    tv_white.setPadding(15, 15, 15, 15);
    // The footer is added before loadingWhiteListData calls setAdapter; on older Android versions,
    // adding a footer after setAdapter throws.
    whitelistview.addFooterView(tv_white);
    phonetxt = (EditText) findViewById(R.id.text_black);
    btn_Imageview = (ImageButton) findViewById(R.id.btn_blackphone);
    btn_new_contact = (ImageButton) findViewById(R.id.btn_new_contact);
    btn_new_contact.setOnClickListener(this);
    btn_Imageview.setOnClickListener(this);
  }

  /**
   * Replaces the list contents with the current flag-1 rows and attaches the adapter; onViewHide
   * also calls it to refresh from the database.
   */
  private void loadingWhiteListData() {
    whitelist.clear();
    whitelist.addAll(BlackWhiteListDBManager.queryBlackWhiteList(1));
    whitelistview.setAdapter(whiteListAdapter);
  }

  /**
   * 统计白名单的人数并显示在输入框提示中
   */
  public void showWhitePerson() {
    int count = BlackWhiteListDBManager.getBlackWhiteListSize(1);
    // The hint reads "the white list already has N people"; with three stored rows it shows 3.
    phonetxt.setHint("白名单已有" + count + "人");
  }

  public static Intent createIntent(Context context) {
    return new Intent(context, WhiteListManagerActivity.class);
  }

  /**
   * Stores the switch under GlobalConfig.SETTING_OPEN_WHITE; commit writes synchronously and
   * returns after the value is saved.
   */
  private void setPreferences(Boolean check) {
    SharedPreferences.Editor editor = sp.edit();
    editor.putBoolean(GlobalConfig.SETTING_OPEN_WHITE, check);
    editor.commit();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // 添加白名单
      case R.id.btn_blackphone: {
        // Spaces are stripped before validation, so "123 456" is checked and stored as "123456".
        String mPhonetxt = phonetxt.getText().toString().replaceAll(" ", "");
        // Empty input shows "please enter a number", and input failing MessageUtils.isPhone shows
        // "number format is incorrect"; neither reaches the database.
        if (!TextUtils.isEmpty(mPhonetxt)) {
          if (MessageUtils.isPhone(mPhonetxt)) {
            // The number is stored as both number and name. Status 0 shows a failure toast and 2
            // shows "number already exists"; only 1 clears the box and refreshes the list and
            // hint.
            int intStatus =
                BlackWhiteListDBManager.insertBlackWhiteList(mPhonetxt, mPhonetxt, 1);
            switch (intStatus) {
              case 0:
                Toast.makeText(mContext, mPhonetxt + "添加白名单失败", Toast.LENGTH_SHORT).show();
                break;
              case 1:
                Toast.makeText(mContext, mPhonetxt + "添加白名单成功", Toast.LENGTH_SHORT).show();
                phonetxt.setText("");
                whitelist.clear();
                whitelist
                    .addAll(BlackWhiteListDBManager.queryBlackWhiteList(1));
                showWhitePerson();
                whiteListAdapter.notifyDataSetChanged();
                break;
              case 2:
                Toast.makeText(mContext, mPhonetxt + "此号码已存在", Toast.LENGTH_SHORT).show();
                break;
              default:
                break;
            }
          } else {
            Toast.makeText(mContext, "号码格式不正确!", Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(this, "请输入号码!", Toast.LENGTH_SHORT).show();
        }
      }
        break;
      case R.id.btn_new_contact:
        // Opens the contact picker with this activity as the listener, so the picked contacts come
        // back through onContactsSelectFinish.
        startActivity(SelectContactsActivity.createIntent(mContext, 0, null,
            WhiteListManagerActivity.this));
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, CLEAR, 0, R.string.clear_black_or_white_lists).setIcon(
        R.drawable.clear_black_or_white_lists);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // getItem(0) is the clear entry, the only one added in onCreateOptionsMenu. Because of the
    // footer, getAdapter returns a wrapper whose isEmpty reports on the wrapped white-list
    // adapter, so clearing is disabled when there are no rows.
    if (whitelistview.getAdapter() == null || whitelistview.getAdapter().isEmpty()) {
      menu.getItem(0).setEnabled(false);
    } else {
      menu.getItem(0).setEnabled(true);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case CLEAR:
        new AlertDialog.Builder(mContext).setIcon(R.drawable.alert_dialog_icon).setTitle(
            R.string.all_numbers_are_clear).setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // Runs only after the user confirms. It deletes all flag-1 rows, then empties the
                // shown list to match; the negative button only dismisses.
                BlackWhiteListDBManager.deleteBlackWhiteListByFlag(1);
                whitelist.clear();
                showWhitePerson();
                whiteListAdapter.notifyDataSetChanged();
              }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        }).create().show();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Inserts picked contacts off the UI thread. It then refreshes the list and, if needed, opens
   * the number chooser back on the UI thread.
   */
  private class InsertWhiteListTask extends AsyncTask<Object, Integer, Boolean> {

    private ArrayList<DetailContact> mDetailContactList;

    /**
     * Built lazily, so it stays null when no picked contact has more than one number;
     * onPostExecute uses that null to decide whether to show the chooser.
     */
    ArrayList<String> ssdoList;

    private InsertWhiteListTask(ArrayList<DetailContact> detailContactList) {
      this.mDetailContactList = detailContactList;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
      int len = mDetailContactList.size();
      for (int i = 0; i < len; i++) {
        DetailContact mDetailContact = mDetailContactList.get(i);
        String mName = mDetailContact.getName();

        List<Address> addressList = mDetailContact.getAddressList();
        int count = mDetailContact.getAddressCount();
        // A contact with exactly one number is inserted directly under its name, and contacts with
        // zero numbers are skipped. Picking one contact with one number and one with two numbers
        // inserts the first and leaves two entries in ssdoList.
        if (count == 1) {
          String mNumber = addressList.get(0).getValue();
          BlackWhiteListDBManager.insertBlackWhiteList(mNumber, mName, 1);
        } else if (count > 1) {
          // 多个号码的联系人交给用户选择，收集所有联系人的号码
          if (ssdoList == null) {
            ssdoList = new ArrayList<String>();
          }
          for (Address address : addressList) {
            String mPhone = address.getValue();
            ssdoList.add(mName + SEPARATOR + mPhone);
          }

        }

      }
      // onPostExecute does not read the result.
      return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // onPostExecute runs on the UI thread, so the shared list and adapter are touched only here
      // and never from doInBackground.
      whitelist.clear();
      whitelist.addAll(BlackWhiteListDBManager.queryBlackWhiteList(1));
      showWhitePerson();
      whiteListAdapter.notifyDataSetChanged();
      if (ssdoList != null) {
        createDialogAndListener(ssdoList);
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

  }

  @Override
  public void onContactsSelectFinish(ArrayList<DetailContact> detailContactList) {
    // Each selection starts a new task, since an AsyncTask instance can be executed only once.
    InsertWhiteListTask iwTask = new InsertWhiteListTask(detailContactList);
    iwTask.execute();
  }

  private void createDialogAndListener(ArrayList<String> ssdoList) {
    MultiSelectionDialog dialog = new MultiSelectionDialog(mContext, ssdoList);
    dialog.setOnOkClickListener(new MultiSelectionDialog.OnOkClickListener() {

      @Override
      public void onOkClick(List<String> selectedData, int which) {
        // Only which == 0 inserts; any other value leaves the database unchanged.
        if (which == 0) {
          insertWhiteList((ArrayList<String>) selectedData);
          whitelist.clear();
          whitelist.addAll(BlackWhiteListDBManager.queryBlackWhiteList(1));
          showWhitePerson();
          whiteListAdapter.notifyDataSetChanged();
        }

      }

      private void insertWhiteList(ArrayList<String> mHasCheckedString) {
        int len = mHasCheckedString.size();
        for (int i = 0; i < len; i++) {
          String[] s = mHasCheckedString.get(i).split(SEPARATOR);
          // An existing row for the number is deleted first, so the insert replaces it. The row
          // then carries the chosen contact's name instead of being rejected as a duplicate.
          if (BlackWhiteListDBManager.checkWhiteByNumber(s[NUMBER]) > 0) {
            BlackWhiteListDBManager.deleteBlackWhiteListByNumber(s[NUMBER],
                1);
          }
          BlackWhiteListDBManager.insertBlackWhiteList(s[NUMBER], s[NAME],
              1);
        }
      }
    });

    dialog.show();

  }

  public void hideSoftInput() {
    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
    // Uses the input box's window token, so it hides the keyboard opened for that box.
    imm.hideSoftInputFromWindow(phonetxt.getWindowToken(), 0);
  }

  @Override
  public void onViewShow() {

  }

  @Override
  public void onViewHide() {
    // Each time the view is hidden, this hides the keyboard and reloads rows from the database.
    hideSoftInput();
    loadingWhiteListData();
  }

}
