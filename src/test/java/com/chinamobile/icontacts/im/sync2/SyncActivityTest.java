/*
 * Robolectric tests for contact sync on the sync tab, run against AccountServer and SyncServer.
 * setUp creates the server account, whose id mUser keys the server-side contact list.
 * openSyncLoggedIn launches the app, opens the tab, logs in and cycles the main screen through
 * pause and resume; runSync presses an action button, accepts the confirmation and returns the
 * text of the next dialog. Phone contacts are read and changed through the content resolver, while
 * server contacts are vCard strings. The tests cover upload, download, two-way sync, the login and
 * network checks, an empty phone book, an expired session, the intents that bring the sync tab
 * forward and the upload started after a merge.
 */
package com.chinamobile.icontacts.im.sync2;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.Settings;
import android.provider.ContactsContract.CommonDataKinds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.IContactIMMain;
import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;

import server.AccountServer;
import server.SyncServer;

/** J29: contact sync with the server from the sync tab. */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

	private static final String NUMBER = "13800138000";
	private static final String PASSWORD = "secret66";

	/**
	 * Account id from AccountServer.addAccount, used to read and write this account's contacts on
	 * SyncServer.
	 */
	private String mUser;
	/**
	 * Controller of the launched main screen, kept so tests can pause and resume it and send it
	 * new intents.
	 */
	private ActivityController<Activity> mMain;
	private Activity mSync;

	@Before
	public void setUp() {
		mUser = AccountServer.addAccount(NUMBER, PASSWORD);
	}

	/** Opens the app on its sync tab and logs in with the account's password. */
	private void openSyncLoggedIn() throws Exception {
		mMain = Phone.launch();
		mSync = openTab(mMain.get(), R.id.tab_sync);
		logIn(openLogin(mSync), NUMBER, PASSWORD);
		// Runs the main screen's pause and resume steps after the login, before any sync is
		// started.
		mMain.pause().resume();
	}

	/** The numbers of the phone's contact with this name, in the order they were written. */
	private static String numbersOf(String name) {
		// Selects phone rows by display name, sorted by Data._ID so numbers come in the order they
		// were written; a name with no phone rows gives an empty string.
		Cursor c = Phone.resolver().query(Data.CONTENT_URI, new String[] { CommonDataKinds.Phone.NUMBER },
				Data.MIMETYPE + "=? AND " + Data.DISPLAY_NAME + "=?", new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE, name },
				Data._ID);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// Commas go only between numbers: two rows give 'a,b'.
			sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
		}
		c.close();
		return sb.toString();
	}

	/** Changes a contact's number as the phone's contacts app would. */
	private static void changeNumber(long rawId, String number) {
		ContentValues values = new ContentValues();
		values.put(CommonDataKinds.Phone.NUMBER, number);
		// Updates every phone row of the raw contact, and the assertion requires exactly one, so
		// this only suits contacts with a single number.
		assertEquals(1, Phone.resolver().update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE
				+ "=?", new String[] { String.valueOf(rawId), CommonDataKinds.Phone.CONTENT_ITEM_TYPE }));
	}

	/** Taps an action button, confirms, and waits for the dialog that tells the result. */
	private String runSync(int button) throws InterruptedException {
		click(mSync, button);
		AlertDialog confirm = dialog();
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		// Comparing against the confirmation keeps the poll from returning the confirmation's own
		// text; the message must also be non-empty.
		Phone.waitUntil("the result", () -> dialog() != confirm && dialog().isShowing()
				&& shadowOf(dialog()).getMessage() != null && shadowOf(dialog()).getMessage().length() > 0);
		return dialogMessage();
	}

	@Test
	public void uploadPutsThePhonesContactsOnTheServerAndIntoTheHistory() throws Exception {
		Phone.addContact("张三", "13800000001");
		Phone.addContact("李四", "13900000002", "13900000003");
		openSyncLoggedIn();

		// Two contacts give two cards; a contact's several numbers become one TEL line joined by
		// an escaped slash, as the second card shows.
		assertEquals("网络联系人:\n增加2条;更新0条;删除0条\n", runSync(R.id.sync_linearbtn_upload));
		List<String> cards = SyncServer.contacts(mUser);
		assertEquals(2, cards.size());
		assertTrue(cards.get(0).contains("N;CHARSET=UTF-8:;;;;;张三\n") && cards.get(0).contains("TEL;CELL:13800000001\n"));
		assertTrue(cards.get(1).contains("TEL;CELL:13900000002\\/13900000003\n"));

		// The history records the upload as a success with its counts.
		click(mSync, R.id.sync_btn_syncHistory);
		Activity history = openStarted(mSync, SyncHistoryActivity.class);
		String shown = Phone.textOf(history.getWindow().getDecorView());
		assertTrue(shown, shown.contains("(成功)") && shown.contains("上传联系人") && shown.contains("增加2条"));
	}

	@Test
	public void downloadMakesThePhoneHoldTheServersContacts() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		openSyncLoggedIn();
		runSync(R.id.sync_linearbtn_upload);
		// after the backup: a contact changed and one added on the phone, one added on the server
		changeNumber(zhang, "13800000009");
		Phone.addContact("李四", "13900000002");
		SyncServer.addContact(mUser, "BEGIN:VCARD\nVERSION:2.1\nN;CHARSET=UTF-8:;;;;;王五\n"
				+ "EMAIL;WORK:wang@example.com\nX-GID:同事\nTEL;CELL:13700000001\nEND:VCARD\n");

		// Download makes the phone match the server: 王五 is added, 张三 gets back the uploaded
		// number, and 李四 is removed because the server never had him.
		assertEquals("本地联系人:\n增加1条;更新1条;删除1条\n", runSync(R.id.sync_linearbtn_download));
		assertEquals("13800000001", numbersOf("张三"));
		assertEquals("", numbersOf("李四"));
		assertEquals("13700000001", numbersOf("王五"));
		// The vCard's X-GID line becomes membership in a phone group with that title; the subquery
		// finds the group by its title.
		Cursor c = Phone.resolver().query(Data.CONTENT_URI, new String[] { Data.DISPLAY_NAME },
				Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + " IN (SELECT _id FROM groups WHERE "
						+ Groups.TITLE + "=?)", new String[] { GroupMembership.CONTENT_ITEM_TYPE, "同事" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("王五", c.getString(0));
		c.close();
	}

	@Test
	public void twoWaySyncMergesBothSidesAndThenSendsThePhonesChange() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		SyncServer.addContact(mUser, "BEGIN:VCARD\nVERSION:2.1\nN;CHARSET=UTF-8:;;;;;王五\nX-QQ:10001\nX-SPOUSE:赵六\n"
				+ "TEL;CELL:13700000001\nEND:VCARD\n");
		openSyncLoggedIn();

		// On the first sync each side gains the contact only the other had, so each side reports
		// one addition.
		assertEquals("本地联系人:\n增加1条;更新0条;删除0条\n\n网络联系人:\n增加1条;更新0条;删除0条\n",
				runSync(R.id.sync_linearbtn_sync));
		assertEquals("13700000001", numbersOf("王五"));
		assertEquals(2, SyncServer.contacts(mUser).size());

		changeNumber(zhang, "13800000009");
		// On the second sync the phone gets nothing new, the changed number counts as one update
		// on the server, and the server still holds two cards.
		assertEquals("本地联系人:\n增加0条;更新0条;删除0条\n\n网络联系人:\n增加0条;更新1条;删除0条\n",
				runSync(R.id.sync_linearbtn_sync));
		List<String> cards = SyncServer.contacts(mUser);
		assertEquals(2, cards.size());
		assertTrue(cards.toString(), cards.toString().contains("TEL;CELL:13800000009"));
	}

	@Test
	public void syncNeedsTheLoginAndANetwork() throws Exception {
		Phone.addContact("张三", "13800000001");
		mSync = openTab(Phone.launch().get(), R.id.tab_sync);
		click(mSync, R.id.sync_linearbtn_upload);
		// Without a login the button only shows a toast; no confirmation is asked.
		assertEquals("请登录再进行操作", ShadowToast.getTextOfLatestToast());

		openSyncLoggedIn();
		// Airplane mode gives the first network message; with it off but no active network, the
		// second message appears.
		Settings.System.putInt(Phone.resolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		click(mSync, R.id.sync_linearbtn_upload);
		assertEquals(mSync.getString(R.string.networkerrormsg1), dialogMessage());

		Settings.System.putInt(Phone.resolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		ConnectivityManager cm = (ConnectivityManager) mSync.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		click(mSync, R.id.sync_linearbtn_upload);
		assertEquals(mSync.getString(R.string.networkerrormsg2), dialogMessage());
		// Neither network failure reaches the server.
		assertEquals(0, SyncServer.contacts(mUser).size());
	}

	@Test
	public void emptyPhoneBookIsNotUploadedAndTheFailureIsKept() throws Exception {
		openSyncLoggedIn();
		// An empty phone book stops the upload with this message so the server copy is kept, and
		// the failure still goes into the history.
		assertEquals("手机联系人为空,为了保护数据,中止上传", runSync(R.id.sync_linearbtn_upload));

		click(mSync, R.id.sync_btn_syncHistory);
		Activity history = openStarted(mSync, SyncHistoryActivity.class);
		String shown = Phone.textOf(history.getWindow().getDecorView());
		assertTrue(shown, shown.contains("(失败)") && shown.contains("手机联系人为空"));
	}

	@Test
	public void rejectedSessionLogsOut() throws Exception {
		Phone.addContact("张三", "13800000001");
		openSyncLoggedIn();
		// The server's sessions expire after the login, so the upload is refused and the app drops
		// its login.
		AccountServer.expireSessions();
		assertEquals("身份验证失败，请重新登录", runSync(R.id.sync_linearbtn_upload));
		assertEquals("当前账号：未登录", text(mSync, R.id.sync_txt_number));
		assertEquals(0, SyncServer.contacts(mUser).size());
	}

	@Test
	public void reEnteringIntentsOpenTheSyncTab() throws Exception {
		mMain = Phone.launch();
		Activity home = mMain.get();
		Bundle reminder = new Bundle();
		reminder.putInt("syncactivity", 3);
		// Four kinds of intent: a sync action, a tab_message extra, a syncactivity extra in a
		// bundle and a change extra; each must bring the sync tab forward.
		Intent[] intents = { new Intent(home, IContactIMMain.class).setAction("sync_action"),
			new Intent(home, IContactIMMain.class).putExtra("tab_message", 5),
			new Intent(home, IContactIMMain.class).putExtras(reminder),
			new Intent(home, IContactIMMain.class).putExtra("change", "change") };
		for (Intent intent : intents) {
			// Switching to the contacts tab first means each intent has to change the current tab
			// by itself.
			click(home, R.id.tab_contact);
			mMain.newIntent(intent);
			assertTrue(intent.toString(),
					((ActivityGroup) home).getLocalActivityManager().getCurrentActivity() instanceof SyncActivity);
		}
	}

	@Test
	public void uploadAfterAMergeStartsWithoutAsking() throws Exception {
		Phone.addContact("张三", "13800000001");
		openSyncLoggedIn();
		click(mMain.get(), R.id.tab_contact);
		// what the duplicate merge leaves: the flag, and the main screen opened with "change"
		mSync.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).edit().putBoolean("is_uploads", true).commit();
		mMain.newIntent(new Intent(mMain.get(), IContactIMMain.class).putExtra("change", "change"));
		// No confirmation is pressed, so the server gaining the one contact shows the upload
		// started on its own.
		Phone.waitUntil("the upload", () -> SyncServer.contacts(mUser).size() == 1);
		Phone.waitUntil("the result", () -> dialogMessage().equals("网络联系人:\n增加1条;更新0条;删除0条\n"));
		assertFalse(mSync.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).getBoolean("is_uploads", true));
	}
}
