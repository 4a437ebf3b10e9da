/*
 * Adapts a Conversation to one row of the conversation list. Recipients, snippet, date, draft and
 * attachment flags are read from the Conversation, while the latest message type and the unread
 * count come from maps held by the IContactIMAccessor singleton, looked up by thread id. A missing
 * map entry is reported as 0.
 */
package com.chinamobile.icontacts.im.message.data;

import android.content.Context;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.message.util.MessageUtils;

import java.util.Date;

/**
 * 会话列表一行要显示的内容：收件人、摘要、时间、未读数、最新短信的类型、草稿与附件标记。
 * 类型和未读数取自 IContactIMAccessor 的 mTypeMap、mUnreadCountMap
 * （refreshMessageTypeMap、refreshMessageNoReadCountMap 之后才有）。
 */
public class ConversationItemData {

	/** 139邮箱的短信 */
	private static final int BODY_TYPE_139_MAIL = 1;

	private final Conversation mConversation;

	public ConversationItemData(Context context, Conversation conversation) {
		mConversation = conversation;
	}

	public Conversation getConversation() {
		return mConversation;
	}

	public ContactList getContacts() {
		return mConversation.getRecipients();
	}

	public boolean isHasContact() {
		return getContacts().size() > 0;
	}

	/**
	 * @return 第 index 个收件人的号码
	 */
	public String getAddress(int index) {
		// Throws IndexOutOfBoundsException unless index is below the recipient count, so check
		// isHasContact before asking for index 0.
		return getContacts().get(index).getNumber();
	}

	public int getThreadId() {
		// Narrowed to int, and the accessor maps are looked up with this int value.
		return (int) mConversation.getThreadId();
	}

	/**
	 * @return 摘要，不为 null；没有主题的彩信为 "[无主题]"
	 */
	public String getBody() {
		return mConversation.getSnippet();
	}

	/**
	 * @return 1 表示会话只有一个收件人，且是139邮箱的号码；其他为 0
	 */
	public int getBodyType() {
		ContactList contacts = getContacts();
		// Only a conversation with a single recipient can count, so group conversations always
		// give 0.
		if (contacts.size() == 1 && MessageUtils.is139MailMessage(contacts.get(0).getNumber())) {
			return BODY_TYPE_139_MAIL;
		}
		return 0;
	}

	/**
	 * @return 会话中最新短信的类型（1 收件箱，2 及以上为发出的），没有记录时为 0
	 */
	public int getType() {
		Integer type = IContactIMAccessor.getInstance().mTypeMap.get(getThreadId());
		return type != null ? type : 0;
	}

	/**
	 * @return 会话中未读的短信和彩信数
	 */
	public int getUnReadCount() {
		Integer count = IContactIMAccessor.getInstance().mUnreadCountMap.get(getThreadId());
		return count != null ? count : 0;
	}

	/**
	 * @return 会话中有带附件的彩信
	 */
	public boolean isMms() {
		return mConversation.hasAttachment();
	}

	public CharSequence getDate() {
		// The stored millisecond date is wrapped in a Date and formatted by
		// MessageUtils.getFormatDate.
		return MessageUtils.getFormatDate(new Date(mConversation.getDate()));
	}

	public boolean hasDraft() {
		return mConversation.hasDraft();
	}
}
