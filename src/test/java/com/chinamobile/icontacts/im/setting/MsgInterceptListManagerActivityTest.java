/*
 * Covers the intercept page of the black/white lists. A keyword is stored, incoming SMS containing
 * it land in the intercept list, and the page's rows, count, click, long-press menu and clear menu
 * are exercised. Helpers read each laid-out row as "sender:text", find a sender's row index, and
 * long-press a row and pick a menu entry by its label, returning the next activity it started.
 * Results are confirmed through the list and keyword databases, toast texts and the phone's stored
 * SMS.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.content.Intent;
import android.provider.Contacts;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.contact.ContactDetailActivity;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;
import com.chinamobile.icontacts.im.message.MessageListActivity;

/**
 * The intercepted-SMS page of the black/white/intercept lists (J19).
 */
@RunWith(RobolectricTestRunner.class)
public class MsgInterceptListManagerActivityTest {

	/** Settings, the black-list row, the intercept button: the intercepted messages. */
	static Activity openInterceptPage() throws Exception {
		SettingActivity settings = openSettings();
		click(settings, R.id.setting_black_name_item);
		BlackWhiteListManagerActivity lists = openStarted(settings, BlackWhiteListManagerActivity.class);
		click(lists, R.id.btn_msg_intercept_group);
		// The intercept tab is clicked first, and the page is then fetched by its id from the
		// host's local activity manager.
		return lists.getLocalActivityManager().getActivity("MSG_INTERCEPT_LIST_GROUP");
	}

	private static ListView list(Activity page) {
		// Each call passes the list through laidOut before its children are read.
		return laidOut((ListView) page.findViewById(R.id.msgInterceptListView));
	}

	/** the rows' sender and text */
	private static List<String> rowsOf(Activity page) {
		ListView list = list(page);
		List<String> rows = new ArrayList<String>();
		// Reads the child views present in the layout, not the adapter's items.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.intercept_title)).getText() + ":"
					+ ((TextView) list.getChildAt(i).findViewById(R.id.intercept_info)).getText());
		}
		return rows;
	}

	private static int rowOf(Activity page, String sender) {
		List<String> rows = rowsOf(page);
		for (int i = 0; i < rows.size(); i++) {
			// The ":" keeps a short sender from matching a longer one; rowOf(page, "1370") would
			// otherwise hit "13700137000:…".
			if (rows.get(i).startsWith(sender + ":")) {
				return i;
			}
		}
		// An unknown sender fails the test, with the current rows in the message.
		throw new AssertionError(sender + " not in " + rows);
	}

	/** Long-presses a sender's row and taps an item of its menu; gives the screen it opened, if any. */
	private static Intent menuItem(Activity page, String sender, String item) {
		longClickRow(list(page), rowOf(page, sender));
		// The item is found by its label in the menu that the long press opened, so the index
		// follows the menu's current order.
		choose(items().indexOf(item));
		// getNextStartedActivity removes the intent from the queue, so a call whose result is
		// ignored still clears it before the next menu item.
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void interceptedMessagesAreOpenedAnsweredListedRestoredAndDeleted() throws Exception {
		long zhang = Phone.addContact("张三", "13800138000");
		Activity page = openInterceptPage();
		KeyWordListDBManager.insertKeyWordList("代开发票", KeyWordListDBManager.KEYWORD_TYPE);
		Phone.receiveSms("13700137000", "本公司代开发票");
		// The second sender has the +86 prefix, yet its row shows the contact's name, so it
		// matches the saved 13800138000.
		Phone.receiveSms("+8613800138000", "代开发票找我");
		// The rows are polled because interception happens after delivery, not during receiveSms.
		Phone.waitUntil("both rows", () -> rowsOf(page).size() == 2);
		assertEquals("共拦截2条短信", text(page, R.id.msgIntercept_count));
		// No row order is assumed; each row is found by its sender.
		assertEquals("13700137000:本公司代开发票", rowsOf(page).get(rowOf(page, "13700137000")));
		assertEquals("张三:代开发票找我", rowsOf(page).get(rowOf(page, "张三")));

		clickRow(list(page), rowOf(page, "13700137000"));
		Intent thread = shadowOf(page).getNextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), thread.getComponent().getClassName());

		longClickRow(list(page), rowOf(page, "13700137000"));
		// The sender is not a contact, so the menu offers "save as contact"; for 张三, a saved
		// contact, the test picks "view contact" instead.
		assertEquals(List.of("删除", "呼叫", "回复", "保存为联系人", "加入黑名单", "加入白名单", "恢复到系统短信"), items());
		Intent call = menuItem(page, "13700137000", "呼叫");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://13700137000", call.getDataString());
		Intent reply = menuItem(page, "13700137000", "回复");
		assertEquals(MessageListActivity.class.getName(), reply.getComponent().getClassName());
		Intent save = menuItem(page, "13700137000", "保存为联系人");
		assertEquals(Intent.ACTION_INSERT, save.getAction());
		// The insert uses the old Contacts.People URI and passes the number in the "phone" extra.
		assertEquals(Contacts.People.CONTENT_URI, save.getData());
		assertEquals("13700137000", save.getStringExtra("phone"));
		menuItem(page, "13700137000", "加入黑名单");
		assertEquals("已将13700137000加入黑名单", ShadowToast.getTextOfLatestToast());
		assertEquals(1, BlackWhiteListDBManager.checkBlackByNumber("13700137000"));

		Intent contact = menuItem(page, "张三", "查看联系人");
		assertEquals(ContactDetailActivity.class.getName(), contact.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(ContactDetailActivity.class, contact).setup().get();
		// Idling lets the detail screen's load run before its text is read.
		ShadowLooper.idleMainLooper();
		assertTrue(Phone.textOf(detail.getWindow().getDecorView()).contains("张三"));
		menuItem(page, "张三", "加入白名单");
		assertEquals("已加入白名单", ShadowToast.getTextOfLatestToast());
		// The whitelist lookup by 13800138000 finds the entry added from the +86 sender.
		assertEquals(1, BlackWhiteListDBManager.checkWhiteByNumber("13800138000"));

		// back to the inbox
		menuItem(page, "张三", "恢复到系统短信");
		assertEquals("此条短信已经恢复到系统短信!", ShadowToast.getTextOfLatestToast());
		// Restoring writes the message back with its original +86 sender, and only that row leaves
		// the page.
		assertEquals(List.of("1|+8613800138000|代开发票找我"), Phone.storedSms());
		assertEquals(List.of("13700137000:本公司代开发票"), rowsOf(page));

		menuItem(page, "13700137000", "删除");
		// Deleting asks for confirmation; after ok, the rows, the count and the stored intercepted
		// messages all drop to zero.
		ok();
		assertEquals(0, rowsOf(page).size());
		assertEquals("共拦截0条短信", text(page, R.id.msgIntercept_count));
		assertEquals(0, KeyWordListDBManager.getInterceptSmsCount());
	}

	@Test
	public void listedSendersAreToldAndClearingAsksFirst() throws Exception {
		Activity page = openInterceptPage();
		KeyWordListDBManager.insertKeyWordList("中奖", KeyWordListDBManager.KEYWORD_TYPE);
		Phone.receiveSms("+8613700137000", "恭喜中奖");
		Phone.receiveSms("13600136000", "中奖通知");
		Phone.waitUntil("both rows", () -> rowsOf(page).size() == 2);

		// a finger held on a row brings the menu alone, also when it is lifted
		View first = list(page).getChildAt(0);
		// The touch point is the middle of the first row's height, at x 100.
		int y = first.getTop() + first.getHeight() / 2;
		long down = SystemClock.uptimeMillis();
		list(page).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
		// Idles past the long-press timeout, with 200 ms to spare, so the pending long press fires
		// while the finger is still down.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
		assertTrue(dialog().isShowing());
		list(page).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
		ShadowLooper.idleMainLooper();
		// Lifting after the long press must not also count as a click, so no thread screen is
		// started.
		assertNull(shadowOf(page).getNextStartedActivity());
		dialog().dismiss();

		// the call goes to the number without its country code
		assertEquals("tel://13700137000", menuItem(page, "+8613700137000", "呼叫").getDataString());
		// The same number is added twice; the second toast quotes it with its +86.
		menuItem(page, "+8613700137000", "加入黑名单");
		menuItem(page, "+8613700137000", "加入黑名单");
		assertEquals("+8613700137000已在黑名单中", ShadowToast.getTextOfLatestToast());
		menuItem(page, "13600136000", "加入白名单");
		menuItem(page, "13600136000", "加入白名单");
		// The whitelist's repeat message is worded differently from the blacklist's and says only
		// that the number is already in the list.
		assertEquals("13600136000已在名单中", ShadowToast.getTextOfLatestToast());

		shadowOf(page).clickMenuItem(MsgInterceptListManagerActivity.CLEAR);
		// The confirmation names the number of rows to delete, 2 here.
		assertEquals("确定删除这2条记录吗？", dialogMessage());
		cancel();
		assertEquals(2, rowsOf(page).size());
		shadowOf(page).clickMenuItem(MsgInterceptListManagerActivity.CLEAR);
		ok();
		assertEquals(0, rowsOf(page).size());
		assertEquals(0, KeyWordListDBManager.getInterceptSmsCount());
	}
}
