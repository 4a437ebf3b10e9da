/*
 * Stands in for the phone's mobile data connection to the MMS APN, which an app of this time asks
 * for through ConnectivityManager's legacy calls: startUsingNetworkFeature(TYPE_MOBILE, "enableMMS"),
 * requestRouteToHost(TYPE_MOBILE_MMS, address) and stopUsingNetworkFeature. Robolectric has no
 * mobile network and refuses them. As the phone does, the first request starts the connection
 * (answer 1, "request started"); it is then up, and later requests answer 0 ("already active"). A
 * route to a host can be had only while it is up; the stop takes it down. Other
 * features and network types are refused (3, "request failed"), as the phone has no other APN.
 */
package device;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class MmsConnectionShadow extends ShadowConnectivityManager {

	private static final String FEATURE_MMS = "enableMMS";
	private static final int APN_ALREADY_ACTIVE = 0;
	private static final int APN_REQUEST_STARTED = 1;
	private static final int APN_REQUEST_FAILED = 3;

	private static boolean sUp;
	private static int sConnections;

	@Implementation
	protected int startUsingNetworkFeature(int networkType, String feature) {
		if (networkType != ConnectivityManager.TYPE_MOBILE || !FEATURE_MMS.equals(feature)) {
			return APN_REQUEST_FAILED;
		}
		synchronized (MmsConnectionShadow.class) {
			if (sUp) {
				return APN_ALREADY_ACTIVE;
			}
			sUp = true;
			sConnections++;
			return APN_REQUEST_STARTED;
		}
	}

	@Implementation
	protected int stopUsingNetworkFeature(int networkType, String feature) {
		if (networkType != ConnectivityManager.TYPE_MOBILE || !FEATURE_MMS.equals(feature)) {
			return -1;
		}
		synchronized (MmsConnectionShadow.class) {
			if (!sUp) {
				return -1;
			}
			sUp = false;
			return 1;
		}
	}

	@Implementation
	protected boolean requestRouteToHost(int networkType, int hostAddress) {
		synchronized (MmsConnectionShadow.class) {
			return networkType == ConnectivityManager.TYPE_MOBILE_MMS && sUp;
		}
	}

	/** Whether the MMS connection is up. */
	public static synchronized boolean isUp() {
		return sUp;
	}

	/** How many times the MMS connection was brought up since the phone started. */
	public static synchronized int connections() {
		return sConnections;
	}

	/** A phone just started: the MMS connection down, never used. */
	public static synchronized void clear() {
		sUp = false;
		sConnections = 0;
	}
}
