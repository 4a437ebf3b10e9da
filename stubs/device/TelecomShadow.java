/*
 * Stands in for the phone's telecom service where an app ends the ringing call
 * (TelecomManager.endCall): Robolectric's own TelecomManager shadow answers false and keeps
 * nothing. This one ends the call as the phone does and keeps how many calls were ended; the
 * phone's state broadcasts stay with whoever plays the phone (the tests).
 */
package device;

import static android.os.Build.VERSION_CODES.P;

import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(TelecomManager.class)
public class TelecomShadow extends ShadowTelecomManager {

	private static int sEndedCalls;

	@Implementation(minSdk = P)
	@Override
	public boolean endCall() {
		sEndedCalls++;
		return true;
	}

	/** The calls ended since the phone started. */
	public static int endedCalls() {
		return sEndedCalls;
	}

	/** A phone just started: no call ended yet. */
	public static void clear() {
		sEndedCalls = 0;
	}
}
