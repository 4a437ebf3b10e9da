package com.chinamobile.icontacts.im.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts;
import android.provider.Telephony;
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
import org.robolectric.shadows.ShadowAlertDialog;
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
		Activity settings = SettingActivityTest.openSettings().get();
		Intent lists = SettingActivityTest.tap(settings, R.id.setting_black_name_item);
		ActivityGroup group = Robolectric.buildActivity(BlackWhiteListManagerActivity.class, lists).setup().get();
		group.findViewById(R.id.btn_msg_intercept_group).performClick();
		ShadowLooper.idleMainLooper();
		return group.getLocalActivityManager().getActivity("MSG_INTERCEPT_LIST_GROUP");
	}

	static String inbox() {
		StringBuilder out = new StringBuilder();
		try (Cursor c = Phone.resolver().query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, "_id")) {
			while (c.moveToNext()) {
				out.append(c.getString(c.getColumnIndex("address"))).append(':')
						.append(c.getString(c.getColumnIndex("body"))).append('\n');
			}
		}
		return out.toString();
	}

	static ListView list(Activity page) {
		ListView list = (ListView) page.findViewById(R.id.msgInterceptListView);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/** the rows' sender and text */
	static List<String> rows(Activity page) {
		ListView list = list(page);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.intercept_title)).getText() + ":"
					+ ((TextView) list.getChildAt(i).findViewById(R.id.intercept_info)).getText());
		}
		return rows;
	}

	static int row(Activity page, String sender) {
		List<String> rows = rows(page);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(sender + ":")) {
				return i;
			}
		}
		throw new AssertionError(sender + " not in " + rows);
	}

	/** long-presses a row and gives its menu */
	static AlertDialog menu(Activity page, String sender) {
		ListView list = list(page);
		int p = row(page, sender);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(p), p, p);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static List<String> items(AlertDialog menu) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
		}
		return items;
	}

	/** long-presses a row and chooses a menu item; gives the screen it opened, if any */
	static Intent choose(Activity page, String sender, String item) {
		AlertDialog menu = menu(page, sender);
		int which = items(menu).indexOf(item);
		ListView items = menu.getListView();
		items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
		ShadowLooper.idleMainLooper();
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void interceptedMessagesAreOpenedAnsweredListedRestoredAndDeleted() throws Exception {
		long zhang = Phone.addContact("张三", "13800138000");
		Activity page = openInterceptPage();
		KeyWordListDBManager.insertKeyWordList("代开发票", KeyWordListDBManager.KEYWORD_TYPE);
		Phone.receiveSms("13700137000", "本公司代开发票");
		Phone.receiveSms("+8613800138000", "代开发票找我");
		Phone.waitUntil("both rows", () -> rows(page).size() == 2);
		assertEquals("共拦截2条短信", ((TextView) page.findViewById(R.id.msgIntercept_count)).getText().toString());
		assertEquals("13700137000:本公司代开发票", rows(page).get(row(page, "13700137000")));
		assertEquals("张三:代开发票找我", rows(page).get(row(page, "张三")));

		ListView list = list(page);
		int p = row(page, "13700137000");
		list.performItemClick(list.getChildAt(p), p, p);
		Intent thread = shadowOf(page).getNextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), thread.getComponent().getClassName());

		assertEquals(List.of("删除", "呼叫", "回复", "保存为联系人", "加入黑名单", "加入白名单", "恢复到系统短信"),
				items(menu(page, "13700137000")));
		Intent call = choose(page, "13700137000", "呼叫");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://13700137000", call.getDataString());
		Intent reply = choose(page, "13700137000", "回复");
		assertEquals(MessageListActivity.class.getName(), reply.getComponent().getClassName());
		Intent save = choose(page, "13700137000", "保存为联系人");
		assertEquals(Intent.ACTION_INSERT, save.getAction());
		assertEquals(Contacts.People.CONTENT_URI, save.getData());
		assertEquals("13700137000", save.getStringExtra("phone"));
		choose(page, "13700137000", "加入黑名单");
		assertEquals("已将13700137000加入黑名单", ShadowToast.getTextOfLatestToast());
		assertEquals(1, BlackWhiteListDBManager.checkBlackByNumber("13700137000"));

		Intent contact = choose(page, "张三", "查看联系人");
		assertEquals(ContactDetailActivity.class.getName(), contact.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(ContactDetailActivity.class, contact).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(Phone.textOf(detail.getWindow().getDecorView()).contains("张三"));
		choose(page, "张三", "加入白名单");
		assertEquals("已加入白名单", ShadowToast.getTextOfLatestToast());
		assertEquals(1, BlackWhiteListDBManager.checkWhiteByNumber("13800138000"));

		// back to the inbox
		choose(page, "张三", "恢复到系统短信");
		assertEquals("此条短信已经恢复到系统短信!", ShadowToast.getTextOfLatestToast());
		assertEquals("+8613800138000:代开发票找我\n", inbox());
		assertEquals(List.of("13700137000:本公司代开发票"), rows(page));

		choose(page, "13700137000", "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, rows(page).size());
		assertEquals("共拦截0条短信", ((TextView) page.findViewById(R.id.msgIntercept_count)).getText().toString());
		assertEquals(0, KeyWordListDBManager.getInterceptSmsCount());
	}

	@Test
	public void listedSendersAreToldAndClearingAsksFirst() throws Exception {
		Activity page = openInterceptPage();
		KeyWordListDBManager.insertKeyWordList("中奖", KeyWordListDBManager.KEYWORD_TYPE);
		Phone.receiveSms("+8613700137000", "恭喜中奖");
		Phone.receiveSms("13600136000", "中奖通知");
		Phone.waitUntil("both rows", () -> rows(page).size() == 2);

		// a finger held on a row brings the menu alone, also when it is lifted
		View first = list(page).getChildAt(0);
		int y = first.getTop() + first.getHeight() / 2;
		long down = SystemClock.uptimeMillis();
		list(page).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		list(page).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(page).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// the call goes to the number without its country code
		assertEquals("tel://13700137000", choose(page, "+8613700137000", "呼叫").getDataString());
		choose(page, "+8613700137000", "加入黑名单");
		choose(page, "+8613700137000", "加入黑名单");
		assertEquals("+8613700137000已在黑名单中", ShadowToast.getTextOfLatestToast());
		choose(page, "13600136000", "加入白名单");
		choose(page, "13600136000", "加入白名单");
		assertEquals("13600136000已在名单中", ShadowToast.getTextOfLatestToast());

		shadowOf(page).clickMenuItem(MsgInterceptListManagerActivity.CLEAR);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除这2条记录吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, rows(page).size());
		shadowOf(page).clickMenuItem(MsgInterceptListManagerActivity.CLEAR);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, rows(page).size());
		assertEquals(0, KeyWordListDBManager.getInterceptSmsCount());
	}
}
