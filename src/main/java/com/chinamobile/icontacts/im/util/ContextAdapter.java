/*
 * Relies entirely on ArrayAdapter, which shows each string in a row inflated from
 * context_list_item; a row's position is the index of its string.
 */
package com.chinamobile.icontacts.im.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.chinamobile.icontacts.im.R;

/**
 * 上下文菜单（对话框列表）的适配器，每项一行文字，点击的行号即菜单项。
 * 行布局 context_list_item 的根视图是一个 TextView。
 */
public class ContextAdapter extends ArrayAdapter<String> {

	public ContextAdapter(Context context, String[] items) {
		super(context, R.layout.context_list_item, items);
	}
}
