/*
 * Adapts a list of BlackWhite rows to black-list items, each showing a name and a delete button.
 * The list is shared with the caller. Deleting removes the row from that list and from the
 * database with flag 0, asks the hosting BlackListManagerActivity to update its text, then
 * redraws.
 */
package com.chinamobile.icontacts.im.setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.model.BlackWhite;
import com.chinamobile.icontacts.im.setting.BlackListManagerActivity;

import java.util.List;

public class BlackListAdapter extends BaseAdapter {

  private List<BlackWhite> blackList;

  private Context mContext;

  /**
   * A single holder is reused across getView calls and reassigned on every call before
   * initControls reads it, so initControls always sees the current row's views.
   */
  private GridHolder holder = null;

  public BlackListAdapter(Context _mContext, List<BlackWhite> bwlist) {
    this.mContext = _mContext;
    blackList = bwlist;
  }

  @Override
  public int getCount() {
    return blackList.size();
  }

  @Override
  public Object getItem(int index) {
    return blackList.get(index);
  }

  @Override
  public long getItemId(int index) {
    // The id is simply the position.
    return index;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      holder = new GridHolder();
      convertView = View.inflate(mContext, R.layout.blackgroup_list_item, null);
      holder.blackListLayout = (LinearLayout) convertView.findViewById(R.id.black_list_layout);
      holder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
      holder.contactNumber = (TextView) convertView.findViewById(R.id.contact_number);
      holder.deleteView = (ImageView) convertView.findViewById(R.id.btn_delete);
      convertView.setTag(holder);
    } else {
      holder = (GridHolder) convertView.getTag();
    }
    // The listener is set again on every bind, so a recycled view deletes the row at its current
    // position. mContext must be a BlackListManagerActivity for the cast below.
    holder.deleteView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String mName = blackList.get(position).getName();

        // The row is removed from the shared list after the database delete, which matches by
        // name rather than by number.
        try {

          BlackWhiteListDBManager.deleteBlackWhiteListByName(mName, 0);
          blackList.remove(position);
          ((BlackListManagerActivity) mContext).showTextFlag();
          notifyDataSetChanged();
          Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
      }

    });
    initControls(position);
    return convertView;
  }

  private void initControls(int position) {
    BlackWhite bwDo = blackList.get(position);
    if (bwDo != null) {
      holder.blackListLayout.setVisibility(View.VISIBLE);
      String name = bwDo.getName();
      // When the name is itself a simple phone number, the separate number view is hidden so the
      // number is not shown twice.
      if (MessageUtils.isSimplePhone(name)) {
        holder.contactNumber.setVisibility(View.GONE);
        holder.contactName.setText(name);
      } else {
        holder.contactNumber.setVisibility(View.VISIBLE);
        holder.contactName.setText(name);
      }
    }
  }

  private class GridHolder {

    LinearLayout blackListLayout;

    TextView contactName;

    TextView contactNumber;

    ImageView deleteView;

  }
}
