/*
 * Reaches the keyword screen through the intercept page opened by
 * MsgInterceptListManagerActivityTest and its keyword row, then adds, edits, deletes and clears
 * keywords through dialogs and the options menu. Results are read back from the list rows, the
 * count label, the empty view's visibility and KeyWordListDBManager counts. keywords reads the
 * visible row texts in order, and rowOf finds a row by that text, so both read the list afresh on
 * each call. The second test covers rejected input, the timing of a long press and a cancelled
 * clear.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;

/**
 * Keyword interception (J20): the keywords that hold incoming SMS back, added, edited, deleted
 * and cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingKeyWordInterceptActivityTest {

	private static ListView list(Activity screen) {
		return laidOut((ListView) screen.findViewById(R.id.keywordListView));
	}

	/**
	 * Collects each child row's name text in list order.
	 */
	private static List<String> keywords(Activity screen) {
		ListView list = list(screen);
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			words.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText().toString());
		}
		return words;
	}

	/**
	 * A keyword that is not shown gives index -1, getChildAt returns null and the lookup throws,
	 * so callers pass only keywords on screen.
	 */
	private static View rowOf(Activity screen, String keyword) {
		return list(screen).getChildAt(keywords(screen).indexOf(keyword)).findViewById(R.id.black_list_layout);
	}

	private static String count(Activity screen) {
		return text(screen, R.id.keyword_count);
	}

	/** Settings, the black-list row, the intercept button, its keyword row. */
	private static Activity openKeywords() throws Exception {
		Activity page = MsgInterceptListManagerActivityTest.openInterceptPage();
		click(page, R.id.msg_intercept_layout);
		return openStarted(page, SettingKeyWordInterceptActivity.class);
	}

	@Test
	public void keywordsAreAddedEditedDeletedAndClearedAndHoldSmsBack() throws Exception {
		Activity screen = openKeywords();
		assertEquals("共0个关键词", count(screen));
		assertTrue(screen.findViewById(R.id.keyword_view_layout).isShown());

		click(screen, R.id.add_keyword_btn);
		// Surrounding spaces are trimmed: the toast and the list show the keyword without them.
		answer(" 贷款 ");
		assertEquals("贷款 添加成功", ShadowToast.getTextOfLatestToast());
		// The button on the empty view opens the same add dialog.
		click(screen, R.id.btn_keyword);
		answer("发票");
		click(screen, R.id.add_keyword_btn);
		answer("彩票");
		// Added in the order 贷款, 发票, 彩票, the rows are expected in the reverse order.
		assertEquals(List.of("彩票", "发票", "贷款"), keywords(screen));
		assertEquals("共3个关键词", count(screen));
		// Once keywords exist, the empty view is hidden.
		assertFalse(screen.findViewById(R.id.keyword_view_layout).isShown());

		// a keyword's SMS is held back
		Phone.receiveSms("13700137000", "低息贷款,速来");
		// An incoming SMS containing a keyword is counted as intercepted.
		assertEquals(1, KeyWordListDBManager.getInterceptSmsCount());

		// a tap edits
		rowOf(screen, "发票").performClick();
		// The edit dialog opens prefilled with the tapped keyword.
		assertEquals("发票", field(dialog().getWindow().getDecorView()).getText().toString());
		answer("代开发票");
		assertEquals("代开发票 更新成功", ShadowToast.getTextOfLatestToast());
		// The edited keyword keeps its place in the list.
		assertEquals(List.of("彩票", "代开发票", "贷款"), keywords(screen));

		// a long press offers edit and delete
		rowOf(screen, "彩票").performLongClick();
		assertEquals("编辑", items().get(0));
		// The second menu item deletes.
		choose(1);
		assertEquals(List.of("代开发票", "贷款"), keywords(screen));
		assertEquals("共2个关键词", count(screen));

		// the row's delete button
		list(screen).getChildAt(1).findViewById(R.id.btn_delete).performClick();
		// Runs the main looper so the work posted by the delete button has finished before the
		// list is read.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("代开发票"), keywords(screen));
		assertEquals(1, KeyWordListDBManager.getKeyWordCount(KeyWordListDBManager.KEYWORD_TYPE));

		// Clear asks first; ok confirms, after which the list, label and database are all empty
		// and the empty view shows again.
		shadowOf(screen).clickMenuItem(SettingKeyWordInterceptActivity.CLEAR);
		ok();
		assertEquals(0, keywords(screen).size());
		assertEquals("共0个关键词", count(screen));
		assertTrue(screen.findViewById(R.id.keyword_view_layout).isShown());
		assertEquals(0, KeyWordListDBManager.getKeyWordCount(KeyWordListDBManager.KEYWORD_TYPE));
	}

	@Test
	public void refusesEmptyAndKnownKeywordsAndClearsOnlyWhenConfirmed() throws Exception {
		Activity screen = openKeywords();
		click(screen, R.id.keyword_view_layout);
		// Input made only of spaces is empty after trimming and is refused.
		answer("   ");
		assertEquals("关键字不能为空!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, keywords(screen).size());

		click(screen, R.id.add_keyword_btn);
		answer("贷款");
		click(screen, R.id.add_keyword_btn);
		answer("中奖");
		click(screen, R.id.add_keyword_btn);
		answer("贷款");
		assertEquals("贷款 已存在", ShadowToast.getTextOfLatestToast());
		// Renaming a keyword to one that exists is refused in the same way as adding it.
		rowOf(screen, "中奖").performClick();
		answer("贷款");
		assertEquals("贷款 已存在", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("中奖", "贷款"), keywords(screen));

		// a finger held on a row brings the menu alone, also when it is lifted
		View row = rowOf(screen, "贷款");
		// Presses a row, then runs the looper 200 ms past the long-press timeout so the long press
		// fires and opens the menu.
		long down = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
		AlertDialog menu = dialog();
		assertEquals("编辑", items().get(0));
		// Lifting the finger after that must not also count as a tap: the latest dialog is still
		// the menu, not an edit dialog.
		row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(menu, dialog());
		menu.dismiss();

		shadowOf(screen).clickMenuItem(SettingKeyWordInterceptActivity.CLEAR);
		// Cancelling the clear leaves both keywords stored.
		cancel();
		assertEquals(2, KeyWordListDBManager.getKeyWordCount(KeyWordListDBManager.KEYWORD_TYPE));
	}
}
