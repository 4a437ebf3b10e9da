package com.chinamobile.icontacts.im.contact;

import static com.chinamobile.icontacts.im.contact.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.widget.TextView;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.message.ExpandableSelectionActivity;
import com.chinamobile.icontacts.im.message.view.ExpandableContactsView;
import com.chinamobile.icontacts.im.setting.GroupManageActivity;
import com.chinamobile.icontacts.im.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J6: the contact and group pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	private static Activity messagesTab(Activity main) throws Exception {
		click(main, R.id.tab_mms);
		settle();
		return ((ActivityGroup) main).getLocalActivityManager().getActivity("tab2");
	}

	private static String count(Activity picker) {
		return ((TextView) picker.findViewById(R.id.selection_count)).getText().toString();
	}

	/** Settings' group row, when the app last closed on the messages tab and no list is loaded yet. */
	@Test
	public void groupManagerListsTheGroupsAndOpensOne() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		group("同学", zhang);
		group("同事");
		leftOnTheMessagesTab();
		Activity messages = ((ActivityGroup) Phone.launch().get()).getLocalActivityManager().getActivity("tab2");
		shadowOf(messages).clickMenuItem(5);
		SettingActivity settings = next(messages, SettingActivity.class);
		click(settings, R.id.setting_group_item);
		SelectGroupsActivity manager = next(settings, SelectGroupsActivity.class);
		settle();
		assertEquals(Arrays.asList("同学", "同事"), groupNames(groups(manager)));
		assertEquals(View.GONE, manager.findViewById(R.id.selection_ok_cancel_layout).getVisibility());
		tap(groups(manager), "同学");
		GroupManageActivity manage = next(manager, GroupManageActivity.class);
		assertEquals("同学", ((TextView) manage.findViewById(R.id.group_manage_title)).getText().toString());
		assertEquals("1位成员", ((TextView) manage.findViewById(R.id.group_manage_member_count)).getText().toString());
	}

	@Test
	public void groupPickerAnswersOnlyWithAGroupChecked() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		group("同学");
		ContactListActivity tab = contactsTab();
		click(tab, R.id.btn_menu_selection);
		tap(contacts(tab), "张三");
		click(tab, R.id.btn_action_copy_to_other);
		SelectGroupsActivity picker = next(tab, SelectGroupsActivity.class);
		assertEquals(Arrays.asList("同学"), groupNames(groups(picker)));
		assertFalse(picker.findViewById(R.id.btn_group_ok).isEnabled());
		tap(groups(picker), "同学");
		assertTrue(picker.findViewById(R.id.btn_group_ok).isEnabled());
		tap(groups(picker), "同学");
		assertFalse(picker.findViewById(R.id.btn_group_ok).isEnabled());
		tap(groups(picker), "同学");
		click(picker, R.id.btn_group_cancel);
		settle();
		assertTrue(picker.isFinishing());
		assertEquals(0, members("同学").size());
	}

	@Test
	public void contactPickerOffersThoseNotInTheGroup() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		long li = Phone.addContact("李四", "13800000002");
		long tom = Phone.addContact("Tom", "13800000004");
		group("同学", zhang);
		ContactListActivity tab = contactsTab();
		tap(groups(tab), "同学");
		shadowOf(tab).clickMenuItem(ContactListActivity.ADD_MEMBER_MENU_ID);
		SelectContactsActivity picker = next(tab, SelectContactsActivity.class);
		assertEquals(Arrays.asList("李四", "Tom"), names(contacts(picker)));
		assertEquals("已选择0人", count(picker));
		shadowOf(picker).clickMenuItem(23); // 全选
		assertEquals("已选择2人", count(picker));
		click(picker, R.id.selection_ok);
		settle();
		assertEquals(Arrays.asList(zhang, li, tom), members("同学"));
		assertEquals(Arrays.asList("李四", "Tom", "张三"), names(contacts(tab)));
	}

	@Test
	public void recipientsPickedFromAllOrByGroup() throws Exception {
		Phone.addContact("张三", "13800000001");
		long li = Phone.addContact("李四", "13800000002");
		long wang = Phone.addContact("王五", "13800000005");
		Phone.addContact("Tom", "13800000004");
		group("同学", li, wang);
		contactsTab();
		Activity messages = messagesTab(main);
		click(messages, R.id.new_msg);
		ComposeMessageActivity compose = next(messages, ComposeMessageActivity.class);
		click(compose, R.id.newmessage_add_contact);
		ExpandableSelectionActivity picker = next(compose, ExpandableSelectionActivity.class);
		assertEquals("已选择0人", count(picker));
		tap(contacts(picker), "Tom");
		assertEquals("已选择1人", count(picker));

		click(picker, R.id.contact_group);
		ExpandableContactsView byGroup = picker.getExpandableContactsView();
		View group = byGroup.getExpandableAdapter().getGroupView(0, false, null, byGroup);
		assertEquals("同学(2人)", ((TextView) group.findViewById(R.id.group_name)).getText().toString()
				+ ((TextView) group.findViewById(R.id.group_count)).getText());
		group.findViewById(R.id.group_check).performClick();
		assertEquals("已选择3人", count(picker));
		click(picker, R.id.contact_all);
		click(picker, R.id.selection_ok);
		settle();
		String shown = Phone.textOf(compose.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Tom") && shown.contains("李四") && shown.contains("王五") && !shown.contains("张三"));
	}
}
