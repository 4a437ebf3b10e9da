/*
 * Builds the tab bar from the parallel TAB_VIEWS and TAB_ACTIVITIES arrays, whose shared index is
 * also the tab number. onCreate runs the start-up checks, restores the last shown tab from
 * preferences and then applies the launching intent; onNewIntent applies later intents the same
 * way. showTab is the single path that switches tabs: it hosts each screen through the local
 * activity manager, notifies screens that implement ViewLifeCycle, and saves the choice.
 */
package com.chinamobile.icontacts.im;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.chinamobile.icontacts.im.app.WarnDialog;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.contact.ContactListActivity;
import com.chinamobile.icontacts.im.interfaces.ViewLifeCycle;
import com.chinamobile.icontacts.im.message.ConversationListActivity;
import com.chinamobile.icontacts.im.recent.RecentCallsActivity;
import com.chinamobile.icontacts.im.setting.BlackWhiteListManagerActivity;
import com.chinamobile.icontacts.im.setting.UpgradeNoticeDialog;
import com.chinamobile.icontacts.im.sync2.SyncActivity;
import com.chinamobile.icontacts.im.util.IContactIMMainManager;
import com.chinamobile.icontacts.im.util.iContactStats;

/**
 * The main screen: a tab bar (recent calls, contacts, messages, sync) whose tab hosts its screen as
 * a child activity.
 */
public class IContactIMMain extends ActivityGroup implements View.OnClickListener {

	/**
	 * Index i here pairs with index i of TAB_ACTIVITIES, and that index is the number saved under
	 * LAST_TABLE.
	 */
	private static final int[] TAB_VIEWS = { R.id.tab_recent, R.id.tab_contact, R.id.tab_mms, R.id.tab_sync };

	/** the screen each tab hosts */
	private static final Class<?>[] TAB_ACTIVITIES = { RecentCallsActivity.class, ContactListActivity.class,
			ConversationListActivity.class, SyncActivity.class };

	/**
	 * Matches the position of ConversationListActivity in TAB_ACTIVITIES.
	 */
	private static final int TAB_MESSAGE = 2;

	/**
	 * Matches the position of SyncActivity in TAB_ACTIVITIES.
	 */
	private static final int TAB_SYNC = 3;

	private View[] mTabs = new View[TAB_VIEWS.length];
	private ViewGroup mContent;
	/**
	 * -1 means no tab is shown yet, so the first showTab has nothing to deselect or hide.
	 */
	private int mCurrentTab = -1;
	private SharedPreferences mPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		mPreferences = getSharedPreferences(GlobalConfig.SETTING_NAME, 0);
		mContent = (ViewGroup) findViewById(R.id.tabcontent);
		for (int i = 0; i < TAB_VIEWS.length; i++) {
			mTabs[i] = findViewById(TAB_VIEWS[i]);
			mTabs[i].setOnClickListener(this);
		}
		IContactIMMainManager manager = IContactIMMainManager.getInstance(this);
		manager.initVersion();
		manager.firstOperateAction();
		manager.uninstallOldIContactImIfNeed();
		manager.checkUpgrade();
		showReminders();
		// The remembered tab is shown first, defaulting to 1 (contacts), so that handleIntent
		// below can replace it with the tab a notification asks for.
		showTab(mPreferences.getInt(GlobalConfig.LAST_TABLE, 1));
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Opens what a notification asks for: the message list (tab_message 2), or the intercepted
	 * messages (tab_message 3).
	 */
	private void handleIntent(Intent intent) {
		int tab = intent.getIntExtra("tab_message", -1);
		if ("smslist_action".equals(intent.getAction()) || tab == TAB_MESSAGE) {
			showTab(TAB_MESSAGE);
		}
		// This 3 is a tab_message value for the intercepted messages and has nothing to do with
		// TAB_SYNC despite the same number; the blacklist screen opens on top without changing
		// tab.
		if (tab == 3) {
			startActivity(BlackWhiteListManagerActivity.createIntent(this, 1));
		}
		// 有未看的版本更新通知
		if ("update_notification".equals(intent.getAction()) || mPreferences.getBoolean("ifDeenNoticed", false)) {
			startActivity(UpgradeNoticeDialog.createIntent(this));
		}
		// the sync screen: its notification, its own return (tab_message 5), the sync reminder
		// (syncactivity 3) and the upload after a duplicate merge (change)
		if ("sync_action".equals(intent.getAction()) || tab == 5
				|| intent.getIntExtra("syncactivity", -1) == TAB_SYNC || intent.getStringExtra("change") != null) {
			// Checked after the message tab, so an intent that matches both ends on the sync tab;
			// for example, tab_message 2 together with sync_action shows messages and then sync.
			showTab(TAB_SYNC);
		}
	}

	/**
	 * 使用统计上传、同步提醒，以及联系人变动多日未同步时的提示
	 */
	private void showReminders() {
		iContactStats stats = iContactStats.getInstance(this);
		stats.isStats();
		stats.showSyncNotification();
		if (stats.get_Data_Dirty()) {
			new WarnDialog(this).show(R.string.first_dlg_msg);
		}
	}

	public void onClick(View v) {
		for (int i = 0; i < TAB_VIEWS.length; i++) {
			if (v.getId() == TAB_VIEWS[i]) {
				showTab(i);
			}
		}
	}

	/**
	 * Shows a tab's screen, telling the screen it leaves and the one it shows.
	 */
	private void showTab(int index) {
		// Choosing the tab already shown does nothing, and the preference is not saved again.
		if (index == mCurrentTab) {
			return;
		}
		if (mCurrentTab >= 0) {
			mTabs[mCurrentTab].setSelected(false);
			// Each tab's activity is registered under tab0 to tab3, so this finds the activity
			// that the tab being left started.
			Activity old = getLocalActivityManager().getActivity(tabName(mCurrentTab));
			if (old instanceof ViewLifeCycle) {
				((ViewLifeCycle) old).onViewHide();
			}
		}
		mCurrentTab = index;
		mTabs[index].setSelected(true);
		mContent.removeAllViews();
		// Reusing the id tabName(index) lets the local activity manager hand back the activity
		// from an earlier visit to this tab.
		View view = getLocalActivityManager().startActivity(tabName(index),
				new Intent(this, TAB_ACTIVITIES[index])).getDecorView();
		mContent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// onViewShow is called only after the decor view is attached to mContent.
		Activity current = getLocalActivityManager().getActivity(tabName(index));
		if (current instanceof ViewLifeCycle) {
			((ViewLifeCycle) current).onViewShow();
		}
		// commit writes synchronously, so the chosen tab is stored before this method returns.
		mPreferences.edit().putInt(GlobalConfig.LAST_TABLE, index).commit();
	}

	private static String tabName(int index) {
		return "tab" + index;
	}
}
