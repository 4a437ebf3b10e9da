/*
 * Checks the contacts tab's list: the order by index letter, search by initials, full pinyin and
 * characters, jumps from the index bar, SIM contacts, and writes made by the phone. Two tests hold
 * back the list load by setting Robolectric's paused AsyncTask executor to a list. They act on the
 * screen while nothing has loaded, then switch to a real thread pool and run the held tasks on new
 * threads. Each then polls until the adapter shows the loaded rows.
 */
package com.chinamobile.icontacts.im.contact;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract.Contacts;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.util.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * J2: the contacts tab's list, its search bar and index bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

	/** Touches the index bar on the row of a letter. */
	private static void touchIndex(View bar, String[] letters, String letter) {
		// Aims at the middle of the letter's row, with the bar's layout height split evenly over
		// the letters. For example, a height of 540 over 27 letters gives rows of 20 px, and
		// letter index 3 is touched at y = 3*20 + 10 = 70. The letter must be in the array, or
		// indexOf gives -1 and the y lands above the bar.
		int row = Arrays.asList(letters).indexOf(letter);
		int rowHeight = bar.findViewById(R.id.right_index_bar).getLayoutParams().height / letters.length;
		// Down and up share the down time t. idleMainLooper then runs the work they posted, so any
		// scroll has happened before the caller checks the list.
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, row * rowHeight + rowHeight / 2, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, row * rowHeight + rowHeight / 2, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listsContactsInIndexOrderSearchesAndJumps() throws Exception {
		// Thirteen contacts, all with one number: Chinese names, one Latin name and one made only
		// of digits.
		for (String name : new String[] { "张三", "李四", "Tom", "王五", "阿明", "白雪", "陈晨", "丁一", "吴二",
				"徐三", "杨六", "赵七", "110" }) {
			Phone.addContact(name, "13800000000");
		}
		ContactListActivity tab = contactsTab();
		ListView list = contacts(tab);
		// Rows run by initial letter: A 阿明, B 白雪, C 陈晨, D 丁一, L 李四, T Tom, W 王五 吴二, X 徐三, Y 杨六, Z
		// 张三 赵七. The digit-only "110" comes last, and the hint counts all 13.
		assertEquals(Arrays.asList("阿明", "白雪", "陈晨", "丁一", "李四", "Tom", "王五", "吴二", "徐三", "杨六", "张三",
				"赵七", "110"), names(list));
		EditText search = (EditText) tab.findViewById(R.id.contact_search_bar);
		assertEquals("在13位联系人中搜索", search.getHint().toString());

		// Each search replaces the last one. Initials "zs" and full pinyin "zhang" both find 张三,
		// one initial "w" finds both W names, "qq" finds nothing, and an empty search brings back
		// all 13.
		type(tab, R.id.contact_search_bar, "zs");
		assertEquals(Arrays.asList("张三"), names(list));
		type(tab, R.id.contact_search_bar, "zhang");
		assertEquals(Arrays.asList("张三"), names(list));
		type(tab, R.id.contact_search_bar, "李");
		assertEquals(Arrays.asList("李四"), names(list));
		type(tab, R.id.contact_search_bar, "w");
		assertEquals(Arrays.asList("王五", "吴二"), names(list));
		type(tab, R.id.contact_search_bar, "qq");
		assertEquals(0, list.getAdapter().getCount());
		type(tab, R.id.contact_search_bar, "");
		assertEquals(13, list.getAdapter().getCount());

		// The bar view is the first child of right_bar_layout, and its letters come from the
		// Letters resource array.
		View bar = ((ViewGroup) tab.findViewById(R.id.right_bar_layout)).getChildAt(0);
		String[] letters = tab.getResources().getStringArray(R.array.Letters);
		// W brings 王五 to the top, '#' scrolls to the end so row 12 ("110") is last visible, and A
		// goes back to row 0.
		touchIndex(bar, letters, "W");
		assertEquals(position(list, "王五"), list.getFirstVisiblePosition());
		touchIndex(bar, letters, "#");
		assertEquals(12, list.getLastVisiblePosition());
		touchIndex(bar, letters, "A");
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void simContactsJoinTheListWhenTheSettingIsOn() throws Exception {
		// The SIM contact is listed only because the setting is turned on before the tab opens; it
		// sorts by its initial ahead of 张三.
		Phone.addContact("张三", "13800000001");
		Phone.addSimContact("王五", "13700000005");
		SettingManager.getInstance().setOpenSimContacts(true);
		ContactListActivity tab = contactsTab();
		assertEquals(Arrays.asList("王五", "张三"), names(contacts(tab)));

		tap(contacts(tab), "王五");
		ContactDetailActivity detail = openStarted(tab, ContactDetailActivity.class);
		String shown = Phone.textOf(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("王五") && shown.contains("13700000005"));
		// The detail screen of a SIM contact shows its name and number but hides delete.
		assertEquals(View.GONE, detail.findViewById(R.id.contact_detail_delete).getVisibility());
	}

	/** A search typed while the contacts still load finds nothing yet, and the loaded list then shows. */
	@Test
	public void typingWhileTheListLoads() throws Exception {
		Phone.addContact("张三", "13800000001");
		Phone.addContact("李四", "13800000002");
		List<Runnable> held = new ArrayList<Runnable>();
		// held::add keeps each task without running it, so the list never loads until the held
		// tasks are run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// The tab is taken straight from the launched ActivityGroup's local activity manager,
		// under the id "tab1".
		ContactListActivity tab = (ContactListActivity) ((ActivityGroup) Phone.launch().get())
				.getLocalActivityManager().getActivity("tab1");
		type(tab, R.id.contact_search_bar, "zs");
		// The search finds nothing yet, but typing must not fail on the unloaded list.
		assertEquals(0, contacts(tab).getAdapter().getCount());

		// Tasks started from now on run on the pool instead of being held; each held task gets its
		// own thread.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		for (Runnable task : held) {
			new Thread(task).start();
		}
		Phone.waitUntil("the loaded list", () -> contacts(tab).getAdapter().getCount() == 2);
	}

	/** A letter of the index bar touched while the contacts still load moves nothing, and the loaded list then shows. */
	@Test
	public void touchingTheIndexWhileTheListLoads() throws Exception {
		Phone.addContact("张三", "13800000001");
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ContactListActivity tab = (ContactListActivity) ((ActivityGroup) Phone.launch().get())
				.getLocalActivityManager().getActivity("tab1");
		// Touches Z before any contact has loaded; there is nothing to scroll to, and the touch
		// must not stop the load that follows.
		touchIndex(((ViewGroup) tab.findViewById(R.id.right_bar_layout)).getChildAt(0),
				tab.getResources().getStringArray(R.array.Letters), "Z");

		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		for (Runnable task : held) {
			new Thread(task).start();
		}
		Phone.waitUntil("the loaded list", () -> contacts(tab).getAdapter().getCount() == 1);
	}

	/** A contact that the phone's editor writes, after the tab's add button, shows in the list. */
	@Test
	public void followsWhatThePhoneWrites() throws Exception {
		Phone.addContact("张三", "13800000001");
		ContactListActivity tab = contactsTab();
		// The add button starts ACTION_INSERT on Contacts.CONTENT_URI for a result. The contact is
		// then written straight to the store, and the list must pick it up with no result coming
		// back, 李四 sorting before 张三.
		click(tab, R.id.btn_menu_add);
		Intent insert = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(Contacts.CONTENT_URI, insert.getData());
		Phone.addContact("李四", "13800000002");
		Phone.waitUntil("the new contact", () -> names(contacts(tab)).equals(Arrays.asList("李四", "张三")));
	}
}
