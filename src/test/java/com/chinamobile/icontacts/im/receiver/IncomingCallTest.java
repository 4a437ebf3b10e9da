/*
 * Drives the call-screening receiver through Robolectric broadcasts. Each test sets the shadow
 * telephony call state and sends the phone-state broadcast. It then checks three things: the toast
 * with the caller's place, the calls ended through TelecomShadow, and any activity started after
 * hang-up. Setup resets TelecomShadow's record and then launches the app past its intro, so each
 * test counts ended calls from zero. The ring and hangUp helpers are used in pairs, and the
 * black-list offer is read only after the idle broadcast.
 */
package com.chinamobile.icontacts.im.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.Screens;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.AddBlackListDialog;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.util.SettingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import device.TelecomShadow;

/**
 * J17: incoming-call screening as the phone drives it: its phone-state and outgoing-call broadcasts
 * reach the receiver that the app's service registered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TelecomShadow.class)
public class IncomingCallTest {

	private Application mApp;

	@Before
	public void start() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// The ended-call count lives in the shadow rather than in the app, so it is reset before
		// the app starts and each endedCalls assertion counts from zero.
		TelecomShadow.clear();
		// a phone that has been on for an hour
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		// The screening receiver belongs to the app's service, so the app is launched and past its
		// intro before any broadcast is sent.
		Screens.leaveIntro(Phone.launch().get());
	}

	/**
	 * Sets the shadow TelephonyManager's state first, so a receiver that queries getCallState sees
	 * the same state as the broadcast extras. It then idles the main looper so the receiver has
	 * run before the caller asserts.
	 */
	private void phoneState(int state, String extraState, String number) {
		shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(state, number);
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, extraState);
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		mApp.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	private void ring(String number) {
		phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number);
	}

	/**
	 * Idle carries a null number, so the offer checked after hang-up has to come from the number
	 * seen while ringing.
	 */
	private void hangUp() {
		phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
	}

	/**
	 * Each call takes one started intent off the application's queue, so a later call returns null
	 * when nothing more was started.
	 */
	private Intent nextStarted() {
		return shadowOf(mApp).getNextStartedActivity();
	}

	@Test
	public void shortUnknownCallOffersTheBlackListWhichThenEndsItsCalls() throws Exception {
		// An unknown number rings through: its place is toasted and it is not ended, as neither
		// list has entries yet.
		ring("13800000001");
		assertEquals("北京", ShadowToast.getTextOfLatestToast());
		assertEquals(0, TelecomShadow.endedCalls());
		hangUp();

		// No clock advance separates ring and hang-up, so the stranger's call counts as short and
		// AddBlackListDialog is started for it.
		Intent offer = nextStarted();
		assertEquals(AddBlackListDialog.class.getName(), offer.getComponent().getClassName());
		// The dialog is built from the offered intent so that the number and place it shows come
		// from that intent's extras.
		AddBlackListDialog dialog = Robolectric.buildActivity(AddBlackListDialog.class, offer).setup().get();
		assertTrue(Phone.textOf(dialog.getWindow().getDecorView()).contains("13800000001(北京市)"));
		// a contact's short call meanwhile leaves the offer on the stranger
		Phone.addContact("李四", "13900000002");
		ring("13900000002");
		hangUp();
		assertTrue(Phone.textOf(dialog.getWindow().getDecorView()).contains("13800000001(北京市)"));
		// Tapping add closes the dialog and stores the number as black-listed, for which
		// checkBlackByNumber returns 1.
		dialog.findViewById(R.id.add_black_list_add).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(1, BlackWhiteListDBManager.checkBlackByNumber("13800000001"));

		// The +86 form still matches the stored 13800000001 and is ended, and a hang-up after an
		// ended call starts no new offer.
		ring("+8613800000001");
		assertEquals(1, TelecomShadow.endedCalls());
		hangUp();
		assertNull(nextStarted());
	}

	@Test
	public void whiteModeEndsEveryCallButTheWhiteListed() throws Exception {
		Phone.addContact("李四", "13900000002");
		// TB_WHITE_FLAG stores the contact's number as a white-list row, which white mode lets
		// through.
		BlackWhiteListDBManager.insertBlackWhiteList("13900000002", "李四", BlackWhiteListDBManager.TB_WHITE_FLAG);
		SettingManager.getInstance().setOpenWhiteList(true);
		// The +86 form matches the white-list row, and a call let through still gets its place
		// toast.
		ring("+8613900000002");
		assertEquals(0, TelecomShadow.endedCalls());
		assertEquals("乌鲁木齐", ShadowToast.getTextOfLatestToast());
		hangUp();
		// A number with no list entry is ended in white mode, and its hang-up starts no black-list
		// offer.
		ring("13800000001");
		assertEquals(1, TelecomShadow.endedCalls());
		hangUp();
		assertNull(nextStarted());
	}

	@Test
	public void onlyShortCallsOfStrangersOfferTheBlackList() throws Exception {
		// A contact's short call offers nothing to black-list.
		Phone.addContact("张三", "13800000001");
		ring("13800000001");
		hangUp();
		ring("13900000002");
		// Five seconds between ringing and idle make the stranger's call no longer short, so it
		// gets no offer either, and neither number is ended.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		hangUp();
		assertNull(nextStarted());
		assertEquals(0, TelecomShadow.endedCalls());
	}
}
