package com.chinamobile.icontacts.im.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.contact.SelectContactsActivity;
import com.chinamobile.icontacts.im.contact.SelectGroupsActivity;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.model.SimpleContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * J7: GroupManageActivity, reached from the settings' group row.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupManageTest {

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static long group(String title, long... rawIds) {
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		long id = Long.parseLong(Phone.resolver().insert(Groups.CONTENT_URI, values).getLastPathSegment());
		for (long rawId : rawIds) {
			ContentValues member = new ContentValues();
			member.put(Data.RAW_CONTACT_ID, rawId);
			member.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
			member.put(GroupMembership.GROUP_ROW_ID, id);
			Phone.resolver().insert(Data.CONTENT_URI, member);
		}
		return id;
	}

	private static List<Long> members(long groupId) {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = Phone.resolver().query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
				"mimetype = ? AND data1 = ?", new String[] { GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId) },
				"raw_contact_id");
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	/** The raw contacts whose contact has the ringtone. */
	private static List<Long> ringing(String tone) {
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
		Activity main = Phone.launch().get();
		((View) main.findViewById(R.id.tab_mms)).performClick();
		settle();
		Activity messages = ((ActivityGroup) main).getLocalActivityManager().getActivity("tab2");
		shadowOf(messages).clickMenuItem(5);
		SettingActivity settings = next(messages, SettingActivity.class);
		settings.findViewById(R.id.setting_group_item).performClick();
		SelectGroupsActivity groups = next(settings, SelectGroupsActivity.class);
		settle();
		return groups;
	}

	private static ActivityController<GroupManageActivity> open(SelectGroupsActivity groups, String name) {
		ListView list = (ListView) groups.findViewById(R.id.group_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Group) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
			}
		}
		Intent intent = shadowOf(groups).getNextStartedActivity();
		return Robolectric.buildActivity(GroupManageActivity.class, intent).setup();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.contact_list);
	}

	/** The names of the rows, each with + when checked. */
	private static List<String> rows(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((SimpleContact) list.getAdapter().getItem(i)).getName()
					+ (((CheckBox) row.findViewById(R.id.contact_check)).isChecked() ? "+" : ""));
		}
		return rows;
	}

	@Test
	public void changeMembersAndTheirRingtone() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		long li = Phone.addContact("李四", "13800000002");
		long tom = Phone.addContact("Tom", "13800000004");
		long zhangWork = Phone.addContact("张三", "13900000001");
		ContentValues join = new ContentValues();
		join.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
		join.put(AggregationExceptions.RAW_CONTACT_ID1, zhang);
		join.put(AggregationExceptions.RAW_CONTACT_ID2, zhangWork);
		Phone.resolver().update(AggregationExceptions.CONTENT_URI, join, null, null);
		long classmates = group("同学", li, zhangWork);

		ActivityController<GroupManageActivity> controller = open(groupsOfTheSettings(), "同学");
		GroupManageActivity manage = controller.get();
		assertEquals("同学", text(manage, R.id.group_manage_title));
		assertEquals("2位成员", text(manage, R.id.group_manage_member_count));

		manage.findViewById(R.id.group_manage_member_layout).performClick();
		SelectContactsActivity picker = next(manage, SelectContactsActivity.class);
		assertEquals(Arrays.asList("李四+", "Tom", "张三", "张三+"), rows(list(picker)));
		assertEquals("已选择2人", text(picker, R.id.selection_count));
		shadowOf(picker).clickMenuItem(25); // 反选
		assertEquals(Arrays.asList("李四", "Tom+", "张三+", "张三"), rows(list(picker)));
		list(picker).performItemClick(list(picker).getChildAt(1), 1, 0); // Tom off again
		assertEquals("已选择1人", text(picker, R.id.selection_count));
		picker.findViewById(R.id.selection_ok).performClick();
		settle();
		controller.pause().stop().restart().start().resume();
		assertEquals(Arrays.asList(zhang), members(classmates));
		assertEquals("1位成员", text(manage, R.id.group_manage_member_count));

		manage.findViewById(R.id.group_manage_ring_layout).performClick();
		Intent pick = shadowOf(manage).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		shadowOf(manage).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
		settle();
		// the member's contact, with its joined raw contact
		assertEquals(Arrays.asList(zhang, zhangWork), ringing("content://media/internal/audio/media/7"));
	}

	/** Without the contacts loaded yet, the member picker loads them and checks the members. */
	@Test
	public void membersShowCheckedAfterAStartOnTheMessagesTab() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		long li = Phone.addContact("李四", "13800000002");
		long classmates = group("同学", zhang);
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).edit().putInt(GlobalConfig.LAST_TABLE, 2)
				.putFloat("version", Float.valueOf(app.getString(R.string.iContact_version)))
				.putBoolean("is_first_action", false).commit();
		GroupManageActivity manage = open(groupsOfTheSettings(), "同学").get();
		manage.findViewById(R.id.group_manage_member_layout).performClick();
		SelectContactsActivity picker = next(manage, SelectContactsActivity.class);
		settle();
		assertEquals(Arrays.asList("李四", "张三+"), rows(list(picker)));
		assertEquals("已选择1人", text(picker, R.id.selection_count));
		picker.findViewById(R.id.selection_ok).performClick();
		settle();
		assertEquals(Arrays.asList(zhang), members(classmates));
	}
}
