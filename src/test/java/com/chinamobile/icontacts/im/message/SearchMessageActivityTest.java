/*
 * Robolectric tests of the message search opened from the messages tab's menu: SMS rows are
 * seeded, a word is typed into the keyword box, and the results list and its count line are
 * checked. The search runs again on each change of the word and again when the screen comes back
 * to the front. `openSearch` must run first, since the other helpers use the screen and list it
 * stores.
 */
package com.chinamobile.icontacts.im.message;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;

/** J11: the message search from the messages tab's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchMessageActivityTest {

	private SearchMessageActivity mSearch;
	private ListView mResults;

	/** The messages tab's menu, "search". */
	private void openSearch() throws Exception {
		ConversationListActivity list = messagesTab();
		// Menu item 2 of the messages tab is search.
		shadowOf(list).clickMenuItem(2);
		mSearch = openStarted(list, SearchMessageActivity.class);
		mResults = (ListView) mSearch.findViewById(R.id.sms_search_result);
	}

	private void search(String word) {
		type(mSearch, R.id.sms_keyword, word);
	}

	private String count() {
		TextView count = (TextView) mSearch.findViewById(R.id.sms_show_text);
		// The count line is hidden for an empty word; "" stands for hidden so tests can compare a
		// single string.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	@Test
	public void findsTheSmsHoldingTheWordAndOpensItsThread() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addContact("张三", "13800138000");
		Phone.addSms("13800138000", "明天开会", 1, now - 3000);
		Phone.addSms("13900139000", "开会改到后天", 2, now - 2000);
		Phone.addSms("13900139000", "吃饭了吗", 1, now - 1000);
		// The draft also holds the word but must not be counted, so three matches give two
		// results.
		Phone.addSms("13900139000", "开会的草稿", Telephony.Sms.MESSAGE_TYPE_DRAFT, now);
		openSearch();

		search("开会");
		assertEquals("搜索结果: 2条短信", count());
		assertEquals(2, mResults.getAdapter().getCount());
		// Results run newest first; row 0 is the sent SMS at now - 2000 and still starts with the
		// "from" label and the number.
		String newest = Phone.textOf(row(mResults, 0));
		assertTrue(newest, newest.startsWith("来自:13900139000\n") && newest.endsWith("开会改到后天\n"));
		String older = Phone.textOf(row(mResults, 1));
		// The older match shows the contact's name in place of 13800138000.
		assertTrue(older, older.startsWith("来自:张三\n") && older.endsWith("明天开会\n"));

		// Tapping a result opens that number's thread, which holds its one SMS.
		clickRow(mResults, 1);
		MessageListActivity thread = openStarted(mSearch, MessageListActivity.class);
		messages(thread, 1);
		String shown = Phone.textOf(thread.getWindow().getDecorView());
		assertTrue(shown, shown.contains("张三") && shown.contains("明天开会"));
	}

	@Test
	public void everyWordChangeSearchesAgain() throws Exception {
		Phone.addSms("13800138000", "it's fine", 1, System.currentTimeMillis() - 1000);
		openSearch();

		// A word holding an apostrophe still finds its SMS.
		search("it's");
		assertEquals("搜索结果: 1条短信", count());
		search("没有的词");
		assertEquals("搜索结果: 0条短信", count());
		assertEquals(0, mResults.getAdapter().getCount());
		search("");
		assertEquals("", count());

		// back on the screen, the last word is searched again in what has come since
		search("fine");
		// The word "fine" stays in the box across pause and stop; the SMS added meanwhile must be
		// found when the screen resumes, giving two.
		controllerOf(mSearch).pause().stop();
		Phone.addSms("13900139000", "all fine here", 1, System.currentTimeMillis());
		controllerOf(mSearch).restart().start().resume();
		assertEquals("搜索结果: 2条短信", count());
	}
}
