package com.chinamobile.icontacts.im.message;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowLooper;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;

/**
 * Drives the message screens as a user does: the launcher, its intro, the messages tab, and the
 * screens they start.
 */
final class Screens {

	/** the launcher screen that hosts the tabs */
	static Activity sMain;

	private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new HashMap<>();

	private Screens() {
	}

	/** Starts the app, leaves the intro and opens the messages tab; returns the tab's screen. */
	static ConversationListActivity openMessagesTab() throws Exception {
		sControllers.clear();
		Activity main = Phone.launch().get();
		sMain = main;
		ShadowActivity shadow = shadowOf(main);
		ShadowActivity.IntentForResult intro = shadow.getNextStartedActivityForResult();
		if (intro != null) {
			shadow.getNextStartedActivity();
			shadow.receiveResult(intro.intent, 1, null);
		}
		main.findViewById(R.id.tab_mms).performClick();
		ShadowLooper.idleMainLooper();
		ConversationListActivity list = (ConversationListActivity) ((ActivityGroup) main).getLocalActivityManager()
				.getActivity("tab2");
		final ListView view = (ListView) list.findViewById(R.id.smsListView);
		waitFor(() -> !view.getAdapter().isEmpty() || list.findViewById(R.id.sms_list_probar_waitting)
				.getVisibility() == View.GONE);
		return list;
	}

	/** Opens the screen that the activity started last, as the phone would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T openStarted(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("not started: " + cls.getSimpleName() + ", but " + intent);
		}
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		sControllers.put(controller.get(), controller);
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Ends a screen opened by openStarted that has finished, as the phone does. */
	static void close(Activity activity) {
		sControllers.remove(activity).pause().stop().destroy();
		ShadowLooper.idleMainLooper();
	}

	/** Presses back on a screen opened by openStarted; a screen that finishes is then destroyed. */
	static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		if (activity.isFinishing()) {
			sControllers.remove(activity).pause().stop().destroy();
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Runs the main looper until the condition holds, for up to 5 s of background work; the main
	 * looper's clock goes on with the time waited, so its delayed work runs as on the phone.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** The list's rows on screen (the header left out), laid out as the screen shows them. */
	static View row(ListView list, int position) {
		layout(list.getRootView());
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** The first view of this class under a view (itself included), or null. */
	static <V extends View> V find(View view, Class<V> cls) {
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				V found = find(group.getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the list row at an adapter position (headers left out). */
	static void clickRow(ListView list, int position) {
		int p = position + list.getHeaderViewsCount();
		list.performItemClick(row(list, position), p, list.getItemIdAtPosition(p));
		ShadowLooper.idleMainLooper();
	}

	static void longClickRow(ListView list, int position) {
		View row = row(list, position);
		int p = position + list.getHeaderViewsCount();
		list.getOnItemLongClickListener().onItemLongClick(list, row, p, list.getItemIdAtPosition(p));
		ShadowLooper.idleMainLooper();
	}

	/** Presses a dialog's button (the dialog hands the press on through the main looper). */
	static void press(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the SMS that the app hands to the phone's SmsManager; forgets it once taken. */
	static ShadowSmsManager.TextMultipartParams sentSms() throws InterruptedException {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
		ShadowSmsManager.TextMultipartParams params = sms.getLastSentMultipartTextMessageParams();
		sms.clearLastSentMultipartTextMessageParams();
		return params;
	}

	/** Answers a sent SMS as the phone's radio would: Activity.RESULT_OK, or an SmsManager error. */
	static void answer(ShadowSmsManager.TextMultipartParams sms, int resultCode) throws Exception {
		// the network answers a moment after the send
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		sms.getSentIntents().get(0).send(RuntimeEnvironment.getApplication(), resultCode, null);
		ShadowLooper.idleMainLooper();
	}

	/** The SMS in the phone's store: "type|address|body" per row, oldest first. */
	static List<String> storedSms() {
		List<String> rows = new ArrayList<String>();
		Cursor c = Phone.resolver().query(Telephony.Sms.CONTENT_URI, new String[] { "type", "address", "body" }, null,
				null, "_id");
		try {
			while (c.moveToNext()) {
				rows.add(c.getInt(0) + "|" + c.getString(1) + "|" + c.getString(2));
			}
		} finally {
			c.close();
		}
		return rows;
	}

	/** Writes the screen into target/NAME.png to be looked at. */
	static void show(Activity activity, String name) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static String text(View v) {
		return Phone.textOf(v);
	}

	static ViewGroup content(Activity a) {
		return (ViewGroup) a.findViewById(android.R.id.content);
	}
}
