package com.chinamobile.icontacts.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.config.GlobalConfig;

/**
 * J1: the service that the app starts registers its receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class iContactIMmainServiceTest {

	/** An SMS-DELIVER PDU as the radio hands it over (no SMSC, UCS-2 text). */
	private static byte[] deliverPdu(String from, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x04);
		out.write(from.length());
		out.write(0x81);
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0x00);
		out.write(0x08);
		out.write(new byte[] { 0x21, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		out.write(text.length);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	@Test
	public void receiversOfTheServiceRun() throws Exception {
		Phone.launch();
		Context app = RuntimeEnvironment.getApplication();

		// an incoming SMS, as the radio broadcasts it, is put in the inbox by the app
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { deliverPdu("13800000008", "from the radio") }).putExtra("format", "3gpp");
		app.sendOrderedBroadcast(sms, null);
		ShadowLooper.idleMainLooper();
		try (Cursor c = Phone.resolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[] { "address", "body" },
				null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("13800000008", c.getString(0));
			assertEquals("from the radio", c.getString(1));
		}

		// an outgoing call shows where the number is from
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, "13800000011"), null);
		ShadowLooper.idleMainLooper();
		assertEquals("北京", ShadowToast.getTextOfLatestToast());

		// the upgrade notification's delete clears its flag
		SharedPreferences prefs = app.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
		prefs.edit().putBoolean("ifDeenNoticed", true).commit();
		app.sendBroadcast(new Intent("UpdateNotification"));
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.getBoolean("ifDeenNoticed", true));
	}
}
