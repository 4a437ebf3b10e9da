package com.chinamobile.icontacts.im.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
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

	static EditText field(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = field(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** writes into the keyword dialog that is open and presses its OK */
	static void answer(String keyword) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		field(dialog.getWindow().getDecorView()).setText(keyword);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static ListView list(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.keywordListView);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	static List<String> keywords(Activity screen) {
		ListView list = list(screen);
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			words.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText().toString());
		}
		return words;
	}

	static View row(Activity screen, String keyword) {
		return list(screen).getChildAt(keywords(screen).indexOf(keyword)).findViewById(R.id.black_list_layout);
	}

	static String count(Activity screen) {
		return ((TextView) screen.findViewById(R.id.keyword_count)).getText().toString();
	}

	/** Settings, the black-list row, the intercept button, its keyword row. */
	static Activity openKeywords() throws Exception {
		Activity page = MsgInterceptListManagerActivityTest.openInterceptPage();
		page.findViewById(R.id.msg_intercept_layout).performClick();
		return Robolectric.buildActivity(SettingKeyWordInterceptActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
	}

	@Test
	public void keywordsAreAddedEditedDeletedAndClearedAndHoldSmsBack() throws Exception {
		Activity screen = openKeywords();
		assertEquals("共0个关键词", count(screen));
		assertTrue(screen.findViewById(R.id.keyword_view_layout).isShown());

		screen.findViewById(R.id.add_keyword_btn).performClick();
		answer(" 贷款 ");
		assertEquals("贷款 添加成功", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btn_keyword).performClick();
		answer("发票");
		screen.findViewById(R.id.add_keyword_btn).performClick();
		answer("彩票");
		assertEquals(List.of("彩票", "发票", "贷款"), keywords(screen));
		assertEquals("共3个关键词", count(screen));
		assertFalse(screen.findViewById(R.id.keyword_view_layout).isShown());

		// a keyword's SMS is held back
		Phone.receiveSms("13700137000", "低息贷款,速来");
		assertEquals(1, KeyWordListDBManager.getInterceptSmsCount());

		// a tap edits
		row(screen, "发票").performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发票", field(edit.getWindow().getDecorView()).getText().toString());
		answer("代开发票");
		assertEquals("代开发票 更新成功", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("彩票", "代开发票", "贷款"), keywords(screen));

		// a long press offers edit and delete
		row(screen, "彩票").performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("编辑", menu.getListView().getAdapter().getItem(0));
		ListView items = menu.getListView();
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("代开发票", "贷款"), keywords(screen));
		assertEquals("共2个关键词", count(screen));

		// the row's delete button
		list(screen).getChildAt(1).findViewById(R.id.btn_delete).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("代开发票"), keywords(screen));
		assertEquals(1, KeyWordListDBManager.getKeyWordCount(KeyWordListDBManager.KEYWORD_TYPE));

		shadowOf(screen).clickMenuItem(SettingKeyWordInterceptActivity.CLEAR);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, keywords(screen).size());
		assertEquals("共0个关键词", count(screen));
		assertTrue(screen.findViewById(R.id.keyword_view_layout).isShown());
		assertEquals(0, KeyWordListDBManager.getKeyWordCount(KeyWordListDBManager.KEYWORD_TYPE));
	}

	@Test
	public void refusesEmptyAndKnownKeywordsAndClearsOnlyWhenConfirmed() throws Exception {
		Activity screen = openKeywords();
		screen.findViewById(R.id.keyword_view_layout).performClick();
		answer("   ");
		assertEquals("关键字不能为空!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, keywords(screen).size());

		screen.findViewById(R.id.add_keyword_btn).performClick();
		answer("贷款");
		screen.findViewById(R.id.add_keyword_btn).performClick();
		answer("中奖");
		screen.findViewById(R.id.add_keyword_btn).performClick();
		answer("贷款");
		assertEquals("贷款 已存在", ShadowToast.getTextOfLatestToast());
		row(screen, "中奖").performClick();
		answer("贷款");
		assertEquals("贷款 已存在", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("中奖", "贷款"), keywords(screen));

		// a finger held on a row brings the menu alone, also when it is lifted
		View row = row(screen, "贷款");
		long down = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("编辑", menu.getListView().getAdapter().getItem(0));
		row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(menu, ShadowAlertDialog.getLatestAlertDialog());
		menu.dismiss();

		shadowOf(screen).clickMenuItem(SettingKeyWordInterceptActivity.CLEAR);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, KeyWordListDBManager.getKeyWordCount(KeyWordListDBManager.KEYWORD_TYPE));
	}
}
