/*
 * A Robolectric test of the intro activity: touch events are built and dispatched straight to it
 * to turn its pages, and the test checks when the enter button appears and what its click returns.
 */
package com.chinamobile.icontacts.im;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** J1: the intro of a first start, three pages swiped through to its enter button. */
@RunWith(RobolectricTestRunner.class)
public class IContactLeaderTest {

	private static void swipeLeft(IContactLeader leader) {
		long t = SystemClock.uptimeMillis();
		// The drag goes from x 300 to 50 at a fixed y of 200 within 20 ms, a 250-pixel move left,
		// which turns one page forward.
		leader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		leader.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
		leader.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 200, 0));
	}

	@Test
	public void thirdPageShowsEnterThatReturnsOne() {
		IContactLeader leader = Robolectric.buildActivity(IContactLeader.class).setup().get();
		View enter = leader.findViewById(R.id.in_to);
		swipeLeft(leader);
		// After one swipe the second page shows and enter is still hidden; only the third page
		// shows it.
		assertEquals(View.GONE, enter.getVisibility());
		swipeLeft(leader);
		assertEquals(View.VISIBLE, enter.getVisibility());
		enter.performClick();
		ShadowActivity shadow = shadowOf(leader);
		// The enter button ends the intro with result code 1 and finishes the activity.
		assertEquals(1, shadow.getResultCode());
		assertEquals(true, leader.isFinishing());
	}
}
