/*
 * Checks SelectGroupsActivity, SelectContactsActivity and ExpandableSelectionActivity. The group
 * picker enables ok only while a group is checked, and cancel writes nothing. The contact picker
 * offers only non-members and fills the group. The compose recipient picker takes contacts one by
 * one or a whole group, and a later pick leaves out those already on the recipient line.
 */
package com.chinamobile.icontacts.im.contact;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.message.ExpandableSelectionActivity;
import com.chinamobile.icontacts.im.message.view.ExpandableContactsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J6: the contact and group pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	@Test
	public void groupPickerAnswersOnlyWithAGroupChecked() throws Exception {
		Phone.addContact("张三", "13800000001");
		Phone.addGroup("同学");
		ContactListActivity tab = contactsTab();
		click(tab, R.id.btn_menu_selection);
		tap(contacts(tab), "张三");
		click(tab, R.id.btn_action_copy_to_other);
		SelectGroupsActivity picker = openStarted(tab, SelectGroupsActivity.class);
		// The group picker lists only stored groups, without 所有人.
		assertEquals(Arrays.asList("同学"), groupNames(groups(picker)));
		assertFalse(picker.findViewById(R.id.btn_group_ok).isEnabled());
		// Each tap toggles the check, and ok follows it: enabled, then disabled, then checked
		// again before cancel.
		tap(groups(picker), "同学");
		assertTrue(picker.findViewById(R.id.btn_group_ok).isEnabled());
		tap(groups(picker), "同学");
		assertFalse(picker.findViewById(R.id.btn_group_ok).isEnabled());
		tap(groups(picker), "同学");
		click(picker, R.id.btn_group_cancel);
		Phone.settle();
		assertTrue(picker.isFinishing());
		assertEquals(0, Phone.members("同学").size());
	}

	@Test
	public void contactPickerOffersThoseNotInTheGroup() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		long li = Phone.addContact("李四", "13800000002");
		long tom = Phone.addContact("Tom", "13800000004");
		// 张三 is already in the group, so the picker offers only the other two.
		Phone.addGroup("同学", zhang);
		ContactListActivity tab = contactsTab();
		tap(groups(tab), "同学");
		shadowOf(tab).clickMenuItem(ContactListActivity.ADD_MEMBER_MENU_ID);
		SelectContactsActivity picker = openStarted(tab, SelectContactsActivity.class);
		assertEquals(Arrays.asList("李四", "Tom"), names(contacts(picker)));
		assertEquals("已选择0人", text(picker, R.id.selection_count));
		// Options item 23 is select-all; it takes the count from 0 to 2.
		shadowOf(picker).clickMenuItem(23); // 全选
		assertEquals("已选择2人", text(picker, R.id.selection_count));
		click(picker, R.id.selection_ok);
		Phone.settle();
		// Members come back as zhang, li, tom, and the filtered list shows them in index order:
		// 李四, Tom, 张三.
		assertEquals(Arrays.asList(zhang, li, tom), Phone.members("同学"));
		assertEquals(Arrays.asList("李四", "Tom", "张三"), names(contacts(tab)));
	}

	@Test
	public void recipientsPickedFromAllOrByGroup() throws Exception {
		Phone.addContact("张三", "13800000001");
		long li = Phone.addContact("李四", "13800000002");
		long wang = Phone.addContact("王五", "13800000005");
		Phone.addContact("Tom", "13800000004");
		Phone.addGroup("同学", li, wang);
		// Reaches the recipient picker through the messages tab, new message, and the compose
		// screen's add-contact button.
		Activity messages = openTab(Phone.launch().get(), R.id.tab_mms);
		Phone.settle();
		click(messages, R.id.new_msg);
		ComposeMessageActivity compose = openStarted(messages, ComposeMessageActivity.class);
		click(compose, R.id.newmessage_add_contact);
		ExpandableSelectionActivity picker = openStarted(compose, ExpandableSelectionActivity.class);
		assertEquals("已选择0人", text(picker, R.id.selection_count));
		tap(contacts(picker), "Tom");
		assertEquals("已选择1人", text(picker, R.id.selection_count));

		click(picker, R.id.contact_group);
		ExpandableContactsView byGroup = picker.getExpandableContactsView();
		// Builds group 0's row straight from the adapter. Its name and count texts together read
		// "同学(2人)".
		View group = byGroup.getExpandableAdapter().getGroupView(0, false, null, byGroup);
		assertEquals("同学(2人)", ((TextView) group.findViewById(R.id.group_name)).getText().toString()
				+ ((TextView) group.findViewById(R.id.group_count)).getText());
		// Checking the group adds both its members to Tom, for 3, and the picker is switched back
		// to all contacts before ok.
		group.findViewById(R.id.group_check).performClick();
		assertEquals("已选择3人", text(picker, R.id.selection_count));
		click(picker, R.id.contact_all);
		click(picker, R.id.selection_ok);
		Phone.settle();
		String shown = Phone.textOf(compose.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Tom") && shown.contains("李四") && shown.contains("王五") && !shown.contains("张三"));
		// a second pick offers only those not on the recipient line
		click(compose, R.id.newmessage_add_contact);
		picker = openStarted(compose, ExpandableSelectionActivity.class);
		// On a second pick only 张三, who is not on the recipient line, is offered.
		assertEquals(Arrays.asList("张三"), names(contacts(picker)));
	}
}
