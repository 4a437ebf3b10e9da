/*
 * Backs a list with a map the caller owns, showing rows in the sorted order of its keys. The key
 * list is a snapshot taken in the constructor and again on every notifyDataSetChanged. A caller
 * that edits the shared map must call notifyDataSetChanged before the list draws again; otherwise
 * a position can point at a removed key, and getItem then returns null. Row views are reused, but
 * each row's phone lines are rebuilt on every bind.
 */
package com.chinamobile.icontacts.im.setting.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.model.CapacityContact;
import com.chinamobile.icontacts.im.setting.MapAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 智能合并列表：每行一个完全重复、将被删除的联系人，显示姓名和各个号码（号码类型加号码）。
 * 数据与 RepeatCapacityContactsActivity 共用，notifyDataSetChanged 时按当前内容重建。
 */
public class RepeatCapacityAdapter extends BaseAdapter {

	private final Context mContext;

	/**
	 * Not copied: the adapter reads the caller's map directly, so changes to it show only after
	 * refreshKeys runs.
	 */
	private final HashMap<String, CapacityContact> mData;

	/**
	 * Keys of mData in ascending String order; list position n maps to mKeys.get(n).
	 */
	private final List<String> mKeys = new ArrayList<String>();

	public RepeatCapacityAdapter(Context context, HashMap<String, CapacityContact> data) {
		mContext = context;
		mData = data;
		refreshKeys();
	}

	private void refreshKeys() {
		mKeys.clear();
		mKeys.addAll(mData.keySet());
		// Sorting fixes the row order, which HashMap iteration order alone does not define.
		Collections.sort(mKeys);
	}

	@Override
	public void notifyDataSetChanged() {
		// Keys are rebuilt before super notifies, so observers that re-read getCount and getItem
		// see the new map.
		refreshKeys();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mKeys.size();
	}

	@Override
	public CapacityContact getItem(int position) {
		return mData.get(mKeys.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.setting_repeat_capacity_list_item, parent, false);
		}
		CapacityContact contact = getItem(position);
		((TextView) convertView.findViewById(R.id.contact_name)).setText(contact.getDisplayName());
		// 号码行每次重建
		ViewGroup phones = (ViewGroup) convertView.findViewById(R.id.repeat_contact_phones);
		// A recycled row still holds the lines of the previous contact, and without this they
		// would pile up.
		phones.removeAllViews();
		String[] numbers = contact.getPhoneNumber();
		String[] types = contact.getPhoneType();
		if (numbers != null) {
			for (int i = 0; i < numbers.length; i++) {
				View line = inflater.inflate(R.layout.setting_repeat_capacity_phone_item, phones, false);
				// The types array may be null or shorter than the numbers; a missing type becomes
				// null and is shown with the TYPE_OTHER label.
				String type = types != null && i < types.length ? types[i] : null;
				((TextView) line.findViewById(R.id.phone_type)).setText(getTypeLabel(type));
				((TextView) line.findViewById(R.id.contact_number)).setText(numbers[i]);
				// 最后一个号码下不画分隔线
				line.findViewById(R.id.divider).setVisibility(
						i == numbers.length - 1 ? View.GONE : View.VISIBLE);
				phones.addView(line);
			}
		}
		return convertView;
	}

	/**
	 * 号码类型码（字符串）换成显示名，例如 "2" 为"手机"
	 */
	private CharSequence getTypeLabel(String type) {
		// Null, empty or non-numeric codes all fall back to TYPE_OTHER; for example "" and "x"
		// both give that label.
		int typeCode = Phone.TYPE_OTHER;
		try {
			if (type != null) {
				typeCode = Integer.parseInt(type);
			}
		} catch (NumberFormatException e) {
			typeCode = Phone.TYPE_OTHER;
		}
		// No custom label is passed, so only the platform's standard type labels come back.
		return Phone.getTypeLabel(mContext.getResources(), typeCode, null);
	}

	/**
	 * 删除这些原始联系人（分批，直接删除而不是只做删除标记）
	 */
	public void reContact(ContentResolver cr, List<Long> rawContactIds) {
		MapAdapter.reContact(cr, rawContactIds);
	}
}
