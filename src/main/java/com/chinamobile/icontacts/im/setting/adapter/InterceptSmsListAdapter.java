/*
 * Adapts a list of intercepted SMS messages to rows showing sender, body and relative time. Each
 * bind looks the sender number up in the contacts and falls back to the raw number when no name is
 * found.
 */
package com.chinamobile.icontacts.im.setting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.message.model.SmsMessage;

import java.util.List;

public class InterceptSmsListAdapter extends BaseAdapter {

  private List<SmsMessage> smsList;

  private Context mContext;

  /**
   * Reassigned on every getView call before initControls uses it, so it always refers to the row
   * being bound.
   */
  private GridHolder holder = null;

  public InterceptSmsListAdapter(Context _mContext, List<SmsMessage> templist) {
    this.mContext = _mContext;
    smsList = templist;
  }

  @Override
  public int getCount() {
    return smsList.size();
  }

  @Override
  public Object getItem(int index) {
    return smsList.get(index);
  }

  @Override
  public long getItemId(int index) {
    return index;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      holder = new GridHolder();
      convertView = View.inflate(mContext, R.layout.interceptgroup_list_item, null);
      holder.contactName = (TextView) convertView.findViewById(R.id.intercept_title);
      holder.content = (TextView) convertView.findViewById(R.id.intercept_info);
      holder.dateString = (TextView) convertView.findViewById(R.id.intercept_time);
      convertView.setTag(holder);
    } else {
      holder = (GridHolder) convertView.getTag();
    }

    initControls(position);
    return convertView;
  }

  private void initControls(int position) {
    SmsMessage smsDo = smsList.get(position);
    if (smsDo != null) {
      String address = smsDo.getFrom();
      // A null or empty name falls back to the sender address.
      String name = Contact.getNameByNumber(address);
      if (!TextUtils.isEmpty(name)) {
        holder.contactName.setText(name);
      } else {
        holder.contactName.setText(address);
      }

      // The time is measured against the current clock with one-minute resolution and abbreviated
      // units. A message received a few minutes ago shows a short "minutes ago" text instead of a
      // full date.
      holder.dateString
          .setText(DateUtils.getRelativeTimeSpanString(smsDo.getDate().getTime(), System.currentTimeMillis(),
              DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));

      holder.content.setText(smsDo.getBody());
    }
  }

  private class GridHolder {

    TextView contactName;

    TextView content;

    TextView dateString;

  }
}
