package com.chinamobile.icontacts.im.contact;

import static com.chinamobile.icontacts.im.contact.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import android.app.ActivityGroup;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * J2: the contacts tab's list, its search bar and index bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

	@Test
	public void listsContactsInIndexOrderSearchesAndJumps() throws Exception {
		for (String name : new String[] { "张三", "李四", "Tom", "王五", "阿明", "白雪", "陈晨", "丁一", "吴二",
				"徐三", "杨六", "赵七", "110" }) {
			Phone.addContact(name, "13800000000");
		}
		ContactListActivity tab = contactsTab();
		ListView list = contacts(tab);
		assertEquals(Arrays.asList("阿明", "白雪", "陈晨", "丁一", "李四", "Tom", "王五", "吴二", "徐三", "杨六", "张三",
				"赵七", "110"), names(list));
		EditText search = (EditText) tab.findViewById(R.id.contact_search_bar);
		assertEquals("在13位联系人中搜索", search.getHint().toString());

		type(search, "zs");
		assertEquals(Arrays.asList("张三"), names(list));
		type(search, "zhang");
		assertEquals(Arrays.asList("张三"), names(list));
		type(search, "李");
		assertEquals(Arrays.asList("李四"), names(list));
		type(search, "w");
		assertEquals(Arrays.asList("王五", "吴二"), names(list));
		type(search, "qq");
		assertEquals(0, list.getAdapter().getCount());
		type(search, "");
		assertEquals(13, list.getAdapter().getCount());

		View bar = ((ViewGroup) tab.findViewById(R.id.right_bar_layout)).getChildAt(0);
		String[] letters = tab.getResources().getStringArray(R.array.Letters);
		touchIndex(bar, letters, "W");
		assertEquals(position(list, "王五"), list.getFirstVisiblePosition());
		touchIndex(bar, letters, "#");
		assertEquals(12, list.getLastVisiblePosition());
		touchIndex(bar, letters, "A");
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void simContactsJoinTheListWhenTheSettingIsOn() throws Exception {
		Phone.addContact("张三", "13800000001");
		ContentValues sim = new ContentValues();
		sim.put("tag", "王五");
		sim.put("number", "13700000005");
		Phone.resolver().insert(Uri.parse("content://icc/adn"), sim);
		SettingManager.getInstance().setOpenSimContacts(true);
		ContactListActivity tab = contactsTab();
		assertEquals(Arrays.asList("王五", "张三"), names(contacts(tab)));

		tap(contacts(tab), "王五");
		ContactDetailActivity detail = next(tab, ContactDetailActivity.class);
		String shown = Phone.textOf(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("王五") && shown.contains("13700000005"));
		assertEquals(View.GONE, detail.findViewById(R.id.contact_detail_delete).getVisibility());
	}

	/** A search typed while the contacts still load finds nothing yet, and the loaded list then shows. */
	@Test
	public void typingWhileTheListLoads() throws Exception {
		Phone.addContact("张三", "13800000001");
		Phone.addContact("李四", "13800000002");
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ContactListActivity tab = (ContactListActivity) ((ActivityGroup) Phone.launch().get())
				.getLocalActivityManager().getActivity("tab1");
		type((EditText) tab.findViewById(R.id.contact_search_bar), "zs");
		assertEquals(0, contacts(tab).getAdapter().getCount());

		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		for (Runnable task : held) {
			new Thread(task).start();
		}
		waitUntil(() -> contacts(tab).getAdapter().getCount() == 2);
	}

	/** A contact that the phone's editor writes, after the tab's add button, shows in the list. */
	@Test
	public void followsWhatThePhoneWrites() throws Exception {
		Phone.addContact("张三", "13800000001");
		ContactListActivity tab = contactsTab();
		click(tab, R.id.btn_menu_add);
		Intent insert = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(Contacts.CONTENT_URI, insert.getData());
		Phone.addContact("李四", "13800000002");
		waitUntil(() -> names(contacts(tab)).equals(Arrays.asList("李四", "张三")));
	}
}
