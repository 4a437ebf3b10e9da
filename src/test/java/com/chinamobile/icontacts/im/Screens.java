package com.chinamobile.icontacts.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.contact.ContactListActivity;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.message.ConversationListActivity;
import com.chinamobile.icontacts.im.message.MessageListActivity;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.setting.SettingActivity;
import com.chinamobile.icontacts.im.setting.SettingNewLoginActivity;

/**
 * What the tests do on the app's screens, as a user does: the launcher and its tabs, taps on
 * buttons, list rows and menus, typing, answers to dialogs; the screens that the app starts are
 * opened as the phone opens them. What the phone itself does is Phone's.
 */
public final class Screens {

	private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new HashMap<>();
	private static Object sControllersOf;

	private Screens() {
	}

	/** What drives the life of each screen that openStarted opened under this test's application. */
	private static Map<Activity, ActivityController<? extends Activity>> controllers() {
		if (sControllersOf != RuntimeEnvironment.getApplication()) {
			sControllers.clear();
			sControllersOf = RuntimeEnvironment.getApplication();
		}
		return sControllers;
	}

	/** The app's settings as an earlier start of this version left them (no intro); commit to keep them. */
	public static SharedPreferences.Editor usedBefore() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE).edit()
				.putFloat("version", Float.valueOf(app.getString(R.string.iContact_version)))
				.putBoolean("is_first_action", false);
	}

	/** Follows the intro that a first start shows to its end, as the user does; returns whether it showed. */
	public static boolean leaveIntro(Activity main) {
		ShadowActivity.IntentForResult intro = shadowOf(main).peekNextStartedActivityForResult();
		if (intro == null || !intro.intent.getComponent().getClassName().equals(IContactLeader.class.getName())) {
			return false;
		}
		shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).getNextStartedActivity(); // the same start, in the list of all starts
		IContactLeader leader = Robolectric.buildActivity(IContactLeader.class, intro.intent).setup().get();
		leader.onBackPressed();
		returnResult(main, intro.intent, leader);
		return true;
	}

	/** Taps a tab of the launcher's screen and returns the screen that the tab shows. */
	public static Activity openTab(Activity main, int tab) {
		click(main, tab);
		return ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
	}

	/** Starts the app from its launcher and returns the contacts tab once its lists are loaded. */
	public static ContactListActivity contactsTab() throws Exception {
		Activity main = Phone.launch().get();
		ContactListActivity tab = (ContactListActivity) ((ActivityGroup) main).getLocalActivityManager()
				.getActivity("tab1");
		Phone.waitUntil("the contacts", () -> tab.findViewById(R.id.contact_loading_bar).getVisibility() == View.GONE
				&& groups(tab).getAdapter().getCount() > 0);
		Phone.settle();
		return tab;
	}

	/** Starts the app, leaves the intro and returns the messages tab once its list is loaded. */
	public static ConversationListActivity messagesTab() throws Exception {
		Activity main = Phone.launch().get();
		leaveIntro(main);
		ConversationListActivity tab = (ConversationListActivity) openTab(main, R.id.tab_mms);
		ListView list = (ListView) tab.findViewById(R.id.smsListView);
		Phone.waitUntil("the conversations", () -> !list.getAdapter().isEmpty()
				|| tab.findViewById(R.id.sms_list_probar_waitting).getVisibility() == View.GONE);
		// the messages observer passes on the messages written before the tab opened 500 ms later, and the tab loads again
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		Phone.waitUntil("the conversations again",
				() -> tab.findViewById(R.id.sms_list_probar_waitting).getVisibility() == View.GONE);
		return tab;
	}

	/** The messages tab's new-message button: the compose screen. */
	public static ComposeMessageActivity newMessage() throws Exception {
		ConversationListActivity list = messagesTab();
		click(list, R.id.new_msg);
		return openStarted(list, ComposeMessageActivity.class);
	}

	/** Types a number into the compose screen's recipient box and adds it. */
	public static void addRecipient(Activity compose, String number) {
		type(compose, R.id.newmessage_txt_number, number);
		click(compose, R.id.sms_commit_number);
	}

	/** Taps a conversation of the messages tab and returns its thread once it shows. */
	public static MessageListActivity openThread(ConversationListActivity tab, int position) throws Exception {
		ListView list = (ListView) tab.findViewById(R.id.smsListView);
		Phone.waitUntil("the conversation", () -> list.getAdapter().getCount() > position + list.getHeaderViewsCount());
		clickRow(list, position);
		MessageListActivity thread = openStarted(tab, MessageListActivity.class);
		Phone.waitUntil("the thread", () -> messages(thread).getAdapter() != null);
		return thread;
	}

	/** The list of a thread's messages. */
	public static ListView messages(Activity thread) {
		return (ListView) thread.findViewById(R.id.message_List);
	}

	/** The list of a thread's messages, once it shows this many. */
	public static ListView messages(Activity thread, int count) throws Exception {
		ListView messages = messages(thread);
		Phone.waitUntil(count + " messages", () -> messages.getAdapter() != null && messages.getAdapter().getCount() == count);
		return messages;
	}

	/** The thread that the compose screen goes on to after a send to one recipient or group. */
	public static MessageListActivity threadAfterTheSend(ComposeMessageActivity compose) throws Exception {
		Phone.waitUntil("the send", compose::isFinishing);
		MessageListActivity thread = openStarted(compose, MessageListActivity.class);
		close(compose);
		return thread;
	}

	/** The messages tab's menu, its settings row: the settings screen. */
	public static SettingActivity openSettings(Activity main) {
		Activity messages = openTab(main, R.id.tab_mms);
		shadowOf(messages).clickMenuItem(5);
		return openStarted(messages, SettingActivity.class);
	}

	/** The app started as after an earlier start, then its settings. */
	public static SettingActivity openSettings() throws Exception {
		usedBefore().commit();
		return openSettings(Phone.launch().get());
	}

	/** The sync tab's account label: the login screen. */
	public static SettingNewLoginActivity openLogin(Activity sync) {
		click(sync, R.id.sync_txt_number);
		return openStarted(sync, SettingNewLoginActivity.class);
	}

	/** Logs in with the password on the login screen, and waits for the screen to close. */
	public static void logIn(SettingNewLoginActivity login, String number, String password) throws InterruptedException {
		click(login, R.id.new_login_btn_mobile);
		type(login, R.id.new_login_phone_edit, number);
		type(login, R.id.new_login_password_edit, password);
		click(login, R.id.new_login_btn);
		Phone.waitUntil("the login", login::isFinishing);
	}

	/** Opens the screen that the activity started last, as the phone would. */
	public static <T extends Activity> T openStarted(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started, " + cls.getSimpleName() + " expected", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers().put(controller.get(), controller);
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Opens the screen of the app that the phone picks for another app's intent. */
	@SuppressWarnings("unchecked")
	public static Activity openFromAnotherApp(Intent intent) throws ClassNotFoundException {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Class<Activity> cls = (Class<Activity>) Class.forName(info.activityInfo.name);
		Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** What drives the life of a screen opened by openStarted (pause, resume...). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controllerOf(T screen) {
		return (ActivityController<T>) controllers().get(screen);
	}

	/** Hands a finished screen's result to the screen that started it for one. */
	public static void returnResult(Activity from, Intent started, Activity screen) {
		shadowOf(from).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Ends a screen opened by openStarted that has finished, as the phone does. */
	public static void close(Activity screen) {
		controllers().remove(screen).pause().stop().destroy();
		ShadowLooper.idleMainLooper();
	}

	/** Presses back; a screen opened by openStarted that finishes is then ended. */
	public static void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		if (screen.isFinishing() && controllers().containsKey(screen)) {
			close(screen);
		}
	}

	public static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		assertNotNull(view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types into a field that is on the screen. */
	public static void type(Activity screen, int field, String text) {
		EditText edit = (EditText) screen.findViewById(field);
		assertTrue(edit.isShown());
		edit.setText(text);
		ShadowLooper.idleMainLooper();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The options menu that the menu key shows on a screen. */
	public static RoboMenu optionsMenu(Activity screen) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Lays a screen's views out as on a phone's screen of 480 by 800. */
	public static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** The list laid out 480 wide and tall enough to show all its rows. */
	public static ListView laidOut(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/** The row of an item (headers left out), laid out as on screen. */
	public static View row(ListView list, int position) {
		laidOut(list);
		View row = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		list.requestLayout(); // back to the screen's own layout at the next frame
		return row;
	}

	/** The text of each row (headers and footers left out), one line a row. */
	public static List<String> rows(ListView list) {
		laidOut(list);
		List<String> rows = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getChildCount() - list.getFooterViewsCount(); i++) {
			rows.add(Phone.textOf(list.getChildAt(i)).trim().replace('\n', ' '));
		}
		return rows;
	}

	/** Taps the row of an item (headers left out). */
	public static void clickRow(ListView list, int position) {
		int p = position + list.getHeaderViewsCount();
		list.performItemClick(row(list, position), p, list.getItemIdAtPosition(p));
		ShadowLooper.idleMainLooper();
	}

	public static void longClickRow(ListView list, int position) {
		View row = row(list, position);
		int p = position + list.getHeaderViewsCount();
		list.getOnItemLongClickListener().onItemLongClick(list, row, p, list.getItemIdAtPosition(p));
		ShadowLooper.idleMainLooper();
	}

	public static ListView contacts(Activity screen) {
		return (ListView) screen.findViewById(R.id.contact_list);
	}

	public static ListView groups(Activity screen) {
		return (ListView) screen.findViewById(R.id.group_list);
	}

	/** The names in a contact list, in its order. */
	public static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((SimpleContact) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** The names in a group list, in its order. */
	public static List<String> groupNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Group) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Where a contact or a group of this name is in a list. */
	public static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (name.equals(item instanceof Group ? ((Group) item).getName() : ((SimpleContact) item).getName())) {
				return i;
			}
		}
		throw new AssertionError(name + " is not in the list");
	}

	/** Taps the contact or the group of this name. */
	public static void tap(ListView list, String name) {
		clickRow(list, position(list, name));
	}

	public static void longPress(ListView list, String name) {
		longClickRow(list, position(list, name));
	}

	/** The dialog shown last, or null. */
	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the dialog shown last. */
	public static String dialogMessage() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** Presses a dialog's button (the dialog hands the press on through the main looper). */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static void ok() {
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	public static void cancel() {
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
	}

	/** Taps a row of the latest list dialog (a menu or a chooser). */
	public static void choose(int which) {
		ListView items = dialog().getListView();
		items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
		ShadowLooper.idleMainLooper();
	}

	/** The texts of the latest list dialog's rows. */
	public static List<String> items() {
		ListView items = dialog().getListView();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			texts.add(String.valueOf(items.getAdapter().getItem(i)));
		}
		return texts;
	}

	/** Writes text into the field of the latest dialog and presses its OK. */
	public static void answer(String text) {
		field(dialog().getWindow().getDecorView()).setText(text);
		ok();
	}

	/** The first text field under a view (itself included), or null. */
	public static EditText field(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = field(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
