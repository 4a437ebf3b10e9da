/*
 * Stands in for the phone's SMS service (the system service "isms" behind SmsManager) on the machines
 * where the app runs under Robolectric, which has none: SmsManager asks it which subscription sends
 * SMS and whether SMS goes over IMS before it splits a text. The sending itself is recorded by
 * Robolectric's SmsManager; the test answers it through the sent PendingIntent as the radio would.
 */
package device;

import java.lang.reflect.Proxy;

import android.os.Binder;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

public final class SmsService {

	private SmsService() {
	}

	/** Registers the service, as the phone has it from the start. */
	public static void install() {
		final Binder binder = new Binder();
		ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getPreferredSmsSubscription":
						// the SIM that the phone sends SMS with
						return SubscriptionManager.getDefaultSmsSubscriptionId();
					case "asBinder":
						return binder;
					case "isImsSmsSupportedForSubscriber":
						// a phone of this app's time sends SMS over the radio, not IMS
						return false;
					default:
						throw new UnsupportedOperationException("isms." + method.getName());
					}
				});
		ShadowServiceManager.addBinderService("isms", ISms.class, service);
	}
}
