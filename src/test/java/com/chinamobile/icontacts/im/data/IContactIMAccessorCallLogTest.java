/*
 * Checks that loadCallLogs1 makes one entry per number, joining forms such as "+86 138 0000 0011"
 * and "13800000011". The newest call gives the entry its number, type and date, the entry counts
 * every call of that number, and entries run newest first.
 */
package com.chinamobile.icontacts.im.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.model.CallerInfoQuery;

/**
 * The call log as the recent-calls list reads it (J15): one entry per number, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class IContactIMAccessorCallLogTest {

	@Test
	public void callsOfOneNumberInAnyFormBecomeOneEntryWithTheirCount() {
		long now = System.currentTimeMillis();
		// Three calls share one number in two forms, at now-3000, now-1000 and now-4000. The
		// newest, at now-1000, is the outgoing "+86" one and leads with count 3; 10086 at now-2000
		// comes next with count 1.
		Phone.addCall("13800000011", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		Phone.addCall("10086", CallLog.Calls.MISSED_TYPE, now - 2000, 0);
		Phone.addCall("+86 138 0000 0011", CallLog.Calls.OUTGOING_TYPE, now - 1000, 20);
		Phone.addCall("13800000011", CallLog.Calls.MISSED_TYPE, now - 4000, 0);

		ArrayList<CallerInfoQuery> calls = IContactIMAccessor.getInstance().loadCallLogs1(Phone.resolver());
		assertEquals(2, calls.size());
		// the newest call of a number stands for it
		assertEquals("+86 138 0000 0011", calls.get(0).getNumber());
		assertEquals(CallLog.Calls.OUTGOING_TYPE, calls.get(0).getCallType());
		assertEquals(now - 1000, calls.get(0).getDate());
		assertEquals(3, calls.get(0).getCount());
		assertEquals("10086", calls.get(1).getNumber());
		assertEquals(1, calls.get(1).getCount());
	}
}
