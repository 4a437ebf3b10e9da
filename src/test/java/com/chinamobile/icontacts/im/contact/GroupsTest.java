/*
 * Checks the group panel of the contacts tab: creating, renaming and deleting groups, adding
 * members through the contact picker, and filtering the list by group. It also checks group SMS,
 * whitelisting a group, copying and moving selected rows, the empty-group prompt, and groups
 * deleted by another app. The panel shows 所有人 first and then the stored groups; group menu items
 * are picked by index, named in the comments beside them.
 */
package com.chinamobile.icontacts.im.contact;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.provider.ContactsContract.Groups;
import android.widget.EditText;
import android.widget.ListView;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.model.BlackWhite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J3: the group panel of the contacts tab.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	@Test
	public void createGroupAddMembersFilterMessageAndWhiteListThem() throws Exception {
		Phone.addContact("张三", "13800000001");
		Phone.addContact("李四", "13800000002");
		Phone.addContact("Tom", "13800000004");
		ContactListActivity tab = contactsTab();
		// add_group opens a name prompt, and answer fills and confirms it.
		click(tab, R.id.add_group);
		answer("同学");
		Phone.settle();
		ListView groups = groups(tab);
		assertEquals(Arrays.asList("所有人", "同学"), groupNames(groups));

		longPress(groups, "同学");
		choose(0); // 添加成员
		// The picker opens from the tab; the two tapped rows become the group's members on
		// selection_ok.
		SelectContactsActivity picker = openStarted(tab, SelectContactsActivity.class);
		tap(contacts(picker), "李四");
		tap(contacts(picker), "张三");
		click(picker, R.id.selection_ok);
		Phone.settle();
		// After adding, the list shows only the group, and the search hint counts its 2 members.
		// Tapping 所有人 shows all three again.
		assertEquals(Arrays.asList("李四", "张三"), names(contacts(tab)));
		assertEquals("在2位联系人中搜索", ((EditText) tab.findViewById(R.id.contact_search_bar)).getHint().toString());
		tap(groups, "所有人");
		assertEquals(Arrays.asList("李四", "Tom", "张三"), names(contacts(tab)));

		longPress(groups, "同学");
		choose(3); // 群发短信
		Activity compose = openStarted(tab, ComposeMessageActivity.class);
		Phone.settle();
		String recipients = Phone.textOf(compose.getWindow().getDecorView());
		// The compose screen's text must name both members of the group.
		assertTrue(recipients, recipients.contains("张三") && recipients.contains("李四"));

		longPress(groups, "同学");
		choose(5); // 加入白名单
		Phone.settle();
		assertEquals("群组同学的成员已加入白名单", ShadowToast.getTextOfLatestToast());
		List<String> white = new ArrayList<String>();
		for (BlackWhite entry : BlackWhiteListDBManager.queryBlackWhiteList(BlackWhiteListDBManager.TB_WHITE_FLAG)) {
			white.add(entry.getName() + " " + entry.getPhone());
		}
		// The whitelist holds exactly the two members, each as its name and number.
		assertEquals(2, white.size());
		assertTrue(white.toString(), white.contains("张三 13800000001") && white.contains("李四 13800000002"));
	}

	@Test
	public void namesMustBeNewAndDeleteAsksFirst() throws Exception {
		Phone.addGroup("同学");
		Phone.addGroup("同事");
		ContactListActivity tab = contactsTab();
		ListView groups = groups(tab);

		// An empty name creates nothing. A duplicate name gives a toast and a fresh prompt, and
		// the store is unchanged.
		click(tab, R.id.add_group);
		answer("");
		click(tab, R.id.add_group);
		AlertDialog first = dialog();
		answer("同学");
		assertEquals("群组名称已存在", ShadowToast.getTextOfLatestToast());
		assertNotSame(first, dialog()); // asked again
		assertEquals(Arrays.asList("同学", "同事"), Phone.storedGroups());

		longPress(groups, "同学");
		choose(2); // 重命名群组
		// Renaming to a name already in use stores nothing and leaves the prompt open, so the next
		// answer goes to the same prompt. 老同学 then replaces 同学 in the same place in the panel.
		answer("同事");
		Phone.settle();
		assertEquals(Arrays.asList("同学", "同事"), Phone.storedGroups());
		answer("老同学");
		Phone.settle();
		assertEquals(Arrays.asList("所有人", "老同学", "同事"), groupNames(groups));
		assertEquals(Arrays.asList("老同学", "同事"), Phone.storedGroups());

		longPress(groups, "同事");
		choose(1); // 删除群组
		// Cancel on the confirmation keeps the group; the same steps with ok remove it from both
		// the panel and the store.
		cancel();
		Phone.settle();
		assertEquals(Arrays.asList("老同学", "同事"), Phone.storedGroups());
		longPress(groups, "同事");
		choose(1);
		ok();
		Phone.settle();
		assertEquals(Arrays.asList("所有人", "老同学"), groupNames(groups));
		assertEquals(Arrays.asList("老同学"), Phone.storedGroups());
	}

	/**
	 * The list shows each raw contact as a row; a group keeps the rows picked, also when a
	 * person's raw contacts are joined into one contact (whose id is then not the row's own).
	 */
	@Test
	public void copyAndMoveOutTakeTheRowsPicked() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		long li = Phone.addContact("李四", "13800000002");
		long zhangWork = Phone.addContact("张三", "13900000001");
		Phone.joinContacts(zhang, zhangWork);
		// Only zhangWork, the second 张三 raw contact, is put in 同学, even though it is joined to
		// zhang.
		Phone.addGroup("同学", li, zhangWork);
		Phone.addGroup("同事");
		ContactListActivity tab = contactsTab();
		ListView groups = groups(tab);
		tap(groups, "同学");
		assertEquals(Arrays.asList("李四", "张三"), names(contacts(tab)));

		// Selection mode, then the 张三 row, then copy-to-other opens the group picker. 同事 must then
		// hold zhangWork, the row's own raw contact id, not the joined contact's.
		click(tab, R.id.btn_menu_selection);
		tap(contacts(tab), "张三");
		click(tab, R.id.btn_action_copy_to_other);
		SelectGroupsActivity picker = openStarted(tab, SelectGroupsActivity.class);
		tap(groups(picker), "同事");
		click(picker, R.id.btn_group_ok);
		Phone.settle();
		assertEquals(Arrays.asList(zhangWork), Phone.members("同事"));
		tap(groups, "同事");
		assertEquals(Arrays.asList("张三"), names(contacts(tab)));

		tap(groups, "同学");
		click(tab, R.id.btn_menu_selection);
		tap(contacts(tab), "张三");
		// Move out takes the row out of the group shown (同学) only; the copy in 同事 stays.
		click(tab, R.id.btn_action_move_out);
		Phone.settle();
		assertEquals(Arrays.asList(li), Phone.members("同学"));
		assertEquals(Arrays.asList("李四"), names(contacts(tab)));
		assertEquals(Arrays.asList(zhangWork), Phone.members("同事"));
	}

	/** The add-member prompt is a group's; with no contacts at all, a cleared search does not show it. */
	@Test
	public void anEmptyGroupOffersToAddMembers() throws Exception {
		Phone.addGroup("同学");
		ContactListActivity tab = contactsTab();
		// With no contacts at all, typing and then clearing the search must not show the
		// add-member prompt in the 所有人 view. It shows once the empty group is tapped, and opens
		// the contact picker.
		type(tab, R.id.contact_search_bar, "a");
		type(tab, R.id.contact_search_bar, "");
		assertFalse(tab.findViewById(R.id.add_group_contact).isShown());
		tap(groups(tab), "同学");
		assertTrue(tab.findViewById(R.id.add_group_contact).isShown());
		click(tab, R.id.add_group_contact);
		openStarted(tab, SelectContactsActivity.class);
	}

	/** A group that the phone's own contacts app deleted is only marked deleted in its store. */
	@Test
	public void groupsDeletedElsewhereAreGone() throws Exception {
		Phone.addGroup("同学");
		long old = Phone.addGroup("旧同事");
		// Deleting without the sync-adapter flag only marks the group deleted; the panel must
		// leave it out.
		Phone.resolver().delete(ContentUris.withAppendedId(Groups.CONTENT_URI, old), null, null);
		ContactListActivity tab = contactsTab();
		assertEquals(Arrays.asList("所有人", "同学"), groupNames(groups(tab)));
	}
}
