/*
 * Shows a list of strings in rows with a text and an arrow icon whose visibility and text style
 * follow the showwhat mode. getView inflates a new row on each call, stores its two views in a
 * WonderfulSmsListItem tag, then bindView reads that tag to set the text. changeData swaps both
 * list and mode and redraws.
 */
package com.chinamobile.icontacts.im.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;

import java.util.List;

/**
 * wonderful sms列表适配器。
 */
public class WonderfulSmsAdapter extends BaseAdapter {
    private List<String> mData = null;
    private Context context;
    /**
     * These fields are overwritten on each getView call and so refer only to the most recently
     * built row.
     */
    private WonderfulSmsListItem wsli;
    private TextView content;
    private ImageView go_icon;
    private int showwhat = 1;//1,显示箭头；2,隐藏箭头；其他,隐藏箭头并使用白色15号字

    public WonderfulSmsAdapter(List<String> mydata, Context c,int show) {
        context = c;
        mData = mydata;
        showwhat = show;
    }

    public int getCount() {
        return mData.size();
    }

    public String getItem(int arg0) {
        return mData.get(arg0);
    }

    public long getItemId(int arg0) {
        // The position itself serves as the id, so ids do not follow items when changeData
        // replaces the list.
        return arg0;
    }

    public void bindView(Context context, View view, ViewGroup parent, String item) {
        // Relies on the tag set in getView; a view without a WonderfulSmsListItem tag would fail
        // here.
        final WonderfulSmsListItem wsli = (WonderfulSmsListItem) view.getTag();
        wsli.content.setText(item);
    }

    public View getView(int arg0, View arg1, ViewGroup arg2) {
        LayoutInflater mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against arg2 with attachToRoot false applies the parent's layout params
        // without adding the row to it.
        View view = mInflater.inflate(R.layout.wonderful_sms_list_item, arg2, false);
        content = (TextView) view.findViewById(R.id.wonderful_group);
        go_icon = (ImageView) view.findViewById(R.id.wonderful_list_go);
        if (showwhat == 1) {
            go_icon.setVisibility(View.VISIBLE);
        } else if (showwhat == 2) {
            go_icon.setVisibility(View.GONE);
        } else {
            content.setTextSize(15);
            go_icon.setVisibility(View.GONE);
            content.setTextColor(-1);
        }
        wsli = new WonderfulSmsListItem();
        wsli.go_icon = go_icon;
        wsli.content = content;
        view.setTag(wsli);

        bindView(context, view, arg2, mData.get(arg0));

        return view;
    }

    public void changeData(List<String> mydata, int show) {
        showwhat = show;
        mData = mydata;
        this.notifyDataSetChanged();
    }

    final class WonderfulSmsListItem {
        public ImageView go_icon;
        public TextView content;

    }
}
