package com.chinamobile.icontacts.im.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract.AggregationExceptions;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.model.SimpleContact;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the contact tests do as a user would: open the contacts tab from the launcher, tap rows and
 * buttons, answer dialogs; and waits for the screens' background work.
 */
public final class Screens {

	private Screens() {
	}

	/** The launcher's screen, the tab host, of the last contactsTab(). */
	public static Activity main;

	/** Starts the app from its launcher and returns the contacts tab once its lists are loaded. */
	public static ContactListActivity contactsTab() throws Exception {
		main = Phone.launch().get();
		final ContactListActivity tab = (ContactListActivity) ((ActivityGroup) main).getLocalActivityManager()
				.getActivity("tab1");
		waitUntil(() -> tab.findViewById(R.id.contact_loading_bar).getVisibility() == View.GONE
				&& groups(tab).getAdapter().getCount() > 0);
		settle();
		return tab;
	}

	/** As after an earlier start of this version that the user left on the messages tab. */
	public static void leftOnTheMessagesTab() {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		app.getSharedPreferences(com.chinamobile.icontacts.im.config.GlobalConfig.SETTING_NAME, 0).edit()
				.putInt(com.chinamobile.icontacts.im.config.GlobalConfig.LAST_TABLE, 2)
				.putFloat("version", Float.valueOf(app.getString(R.string.iContact_version)))
				.putBoolean("is_first_action", false).commit();
	}

	/** Lets the main looper's clock run on for a second while background threads finish. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	public static ListView contacts(Activity activity) {
		return (ListView) activity.findViewById(R.id.contact_list);
	}

	public static ListView groups(Activity activity) {
		return (ListView) activity.findViewById(R.id.group_list);
	}

	/** The names in a contact list, in its order. */
	public static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((SimpleContact) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** The group names of a group list, in its order. */
	public static List<String> groupNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Group) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	public static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			String n = item instanceof Group ? ((Group) item).getName() : ((SimpleContact) item).getName();
			if (n.equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " is not in the list");
	}

	/** The row view of a list item, laid out as on screen. */
	public static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.requestLayout(); // back to the screen's own layout at the next frame
		return row;
	}

	public static void tap(ListView list, String name) {
		int p = position(list, name);
		list.performItemClick(row(list, p), p, list.getAdapter().getItemId(p));
		ShadowLooper.idleMainLooper();
	}

	public static void longPress(ListView list, String name) {
		int p = position(list, name);
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		l.onItemLongClick(list, row(list, p), p, list.getAdapter().getItemId(p));
		ShadowLooper.idleMainLooper();
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types text into an EditText, a key at a time as the keyboard does. */
	public static void type(EditText edit, String text) {
		edit.setText(text);
		ShadowLooper.idleMainLooper();
	}

	public static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return (AlertDialog) dialog;
	}

	/** Taps a row of the latest list dialog (a context menu or a chooser). */
	public static void choose(int which) {
		AlertDialog dialog = dialog();
		ListView items = dialog.getListView();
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

	/** Writes text into the field of the latest dialog and presses its OK button. */
	public static void answer(String text) {
		AlertDialog dialog = dialog();
		EditText edit = find(dialog.getWindow().getDecorView(), EditText.class);
		edit.setText(text);
		ok();
	}

	public static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Touches the index bar on the row of a letter. */
	public static void touchIndex(View bar, String[] letters, String letter) {
		int row = java.util.Arrays.asList(letters).indexOf(letter);
		int rowHeight = bar.findViewById(R.id.right_index_bar).getLayoutParams().height / letters.length;
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, row * rowHeight + rowHeight / 2, 0);
		bar.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, row * rowHeight + rowHeight / 2, 0);
		bar.dispatchTouchEvent(up);
		ShadowLooper.idleMainLooper();
	}

	/** The screen that an activity started last, opened as the phone opens it. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Writes a group with its members into the phone's contacts, as its own contacts app would. */
	public static long group(String title, long... rawIds) {
		ContentValues values = new ContentValues();
		values.put(android.provider.ContactsContract.Groups.TITLE, title);
		long id = android.content.ContentUris.parseId(
				Phone.resolver().insert(android.provider.ContactsContract.Groups.CONTENT_URI, values));
		for (long rawId : rawIds) {
			ContentValues member = new ContentValues();
			member.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawId);
			member.put(android.provider.ContactsContract.Data.MIMETYPE,
					android.provider.ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
			member.put(android.provider.ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, id);
			Phone.resolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, member);
		}
		return id;
	}

	/** The raw contacts that the phone keeps in a group, by the group's title (sorted). */
	public static List<Long> members(String title) {
		List<Long> ids = new ArrayList<Long>();
		android.database.Cursor c = Phone.resolver().query(android.provider.ContactsContract.Data.CONTENT_URI,
				new String[] { android.provider.ContactsContract.Data.RAW_CONTACT_ID },
				"mimetype = ? AND data1 IN (SELECT _id FROM groups WHERE title = ? AND deleted = 0)",
				new String[] { android.provider.ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, title },
				"raw_contact_id");
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	/** The titles of the groups that the phone keeps. */
	public static List<String> storedGroups() {
		List<String> titles = new ArrayList<String>();
		android.database.Cursor c = Phone.resolver().query(android.provider.ContactsContract.Groups.CONTENT_URI,
				new String[] { "title" }, "deleted = 0", null, "_id");
		while (c.moveToNext()) {
			titles.add(c.getString(0));
		}
		c.close();
		return titles;
	}

	/** Joins two raw contacts into one contact, as the phone's contacts app does. */
	public static void join(long rawId1, long rawId2) {
		ContentValues values = new ContentValues();
		values.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
		values.put(AggregationExceptions.RAW_CONTACT_ID1, rawId1);
		values.put(AggregationExceptions.RAW_CONTACT_ID2, rawId2);
		Phone.resolver().update(AggregationExceptions.CONTENT_URI, values, null, null);
	}
}
