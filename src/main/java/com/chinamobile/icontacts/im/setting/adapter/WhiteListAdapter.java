/*
 * Adapts the shared white-list rows to blackgroup_list_item rows, each with the name, the number
 * when the name is not itself the number, and a delete button. Deleting removes the row from the
 * shared list and the database (flag 1), then the hosting WhiteListManagerActivity updates its
 * count hint.
 */
package com.chinamobile.icontacts.im.setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.model.BlackWhite;
import com.chinamobile.icontacts.im.setting.WhiteListManagerActivity;

import java.util.List;

public class WhiteListAdapter extends BaseAdapter {

	/**
	 * The caller's own list, so removing a row here also changes the list the hosting activity
	 * holds.
	 */
	private final List<BlackWhite> whiteList;

	private final Context mContext;

	public WhiteListAdapter(Context context, List<BlackWhite> list) {
		mContext = context;
		whiteList = list;
	}

	@Override
	public int getCount() {
		return whiteList.size();
	}

	@Override
	public Object getItem(int position) {
		return whiteList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent, so the list sets the row's layout params instead of the XML
			// root.
			convertView = View.inflate(mContext, R.layout.blackgroup_list_item, null);
			holder = new ViewHolder();
			holder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
			holder.contactNumber = (TextView) convertView.findViewById(R.id.contact_number);
			holder.deleteView = (ImageView) convertView.findViewById(R.id.btn_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BlackWhite bw = whiteList.get(position);
		String name = bw.getName();
		holder.contactName.setText(name);
		// 名称本身就是号码时不再重复显示号码
		if (name == null || MessageUtils.isSimplePhone(name) || bw.getPhone() == null) {
			holder.contactNumber.setVisibility(View.GONE);
		} else {
			holder.contactNumber.setVisibility(View.VISIBLE);
			holder.contactNumber.setText(bw.getPhone());
		}
		holder.deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is read before removal because the database entry is deleted by that
				// name, not by position.
				String name = whiteList.get(position).getName();
				whiteList.remove(position);
				BlackWhiteListDBManager.deleteBlackWhiteListByName(name, 1);
				((WhiteListManagerActivity) mContext).showWhitePerson();
				// Redraws after the list shrinks, so the positions captured by the other rows'
				// listeners match the list again.
				notifyDataSetChanged();
				Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		TextView contactName;
		TextView contactNumber;
		ImageView deleteView;
	}
}
