/*
 * Builds contacts in the Robolectric contacts provider through Phone helpers, starts the duplicate
 * scan from the settings hub, and drives the two screens the scan can open: automatic merge for
 * exact duplicates and manual merge for contacts that share a name but differ. book reads the
 * provider back into a map of name to the number sets of each raw contact, so assertions can check
 * the whole state after a merge. scan polls until the hub starts its next screen, because the scan
 * finishes later than the click; each test then builds that screen from the returned intent. After
 * merging, the screens ask whether to upload contacts, and the answer decides whether the main
 * screen is started and the upload flag is set.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.IContactIMMain;
import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;

/**
 * Duplicate contacts (J22): the scan from the settings, the automatic merge of exact duplicates
 * and the manual merge of contacts that share a name.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatContactsTest {

	/** the phone's contacts: name -> numbers of each raw contact */
	private static Map<String, List<TreeSet<String>>> book() {
		// Both maps are keyed by raw contact id in TreeMaps, so the grouping below visits raw
		// contacts in id order.
		Map<Long, String> names = new TreeMap<Long, String>();
		Map<Long, TreeSet<String>> numbers = new TreeMap<Long, TreeSet<String>>();
		// Reads every data row ordered by _ID, taking the raw id, the mime type and DATA1, which
		// holds the name on name rows and the number on phone rows.
		try (Cursor c = Phone.resolver().query(Data.CONTENT_URI,
				new String[] { Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1 }, null, null, Data._ID)) {
			while (c.moveToNext()) {
				long raw = c.getLong(0);
				// Every raw contact gets a set even without phone rows, so the later numbers.get
				// never returns null for a named contact that has no number.
				numbers.putIfAbsent(raw, new TreeSet<String>());
				// Rows of any other mime type, such as email or photo, are skipped.
				if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(1))) {
					names.put(raw, c.getString(2));
				} else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(c.getString(1))) {
					numbers.get(raw).add(c.getString(2));
				}
			}
		}
		Map<String, List<TreeSet<String>>> book = new TreeMap<String, List<TreeSet<String>>>();
		// Only raw contacts with a name row appear; two raw contacts under one name become two
		// sets in one list, so two identical contacts read as a list of size 2 and a merged one as
		// size 1.
		for (Map.Entry<Long, String> e : names.entrySet()) {
			book.computeIfAbsent(e.getValue(), k -> new ArrayList<TreeSet<String>>()).add(numbers.get(e.getKey()));
		}
		return book;
	}

	private static ListView list(Activity screen) {
		return laidOut((ListView) screen.findViewById(R.id.list));
	}

	/** settings' duplicate row: the screen that the scan opens */
	private static Intent scan() throws Exception {
		Activity settings = openSettings();
		click(settings, R.id.setting_repeat_item);
		// A one-element array lets the lambda store the intent it polls for, since a local
		// captured by a lambda must be effectively final.
		Intent[] next = new Intent[1];
		Phone.waitUntil("the scan",
				() -> (next[0] = shadowOf(settings).getNextStartedActivity()) != null);
		// The hub finishes itself once it has handed off to the screen the scan chose.
		assertTrue(settings.isFinishing());
		return next[0];
	}

	@Test
	public void exactDuplicatesGoAtOnceAndNamesakesAreMergedByHand() throws Exception {
		// Two identical contacts make an exact duplicate, two with one name and different numbers
		// make a namesake pair, and the last contact has no duplicate.
		Phone.addContact("张三", "13800138000");
		Phone.addContact("张三", "13800138000");
		Phone.addContact("李四", "13700137000");
		Phone.addContact("李四", "13600136000");
		Phone.addContact("王五", "13500135000");

		Intent found = scan();
		assertEquals(RepeatCapacityContactsActivity.class.getName(), found.getComponent().getClassName());
		Activity auto = Robolectric.buildActivity(RepeatCapacityContactsActivity.class, found).setup().get();
		// The title counts one contact to merge automatically.
		assertEquals("智能合并(1)", text(auto, R.id.setting_repeat_title));
		ListView list = list(auto);
		assertEquals(1, list.getChildCount());
		String row = Phone.textOf(list.getChildAt(0));
		assertTrue(row, row.contains("张三") && row.contains("13800138000"));

		// The automatic merge also ends by starting another screen, which the test polls for the
		// same way scan does.
		click(auto, R.id.repeat_capacity);
		Intent[] next = new Intent[1];
		Phone.waitUntil("the automatic merge",
				() -> (next[0] = shadowOf(auto).getNextStartedActivity()) != null);
		assertTrue(auto.isFinishing());
		// One raw contact is left under the duplicated name.
		assertEquals(1, book().get("张三").size());

		// Namesakes remain, so the automatic screen hands over to the manual one.
		Activity manual = Robolectric.buildActivity(MergerRepeatActivity.class, next[0]).setup().get();
		assertEquals("重复联系人（1组）", text(manual, R.id.setting_repeat_title));
		assertEquals("共1组重复联系人", text(manual, R.id.setting_groups_repeat_contacts));
		list = list(manual);
		row = Phone.textOf(list.getChildAt(0));
		assertTrue(row, row.contains("李四") && row.contains("13700137000") && row.contains("13600136000"));

		// Taps the row's merge button and waits for the success toast, since the merge also
		// finishes later than the click.
		list.getChildAt(0).findViewById(R.id.btn).performClick();
		Phone.waitUntil("the merge", () -> "合并成功".equals(ShadowToast.getTextOfLatestToast()));
		// The merged contact holds the union of both numbers in one raw contact, and the book
		// still has three names.
		assertEquals(List.of(new TreeSet<String>(List.of("13600136000", "13700137000"))), book().get("李四"));
		assertEquals(3, book().size());

		// the contacts changed: upload them?
		assertEquals("发现联系人变动，是否需要上传联系人？", dialogMessage());
		// Confirming starts the main screen with the change extra and sets the upload flag in the
		// settings preferences.
		ok();
		Intent main = shadowOf(manual).getNextStartedActivity();
		assertEquals(IContactIMMain.class.getName(), main.getComponent().getClassName());
		assertEquals("change", main.getStringExtra("change"));
		assertTrue(manual.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE).getBoolean("is_uploads", false));
	}

	/**
	 * Inserts one photo data row for an existing raw contact.
	 */
	private static void addPhoto(long rawContactId, byte[] photo) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		values.put(Photo.PHOTO, photo);
		Phone.resolver().insert(Data.CONTENT_URI, values);
	}

	/**
	 * Counts the data rows that match the selection, with every column projected.
	 */
	private static int count(String selection, String... args) {
		try (Cursor c = Phone.resolver().query(Data.CONTENT_URI, null, selection, args, null)) {
			return c.getCount();
		}
	}

	@Test
	public void ofExactDuplicatesTheOneWithAPhotoStays() throws Exception {
		// Three identical contacts, the middle one given a photo.
		Phone.addContact("张三", "13800138000");
		long withPhoto = Phone.addContact("张三", "13800138000");
		addPhoto(withPhoto, new byte[] { 1, 2, 3 });
		Phone.addContact("张三", "13800138000");

		Activity auto = Robolectric.buildActivity(RepeatCapacityContactsActivity.class, scan()).setup().get();
		// With three copies the title shows 2 where two copies showed 1 above, so it counts the
		// contacts to remove.
		assertEquals("智能合并(2)", text(auto, R.id.setting_repeat_title));
		click(auto, R.id.repeat_capacity);
		Phone.waitUntil("the automatic merge", () -> book().get("张三").size() == 1);
		// The raw contact with the photo still has its name row, so it is the one kept.
		assertEquals(1, count(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", String.valueOf(withPhoto),
				StructuredName.CONTENT_ITEM_TYPE));

		// nothing left to merge by hand: upload? no
		Phone.waitUntil("the question", () -> dialog() != null && "发现联系人变动，是否需要上传联系人？".equals(dialogMessage()));
		// Declining finishes the screen, starts nothing and leaves the upload flag false.
		cancel();
		assertTrue(auto.isFinishing());
		assertNull(shadowOf(auto).getNextStartedActivity());
		assertFalse(auto.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE).getBoolean("is_uploads", false));
	}

	@Test
	public void namesakesAloneGoStraightToTheManualMergeThatJoinsTheirDetails() throws Exception {
		// The first contact has one number plus an email and a photo; the second has both numbers,
		// so the two share a name without being exact duplicates.
		long li = Phone.addContact("李四", "13700137000");
		Phone.addEmail(li, "li@example.com");
		addPhoto(li, new byte[] { 1, 2, 3 });
		Phone.addContact("李四", "13600136000", "13700137000");
		// Another namesake pair, making two groups and no exact duplicates, so the scan goes
		// straight to the manual screen.
		Phone.addContact("王五", "13500135000");
		Phone.addContact("王五", "13400134000");

		Intent found = scan();
		assertEquals(MergerRepeatActivity.class.getName(), found.getComponent().getClassName());
		Activity manual = Robolectric.buildActivity(MergerRepeatActivity.class, found).setup().get();
		assertEquals("共2组重复联系人", text(manual, R.id.setting_groups_repeat_contacts));
		ListView list = list(manual);
		// Row order is not assumed; the row to merge is found by its text.
		int p = Phone.textOf(list.getChildAt(0)).contains("李四") ? 0 : 1;
		list.getChildAt(p).findViewById(R.id.btn).performClick();
		Phone.waitUntil("the merge", () -> text(manual, R.id.setting_groups_repeat_contacts)
				.equals("共1组重复联系人"));
		assertEquals("重复联系人（1组）", text(manual, R.id.setting_repeat_title));
		// The merged contact has both numbers and keeps the first contact's email and photo.
		assertEquals(List.of(new TreeSet<String>(List.of("13600136000", "13700137000"))), book().get("李四"));
		assertEquals(1, count(Data.MIMETYPE + "=? AND " + Email.DATA + "=?", Email.CONTENT_ITEM_TYPE, "li@example.com"));
		try (Cursor c = Phone.resolver().query(Data.CONTENT_URI, new String[] { Photo.PHOTO }, Data.MIMETYPE + "=?",
				new String[] { Photo.CONTENT_ITEM_TYPE }, null)) {
			assertTrue(c.moveToFirst());
			assertArrayEquals(new byte[] { 1, 2, 3 }, c.getBlob(0));
		}
		// The other group is untouched and is the only row left in the list.
		assertEquals(2, book().get("王五").size());
		list = list(manual);
		assertEquals(1, list.getChildCount());
		assertTrue(Phone.textOf(list.getChildAt(0)).contains("王五"));
	}
}
