/*
 * Reaches the group manager from the settings' group row, changes a group's members through the
 * contact picker, and sets a ringtone for the group's members. One helper opens the group list and
 * lets pending work settle, another turns a picker list into names marked with + when checked, and
 * a third queries raw contacts by custom ringtone to confirm what was written. The second test
 * first stores the messages tab as the last tab, so the manager and the picker have to load the
 * groups and contacts on their own.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.contact.SelectContactsActivity;
import com.chinamobile.icontacts.im.contact.SelectGroupsActivity;
import com.chinamobile.icontacts.im.model.SimpleContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J7: GroupManageActivity, reached from the settings' group row (SelectGroupsActivity in its
 * manage mode).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupManageTest {

	/** The raw contacts whose contact has the ringtone. */
	private static List<Long> ringing(String tone) {
		// Collects raw-contact ids in ascending _id order, so the result can be compared with the
		// ids in the order they were added.
		List<Long> ids = new ArrayList<Long>();
		Cursor c = Phone.resolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				"custom_ringtone = ?", new String[] { tone }, "_id");
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	/** Opens the app, then the messages tab's menu, the settings, and their group row. */
	private static SelectGroupsActivity groupsOfTheSettings() throws Exception {
		SettingActivity settings = openSettings(Phone.launch().get());
		click(settings, R.id.setting_group_item);
		SelectGroupsActivity groups = openStarted(settings, SelectGroupsActivity.class);
		// Settling lets the group list finish loading before a test taps a row.
		Phone.settle();
		return groups;
	}

	/** The names of the rows, each with + when checked. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			// The name comes from the adapter item and the check state from the row's built view,
			// so the + reflects what the screen shows.
			rows.add(((SimpleContact) list.getAdapter().getItem(i)).getName()
					+ (((CheckBox) row.findViewById(R.id.contact_check)).isChecked() ? "+" : ""));
		}
		return rows;
	}

	@Test
	public void changeMembersAndTheirRingtone() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		long li = Phone.addContact("李四", "13800000002");
		Phone.addContact("Tom", "13800000004");
		long zhangWork = Phone.addContact("张三", "13900000001");
		// Joining gives the first 张三 a second raw contact; the group holds only that work raw
		// contact, yet the ringtone later reaches both.
		Phone.joinContacts(zhang, zhangWork);
		Phone.addGroup("同学", li, zhangWork);

		SelectGroupsActivity groups = groupsOfTheSettings();
		tap(groups(groups), "同学");
		GroupManageActivity manage = openStarted(groups, GroupManageActivity.class);
		assertEquals("同学", text(manage, R.id.group_manage_title));
		assertEquals("2位成员", text(manage, R.id.group_manage_member_count));

		click(manage, R.id.group_manage_member_layout);
		SelectContactsActivity picker = openStarted(manage, SelectContactsActivity.class);
		// 张三 appears twice, once for each number, and only one of the two rows is checked, along
		// with 李四.
		assertEquals(Arrays.asList("李四+", "Tom", "张三", "张三+"), rows(contacts(picker)));
		assertEquals("已选择2人", text(picker, R.id.selection_count));
		// Inverting the selection checks Tom and the unchecked 张三, and clears the two members.
		shadowOf(picker).clickMenuItem(25); // 反选
		assertEquals(Arrays.asList("李四", "Tom+", "张三+", "张三"), rows(contacts(picker)));
		// Tapping Tom unchecks him, which leaves one 张三 checked, so the count drops to 1.
		tap(contacts(picker), "Tom");
		assertEquals("已选择1人", text(picker, R.id.selection_count));
		click(picker, R.id.selection_ok);
		Phone.settle();
		// Cycling the manager from pause through to resume makes it refresh the member count after
		// the picker returns.
		controllerOf(manage).pause().stop().restart().start().resume();
		// The group now holds zhang, the 张三 that was unchecked before the inversion, and not the
		// joined work entry.
		assertEquals(Arrays.asList(zhang), Phone.members("同学"));
		assertEquals("1位成员", text(manage, R.id.group_manage_member_count));

		click(manage, R.id.group_manage_ring_layout);
		// The ring row starts the system ringtone picker for a result, and receiveResult hands
		// back a chosen URI as if the user had picked it.
		Intent pick = shadowOf(manage).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		shadowOf(manage).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
		Phone.settle();
		// the member's contact, with its joined raw contact
		assertEquals(Arrays.asList(zhang, zhangWork), ringing("content://media/internal/audio/media/7"));
	}

	/**
	 * Without the contacts tab loaded (the app last closed on the messages tab), the group manager
	 * loads the groups itself, and the member picker loads the contacts and checks the members.
	 */
	@Test
	public void membersShowCheckedAfterAStartOnTheMessagesTab() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		Phone.addContact("李四", "13800000002");
		Phone.addGroup("同学", zhang);
		Phone.addGroup("同事");
		// This must be committed before groupsOfTheSettings launches the app, or the stored tab
		// would not affect this start.
		usedBefore().putInt(GlobalConfig.LAST_TABLE, 2).commit();
		SelectGroupsActivity groups = groupsOfTheSettings();
		assertEquals(Arrays.asList("同学", "同事"), groupNames(groups(groups)));
		// In manage mode the group list hides its OK/cancel bar.
		assertEquals(View.GONE, groups.findViewById(R.id.selection_ok_cancel_layout).getVisibility());
		tap(groups(groups), "同学");
		GroupManageActivity manage = openStarted(groups, GroupManageActivity.class);
		click(manage, R.id.group_manage_member_layout);
		SelectContactsActivity picker = openStarted(manage, SelectContactsActivity.class);
		// Here the picker loads the contacts itself, so the test settles before reading the rows.
		Phone.settle();
		assertEquals(Arrays.asList("李四", "张三+"), rows(contacts(picker)));
		assertEquals("已选择1人", text(picker, R.id.selection_count));
		click(picker, R.id.selection_ok);
		Phone.settle();
		assertEquals(Arrays.asList(zhang), Phone.members("同学"));
	}
}
