/*
 * Adapts a list of keyword rows to items that can be edited or deleted; each row is a BlackWhite
 * whose name is the keyword. A tap opens the edit dialog of the hosting
 * SettingKeyWordInterceptActivity, a long press offers edit or delete, and the delete button
 * deletes at once. Deletion removes the row from the shared list and deletes it through
 * KeyWordListDBManager with type. It then tells the activity to refresh its text view and redraws.
 * mContext must be that activity for these casts.
 */
package com.chinamobile.icontacts.im.setting.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;
import com.chinamobile.icontacts.im.model.BlackWhite;
import com.chinamobile.icontacts.im.setting.SettingKeyWordInterceptActivity;
import com.chinamobile.icontacts.im.util.ContextAdapter;

import java.util.List;

public class KeyWordListAdapter extends BaseAdapter {

  private List<BlackWhite> keyWordList;

  private Context mContext;

  private GridHolder holder = null;

  /**
   * The type passed to every delete; it stays 0 because nothing here changes it.
   */
  private int type = 0;

  public KeyWordListAdapter(Context _mContext, List<BlackWhite> bwlist) {
    this.mContext = _mContext;
    keyWordList = bwlist;
  }

  @Override
  public int getCount() {
    return keyWordList.size();
  }

  @Override
  public Object getItem(int index) {
    return keyWordList.get(index);
  }

  @Override
  public long getItemId(int index) {
    return index;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) { // 设置界面样式
    if (convertView == null) {
      holder = new GridHolder();
      convertView = View.inflate(mContext, R.layout.blackgroup_list_item, null);
      holder.keyWordListLayout = (LinearLayout) convertView.findViewById(R.id.black_list_layout);
      holder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
      holder.deleteView = (ImageView) convertView.findViewById(R.id.btn_delete);
      convertView.setTag(holder);
    } else {
      holder = (GridHolder) convertView.getTag();
    }

    // Listeners are set again on each bind and capture this call's position, so a recycled view
    // acts on the row it now shows.
    holder.deleteView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String mKeyWord = keyWordList.get(position).getName();

        // The keyword is deleted from the database first; the row then leaves the shared list and
        // the activity's text is refreshed.
        try {

          KeyWordListDBManager.deleteKeyWordListByKeyWord(mKeyWord, type);
          keyWordList.remove(position);
          ((SettingKeyWordInterceptActivity) mContext).setTextView();
          notifyDataSetChanged();
          Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          notifyDataSetChanged();
          Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
        }
      }

    });
    holder.keyWordListLayout.setOnLongClickListener(new View.OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {
        // Menu entries are "edit" at index 0 and "delete" at index 1; the chosen index arrives as
        // which.
        createContextMenu(new ContextAdapter(mContext, new String[] {"编辑", "删除"}),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // The keyword is read when a menu item is chosen, before any removal, so both
                // branches use the row's current text.
                String mKeyWord = keyWordList.get(position).getName();
                switch (which) {
                  case 0:
                    ((SettingKeyWordInterceptActivity) mContext).showSettingKeyWordDialog(
                        mContext.getString(R.string.edit_keyword), mKeyWord);
                    break;
                  case 1:
                    /**
                     * 删除关键词
                     */
                    try {
                      KeyWordListDBManager.deleteKeyWordListByKeyWord(mKeyWord, KeyWordListAdapter.this.type);
                      keyWordList.remove(position);
                      ((SettingKeyWordInterceptActivity) mContext).setTextView();
                      notifyDataSetChanged();
                      Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                      notifyDataSetChanged();
                      Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

              }
            }).show();
        // The long press is consumed, so lifting the finger does not also open the edit dialog.
        return true;
      }
    });
    // A plain tap goes straight to the edit dialog, the same as choosing "edit" in the long-press
    // menu.
    holder.keyWordListLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String mKeyWord = keyWordList.get(position).getName();
        ((SettingKeyWordInterceptActivity) mContext).showSettingKeyWordDialog(
            mContext.getString(R.string.edit_keyword), mKeyWord);
      }
    });
    initControls(position);
    return convertView;
  }

  private Dialog createContextMenu(ContextAdapter contextAdapter, DialogInterface.OnClickListener listener) {
    // Builds the dialog without showing it; the caller shows it.
    return new AlertDialog.Builder(mContext).setAdapter(contextAdapter, listener).create();
  }

  private void initControls(int position) {
    BlackWhite bwDo = keyWordList.get(position);
    if (bwDo != null) {
      // Only the keyword text is set; the number view of the shared layout is never looked up
      // here.
      holder.contactName.setText(bwDo.getName());
    }
  }

  private class GridHolder {

    LinearLayout keyWordListLayout;

    TextView contactName;

    ImageView deleteView;

  }
}
