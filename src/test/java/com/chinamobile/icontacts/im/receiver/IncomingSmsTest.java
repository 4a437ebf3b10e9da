/*
 * Feeds SMS_RECEIVED broadcasts in through Phone.receiveSms and checks the outcome of each one.
 * The checks cover which messages reach the store, read back by Phone.storedSms as fields joined
 * by a bar. They also cover which messages the black list or white mode drops, which keywords hold
 * back, and what notifications are posted. Notifications are looked up by id in the shadow
 * NotificationManager, and their content intents are unwrapped to the saved Intent. The tests then
 * open that Intent as an activity, or pass it to newIntent, to see where a tap leads. Each test
 * launches the app before any SMS arrives.
 */
package com.chinamobile.icontacts.im.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.Screens;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;
import com.chinamobile.icontacts.im.message.MessageListActivity;
import com.chinamobile.icontacts.im.setting.BlackWhiteListManagerActivity;
import com.chinamobile.icontacts.im.util.SettingManager;

/**
 * Incoming SMS (J13): the phone's SMS_RECEIVED broadcast, the black/white filter, keyword
 * interception and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {

	/**
	 * Ids the app posts its new-SMS and intercepted-SMS notifications under; the lookups below
	 * must use the same numbers.
	 */
	private static final int SMS_NOTIFICATION = 19890311;
	private static final int INTERCEPT_NOTIFICATION = 19890312;

	/**
	 * Returns null when nothing is posted under the id, which the intercept test relies on once
	 * that notification is cleared.
	 */
	private static Notification notification(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	/**
	 * Reads the Intent inside the notification's PendingIntent without sending it, so the test
	 * chooses how to deliver it.
	 */
	private static Intent opened(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void newSmsIsStoredAndItsNotificationOpensTheThreadOrTheMessagesTab() throws Exception {
		Phone.addContact("张三", "13800138000");
		Phone.launch();

		// The contact is saved without +86, yet the ticker names them, so the sender lookup
		// matches across the prefix; the stored row keeps the address as received.
		Phone.receiveSms("+8613800138000", "明天见");
		assertEquals(Arrays.asList("1|+8613800138000|明天见"), Phone.storedSms());
		Notification one = notification(SMS_NOTIFICATION);
		assertEquals("张三:明天见", one.tickerText.toString());
		Activity thread = Robolectric.buildActivity(MessageListActivity.class, opened(one)).setup().get();
		// Idling lets the thread screen load its messages before its text is read.
		ShadowLooper.idleMainLooper();
		assertTrue(Phone.textOf(thread.getWindow().getDecorView()).contains("明天见"));

		// a long SMS comes in two parts; with two unread the notification opens the messages tab
		String text = "这是一条分两段送来的长短信。".repeat(6);
		// The text is 14 characters repeated 6 times, 84 in all, which is over the 70 characters
		// of one UCS-2 SMS part, yet the store gets a single row.
		Phone.receiveSms("13900139000", text);
		assertEquals(Arrays.asList("1|+8613800138000|明天见", "1|13900139000|" + text), Phone.storedSms());
		Intent list = opened(notification(SMS_NOTIFICATION));
		assertEquals("smslist_action", list.getAction());
		// The default of 0 makes a missing tab extra fail the check rather than pass.
		assertEquals(2, list.getIntExtra("tab_message", 0));
	}

	@Test
	public void blackListedSenderIsDroppedAndWhiteModeLetsOnlyWhiteListedSendersIn() throws Exception {
		Phone.launch();
		// The black-list entry is stored with dashes and without +86 but still drops the
		// +8613800138000 sender, so neither form stops the match. Flag 0 acts as black and 1 as
		// white, as the steps below show.
		BlackWhiteListDBManager.insertBlackWhiteList("138-0013-8000", null, 0);
		BlackWhiteListDBManager.insertBlackWhiteList("13900139000", null, 1);

		// The black-listed sender's SMS is not stored; the stranger's is, since white mode is
		// still off.
		Phone.receiveSms("+8613800138000", "黑名单来信");
		Phone.receiveSms("13700137000", "陌生人来信");
		assertEquals(Arrays.asList("1|13700137000|陌生人来信"), Phone.storedSms());

		// In white mode the stranger without a white-list row is dropped. The white-listed sender
		// is stored and notified, by number since it has no contact.
		SettingManager.getInstance().setOpenWhiteList(true);
		Phone.receiveSms("13600136000", "白名单外来信");
		Phone.receiveSms("13900139000", "白名单来信");
		assertEquals(Arrays.asList("1|13700137000|陌生人来信", "1|13900139000|白名单来信"), Phone.storedSms());
		assertEquals("13900139000:白名单来信", notification(SMS_NOTIFICATION).tickerText.toString());
	}

	@Test
	public void keywordSmsGoesToTheInterceptListThatItsNotificationOpens() throws Exception {
		ActivityController<Activity> main = Phone.launch();
		// KEYWORD_TYPE stores the phrase as a keyword that incoming texts are checked against.
		KeyWordListDBManager.insertKeyWordList("代开发票", KeyWordListDBManager.KEYWORD_TYPE);

		Phone.receiveSms("13700137000", "本公司代开发票,详询");
		Phone.receiveSms("13600136000", "今晚一起吃饭");
		// the operator's service number is never held back by keywords
		Phone.receiveSms("10658103243015", "代开发票业务通知");
		// The text containing the keyword is held back, not stored, and the intercept notification
		// counts it as 1.
		assertEquals(Arrays.asList("1|13600136000|今晚一起吃饭", "1|10658103243015|代开发票业务通知"), Phone.storedSms());
		Notification intercepted = notification(INTERCEPT_NOTIFICATION);
		assertEquals("已拦截 1 条短信,点击查看", intercepted.tickerText.toString());

		// Delivers the tapped notification's intent to the running main screen; idling lets it
		// start the lists screen, which shows the held sender and text.
		main.newIntent(opened(intercepted));
		ShadowLooper.idleMainLooper();
		Activity lists = Screens.openStarted(main.get(), BlackWhiteListManagerActivity.class);
		String shown = Phone.textOf(lists.getWindow().getDecorView());
		assertTrue(shown, shown.contains("13700137000") && shown.contains("本公司代开发票,详询"));
		// Opening the intercept list removes its notification.
		assertNull(notification(INTERCEPT_NOTIFICATION));
	}

	@Test
	public void withTheAlertOffABlackListedSmsThatThePhoneStoredIsDeletedAndOtherThreadsStayUnread() throws Exception {
		Phone.launch();
		// With the alert off, the app cleans up after the phone instead of storing messages, so
		// the black-listed row is removed only after the phone writes it.
		SettingManager.getInstance().setSmsAlertValue(false);
		BlackWhiteListDBManager.insertBlackWhiteList("13800138000", null, 0);
		// a conversation deleted on the phone: the next SMS takes its message id, not its thread id
		Uri old = Phone.addSms("13500135000", "旧信息", 1, 1000L);
		Phone.resolver().delete(old, null, null);
		// Idling runs the main-looper work caused by the deletion before the next SMS arrives.
		ShadowLooper.idleMainLooper();

		// the app leaves the broadcast alone and the phone stores each SMS itself
		Phone.receiveSms("13900139000", "你好");
		Phone.addSms("13900139000", "你好", 1, 2000L);
		ShadowLooper.idleMainLooper();
		Phone.receiveSms("13800138000", "广告");
		Phone.addSms("13800138000", "广告", 1, 3000L);
		ShadowLooper.idleMainLooper();

		// The black-listed message written at 3000 is gone while the message from the other sender
		// stays.
		assertEquals(Arrays.asList("1|13900139000|你好"), Phone.storedSms());
		// One unread message is counted: removing the black-listed row did not mark the other
		// thread read, and the deleted old message is not counted.
		assertEquals(1, IContactIMAccessor.getInstance().getAllUnReadSmsCount());
	}
}
