/*
 * List adapter that only displays rows already formatted by CallAdapterData. Each getter's result
 * is copied into a recycled row, and no date math or grouping happens here. changeDataSource
 * replaces the whole list and redraws it.
 */
package com.chinamobile.icontacts.im.recent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.recent.CallAdapterData;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个号码的通话详情列表：按日期分组，组的第一行上方显示日期，每行显示通话类型图标、时间和时长，
 * 行背景按在组中的位置（第一行、中间、最后、单行）。数据由 CallDataTransation 准备好。
 */
public class DetialCallAdapter extends BaseAdapter {

	private final Context mContext;

	/**
	 * Starts empty, so the list can be attached before any data arrives.
	 */
	private List<CallAdapterData> mData = new ArrayList<CallAdapterData>();

	public DetialCallAdapter(Context context) {
		mContext = context;
	}

	/**
	 * 换成新的数据并刷新列表
	 */
	public void changeDataSource(List<CallAdapterData> data) {
		// Keeps the caller's list by reference, so later edits to it show only after another
		// notify.
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row inflates the layout once and caches its child views in a ViewHolder tag; a
		// recycled row reuses that holder instead of calling findViewById again.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.recent_calls_deteails_list_item,
					parent, false);
			holder = new ViewHolder();
			holder.line = convertView.findViewById(R.id.call_recent_a_line);
			holder.titleDate = (TextView) convertView.findViewById(R.id.call_detial_title_date);
			holder.item = convertView.findViewById(R.id.call_detial_item);
			holder.type = (ImageView) convertView.findViewById(R.id.call_detial_type);
			holder.time = (TextView) convertView.findViewById(R.id.call_detial_time);
			holder.duration = (TextView) convertView.findViewById(R.id.call_detial_duration);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CallAdapterData data = mData.get(position);
		// 日期标题和它下面的分隔线只在组的第一行显示
		holder.titleDate.setText(data.getFormatTitleDate());
		// isDisplayTitleDate returns a View visibility value that goes straight into
		// setVisibility, for both the title and its line.
		holder.titleDate.setVisibility(data.isDisplayTitleDate());
		holder.line.setVisibility(data.isDisplayTitleDate());
		holder.item.setBackgroundDrawable(data.getFormatBg());
		holder.type.setImageDrawable(data.getFormatCalltype());
		holder.time.setText(data.getFormatTime());
		holder.duration.setText(data.getFormatDuration());
		return convertView;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter.
	 */
	private static class ViewHolder {
		View line;
		TextView titleDate;
		View item;
		ImageView type;
		TextView time;
		TextView duration;
	}
}
