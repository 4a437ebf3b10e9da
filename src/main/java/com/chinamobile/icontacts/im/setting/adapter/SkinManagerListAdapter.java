/*
 * Binds a list of skin packages to rows whose check mark follows the skin that SkinManager reports
 * as current. A click on any row applies that skin through the SkinManager singleton and then
 * redraws all rows. The redraw re-runs isCurrentSkin for each row, so the mark moves to the
 * clicked skin. The list passed to setDataList is kept as given, not copied.
 */
package com.chinamobile.icontacts.im.setting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.model.SkinPackageInfo;
import com.chinamobile.icontacts.im.util.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 皮肤列表：每行显示缩略图和名称，当前使用的皮肤被选中；点击一行即应用该皮肤。
 */
public class SkinManagerListAdapter extends BaseAdapter {

	private final Context mContext;

	/**
	 * Starts empty so getCount works before setDataList; setDataList must not be given null, or
	 * getCount throws.
	 */
	private List<SkinPackageInfo> mDataList = new ArrayList<SkinPackageInfo>();

	public SkinManagerListAdapter(Context context) {
		mContext = context;
	}

	public void setDataList(List<SkinPackageInfo> list) {
		mDataList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.skin_list_item, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.skin_item_thumbnail);
			holder.name = (TextView) convertView.findViewById(R.id.skin_item_name);
			holder.selection = (CompoundButton) convertView.findViewById(R.id.skin_item_selection);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SkinPackageInfo skin = mDataList.get(position);
		holder.thumbnail.setImageDrawable(skin.getThumbnail());
		holder.name.setText(skin.getSkinName());
		holder.selection.setChecked(isCurrentSkin(skin));
		// Set on every bind, because a recycled view may have shown another position; the listener
		// captures the final position of this bind.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkinManager.getInstance().applySkinTheme(mDataList.get(position));
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	/**
	 * 皮肤以其所在的包区分
	 */
	private boolean isCurrentSkin(SkinPackageInfo skin) {
		SkinPackageInfo current = SkinManager.getInstance().getThemeSkinInfo();
		// Two skins are the same when their contexts have equal package names; a null current
		// skin, or a null context on either side, counts as not current, so no row is checked.
		return current != null && current.getSkinContext() != null && skin.getSkinContext() != null
				&& current.getSkinContext().getPackageName().equals(skin.getSkinContext().getPackageName());
	}

	private static class ViewHolder {
		ImageView thumbnail;
		TextView name;
		CompoundButton selection;
	}
}
