/*
 * Reads the caller's list of encoded entries directly and shows each one in a recycled row, with
 * only the name part.
 */
package com.chinamobile.icontacts.im.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;

import java.util.List;

/**
 * 写短信时输入收件人的联系人搜索结果列表。每一项是 "姓名✈rawId"，只显示姓名。
 * 直接读调用者的列表，列表改变后重新 setAdapter 或 notifyDataSetChanged 即可。
 */
public class SearchContactListAdapter extends BaseAdapter {

	private static final String SEPARATOR = "✈";

	private Context mContext;
	private List<String> mItems;

	public SearchContactListAdapter(Context context, List<String> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public String getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an entry's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A row is inflated only when no recycled view is offered.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.searchcontact_list_item, parent, false);
		}
		TextView name = (TextView) view.findViewById(R.id.search_name);
		String item = getItem(position);
		int index = item.indexOf(SEPARATOR);
		// The name is the text before the first separator: "abc✈42" shows "abc", and an entry with
		// no separator is shown whole.
		name.setText(index >= 0 ? item.substring(0, index) : item);
		return view;
	}
}
