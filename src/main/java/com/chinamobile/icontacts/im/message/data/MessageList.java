/*
 * An ArrayList of Message that adds one operation: an in-place sort using
 * MessageUtils.MessageComparator.
 */
package com.chinamobile.icontacts.im.message.data;

import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.util.MessageUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 一个会话（或一次检索）中的短信和彩信列表。
 */
public class MessageList extends ArrayList<Message> {

	private static final long serialVersionUID = 1L;

	/**
	 * 按时间从早到晚排序，短信和彩信合并后由此定出最终顺序。
	 */
	public void sort() {
		Collections.sort(this, new MessageUtils.MessageComparator());
	}
}
