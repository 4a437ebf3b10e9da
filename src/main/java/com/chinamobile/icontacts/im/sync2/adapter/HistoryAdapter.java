/*
 * Feeds a list of HistoryInfo records to a list view, one row per record. getView inflates the row
 * layout only when no recycled view is given, caches its text views in a ViewHolder stored as the
 * view's tag, then fills in the date, a success or failure marker and the record's own toString
 * description.
 */
package com.chinamobile.icontacts.im.sync2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.sync2.model.HistoryInfo;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {
	private Context m_context;
	/**
	 * Held by reference, not copied, so later edits the caller makes to this list change what
	 * getCount and getView report.
	 */
	private List<HistoryInfo> listdate;
	private LayoutInflater mInflater;

	public HistoryAdapter(Context context, List<HistoryInfo> _listdate) {
		this.m_context = context;
		this.listdate = _listdate;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return listdate.size();
	}

	@Override
	public Object getItem(int position) {
		return listdate.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent, so the layout root's own layout params are not applied;
			// tagging the holder lets a recycled row skip the findViewById lookups.
			convertView = mInflater.inflate(R.layout.sync_history_item, null);
			holder = new ViewHolder();
			holder.tvTime = (TextView) convertView
					.findViewById(R.id.history_time);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.status);
			holder.Info = (TextView) convertView.findViewById(R.id.History_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HistoryInfo info =  listdate.get(position);
		holder.tvTime.setText(info.getDate() + "");
		// Only result 1 counts as success; any other value, including the int default 0, shows the
		// failure marker.
		if (info.getResult() == 1) {
			holder.tvStatus.setText("(成功)");
		} else {
			holder.tvStatus.setText("(失败)");
		}
		holder.Info.setText(info.toString());
		return convertView;
	}

	static class ViewHolder {
		TextView tvTime;
		TextView tvType;
		TextView tvStatus;
		TextView Info;
	}
}
