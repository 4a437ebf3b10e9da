package com.chinamobile.icontacts.im;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import device.CallLogProvider;
import device.ContactsProvider;
import device.IccProvider;
import device.MediaProvider;
import device.SmsMmsProvider;
import device.SmsService;
import server.AccountServer;
import server.FeedbackServer;
import server.MmscServer;
import server.SmsPlatformServer;
import server.SsoServer;
import server.StandInServer;
import server.StatsServer;
import server.SyncServer;
import server.UpgradeServer;

/**
 * Does the host's part for the start and the tests: the phone's stand-ins, the stand-in server,
 * the app's service as the phone starts it, and the launcher activity that the manifest names;
 * what the phone's own apps and its network write to it (contacts, groups, SMS, MMS, calls) and
 * what it then holds; its clock while the app works. What a user does on the app's screens is
 * Screens'.
 */
public class Phone {

	/**
	 * The application as the phone runs it (robolectric.properties names it): the phone's
	 * providers are there before IContactIMApp starts.
	 */
	public static class App extends IContactIMApp {
		@Override
		public void onCreate() {
			install();
			super.onCreate();
		}
	}

	/**
	 * Registers the stand-ins for the phone's providers. Robolectric keeps one class loader for
	 * all tests, so the app's static singletons, still bound to the last test's application, are
	 * dropped first, as a new process would have none.
	 */
	public static void install() {
		// the server first: resetting loads the app's classes, and those that build a server URL
		// when they load must see the setting that points it here
		try {
			StandInServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		reset();
		// nor has it the last one's services and their timer threads
		for (Service service : sServices.values()) {
			stopTimers(service);
		}
		sServices.clear();
		// ActivityGroup starts its children through ActivityThread, which with the SDK-sandbox
		// flags on asks a system context that Robolectric lacks: a phone of this app's time has
		// no SDK sandbox, so its flags are off here.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(
				FeatureFlags.class.getClassLoader(), new Class<?>[] { FeatureFlags.class }, (proxy, method, args) -> false));
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(SmsMmsProvider.class, "sms;mms;mms-sms");
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		Robolectric.setupContentProvider(IccProvider.class, "icc");
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		SmsService.install();
		UpgradeServer.install();
		StatsServer.install();
		FeedbackServer.install();
		AccountServer.install();
		SyncServer.install();
		MmscServer.install();
		SsoServer.install();
		SmsPlatformServer.install();
		// a phone has this setting from its first start (read through System as well as Global);
		// Robolectric's has none
		Settings.Global.putInt(resolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		Settings.System.putInt(resolver(), Settings.System.AIRPLANE_MODE_ON, 0);
	}

	/**
	 * Resolves the manifest's MAIN/LAUNCHER activity and starts it, with the service that the
	 * application asked for.
	 */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		startServices();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) launcher, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private static final Map<Class<?>, Service> sServices = new HashMap<Class<?>, Service>();

	private static void stopTimers(Service service) {
		for (Field field : service.getClass().getDeclaredFields()) {
			if (java.util.Timer.class.isAssignableFrom(field.getType())) {
				try {
					field.setAccessible(true);
					java.util.Timer timer = (java.util.Timer) field.get(service);
					if (timer != null) {
						timer.cancel();
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/**
	 * A service of the app that the phone runs, null while none was started.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		return (T) sServices.get(cls);
	}

	/**
	 * Creates and starts the services that the app asked the phone to start.
	 */
	@SuppressWarnings("unchecked")
	public static void startServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<Service> service = (Class<Service>) Class.forName(intent.getComponent().getClassName());
			Service running = sServices.get(service);
			if (running == null) {
				running = Robolectric.buildService(service, intent).create().get();
				sServices.put(service, running);
			}
			running.onStartCommand(intent, 0, 1);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Writes a contact into the phone's contacts, as its own contacts app would; returns the
	 * raw contact id.
	 */
	public static long addContact(String name, String... numbers) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.ACCOUNT_TYPE, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		for (String number : numbers) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
		}
		ContentProviderResult[] results = resolver().applyBatch(ContactsContract.AUTHORITY, ops);
		return ContentUris.parseId(results[0].uri);
	}

	/**
	 * Writes an SMS into the phone's message store (type 1 inbox, 2 sent); returns its uri.
	 */
	public static Uri addSms(String address, String body, int type, long date) {
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.ADDRESS, address);
		values.put(Telephony.Sms.BODY, body);
		values.put(Telephony.Sms.TYPE, type);
		values.put(Telephony.Sms.DATE, date);
		values.put(Telephony.Sms.READ, type == 1 ? 0 : 1);
		values.put(Telephony.Sms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), address));
		return resolver().insert(Telephony.Sms.CONTENT_URI, values);
	}

	/**
	 * Writes a call into the phone's call log (CallLog.Calls types).
	 */
	public static Uri addCall(String number, int type, long date, long duration) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		values.put(CallLog.Calls.NEW, 1);
		return resolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** Writes an e-mail address (a work one) to a raw contact, as the phone's contacts app would. */
	public static void addEmail(long rawId, String address) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawId);
		values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		values.put(Email.ADDRESS, address);
		values.put(Email.TYPE, Email.TYPE_WORK);
		resolver().insert(Data.CONTENT_URI, values);
	}

	/** Writes a group with its members into the phone's contacts, as its contacts app would; returns its id. */
	public static long addGroup(String title, long... rawIds) {
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		long id = ContentUris.parseId(resolver().insert(Groups.CONTENT_URI, values));
		for (long rawId : rawIds) {
			ContentValues member = new ContentValues();
			member.put(Data.RAW_CONTACT_ID, rawId);
			member.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
			member.put(GroupMembership.GROUP_ROW_ID, id);
			resolver().insert(Data.CONTENT_URI, member);
		}
		return id;
	}

	/** Joins two raw contacts into one contact, as the phone's contacts app does. */
	public static void joinContacts(long rawId1, long rawId2) {
		ContentValues values = new ContentValues();
		values.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
		values.put(AggregationExceptions.RAW_CONTACT_ID1, rawId1);
		values.put(AggregationExceptions.RAW_CONTACT_ID2, rawId2);
		resolver().update(AggregationExceptions.CONTENT_URI, values, null, null);
	}

	/** Writes a contact onto the phone's SIM. */
	public static void addSimContact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put("tag", name);
		values.put("number", number);
		resolver().insert(Uri.parse("content://icc/adn"), values);
	}

	/** Writes an SMS sent to several numbers as the phone keeps one: a row for each, in the thread of them all. */
	public static void addGroupSms(String body, long date, String... numbers) {
		long thread = Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(),
				new HashSet<String>(Arrays.asList(numbers)));
		for (String number : numbers) {
			ContentValues values = new ContentValues();
			values.put(Telephony.Sms.ADDRESS, number);
			values.put(Telephony.Sms.BODY, body);
			values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
			values.put(Telephony.Sms.DATE, date);
			values.put(Telephony.Sms.THREAD_ID, thread);
			resolver().insert(Telephony.Sms.CONTENT_URI, values);
		}
	}

	/**
	 * Writes an MMS that the phone received and downloaded, as its MMS app stores one: the message
	 * in the inbox, its sender, then its parts (a JPEG picture when one is given, and the text),
	 * each part's bytes written through the part's uri.
	 */
	public static void addMms(String from, String subject, byte[] jpeg, String text, long date) throws IOException {
		ContentValues values = new ContentValues();
		values.put("thread_id", Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), from));
		values.put("date", date / 1000);
		values.put("msg_box", Telephony.Mms.MESSAGE_BOX_INBOX);
		values.put("m_type", 132);
		values.put("read", 0);
		// an encoded subject is kept as its bytes read as ISO-8859-1, with their charset
		values.put("sub", new String(subject.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
		values.put("sub_cs", 106);
		values.put("ct_t", "application/vnd.wap.multipart.related");
		values.put("v", 18);
		Uri mms = resolver().insert(Telephony.Mms.Inbox.CONTENT_URI, values);
		ContentValues address = new ContentValues();
		address.put("address", from);
		address.put("type", 137);
		address.put("charset", 106);
		resolver().insert(Uri.withAppendedPath(mms, "addr"), address);
		if (jpeg != null) {
			ContentValues image = new ContentValues();
			image.put("ct", "image/jpeg");
			image.put("cl", "picture.jpg");
			Uri part = resolver().insert(Uri.withAppendedPath(mms, "part"), image);
			try (OutputStream out = resolver().openOutputStream(part)) {
				out.write(jpeg);
			}
		}
		ContentValues words = new ContentValues();
		words.put("ct", "text/plain");
		words.put("chset", 106);
		words.put("cl", "text_0.txt");
		words.put("text", text);
		resolver().insert(Uri.withAppendedPath(mms, "part"), words);
	}

	/** The raw contacts that the phone keeps in a group, by the group's title (sorted). */
	public static List<Long> members(String title) {
		List<Long> ids = new ArrayList<Long>();
		try (Cursor c = resolver().query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
				"mimetype = ? AND data1 IN (SELECT _id FROM groups WHERE title = ? AND deleted = 0)",
				new String[] { GroupMembership.CONTENT_ITEM_TYPE, title }, "raw_contact_id")) {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		}
		return ids;
	}

	/** The titles of the groups that the phone keeps. */
	public static List<String> storedGroups() {
		List<String> titles = new ArrayList<String>();
		try (Cursor c = resolver().query(Groups.CONTENT_URI, new String[] { Groups.TITLE }, "deleted = 0", null, "_id")) {
			while (c.moveToNext()) {
				titles.add(c.getString(0));
			}
		}
		return titles;
	}

	/** The SMS in the phone's store: "type|address|body" per row, oldest first. */
	public static List<String> storedSms() {
		List<String> rows = new ArrayList<String>();
		try (Cursor c = resolver().query(Telephony.Sms.CONTENT_URI, new String[] { "type", "address", "body" }, null,
				null, "_id")) {
			while (c.moveToNext()) {
				rows.add(c.getInt(0) + "|" + c.getString(1) + "|" + c.getString(2));
			}
		}
		return rows;
	}

	/** Waits for the SMS that the app hands to the phone's SmsManager; forgets it once taken. */
	public static ShadowSmsManager.TextMultipartParams sentSms() throws InterruptedException {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitUntil("an SMS sent", () -> sms.getLastSentMultipartTextMessageParams() != null);
		ShadowSmsManager.TextMultipartParams params = sms.getLastSentMultipartTextMessageParams();
		sms.clearLastSentMultipartTextMessageParams();
		return params;
	}

	/** Answers a sent SMS as the phone's radio does, a moment after the send: Activity.RESULT_OK or an SmsManager error. */
	public static void answerSentSms(ShadowSmsManager.TextMultipartParams sms, int resultCode) throws Exception {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		sms.getSentIntents().get(0).send(RuntimeEnvironment.getApplication(), resultCode, null);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Hands an SMS to the phone as its network does: the SMS_RECEIVED broadcast with the message
	 * as GSM SMS-DELIVER PDUs (UCS2 text, 70 characters a PDU).
	 */
	public static void receiveSms(String from, String body) {
		ArrayList<byte[]> pdus = new ArrayList<byte[]>();
		for (int start = 0; start < body.length(); start += 70) {
			pdus.add(deliverPdu(from, body.substring(start, Math.min(body.length(), start + 70))));
		}
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", pdus.toArray(new Object[0]));
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
		ShadowLooper.idleMainLooper();
	}

	private static byte[] deliverPdu(String from, String text) {
		java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
		String digits = from.startsWith("+") ? from.substring(1) : from;
		pdu.write(0x00); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		writeSemiOctets(pdu, digits);
		pdu.write(0x00); // protocol id
		pdu.write(0x08); // UCS2
		java.util.Calendar now = java.util.Calendar.getInstance();
		writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", now.get(java.util.Calendar.YEAR) % 100,
				now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH),
				now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE), now.get(java.util.Calendar.SECOND)));
		byte[] ud = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
		pdu.write(ud.length);
		pdu.write(ud, 0, ud.length);
		return pdu.toByteArray();
	}

	/** digits as swapped semi-octets, an odd count padded with F */
	private static void writeSemiOctets(java.io.ByteArrayOutputStream out, String digits) {
		for (int i = 0; i < digits.length(); i += 2) {
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write((high << 4) | low);
		}
	}

	/**
	 * Runs the main looper until the condition holds, while the app's background threads work and
	 * the phone's clock goes on with the time waited; fails after 10 seconds.
	 */
	public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited in vain for " + what);
			}
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** Lets the phone's clock run on for five seconds while the app's background threads finish. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	public static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * The text of every TextView that is on the screen under a view.
	 */
	public static String textOf(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/**
	 * Clears the static state of the app's and the stand-ins' classes: singletons and other
	 * objects set at run time get back what their class gave them as it loaded (mostly null),
	 * caches become empty.
	 */
	private static void reset() {
		for (String root : new String[] { "target/classes", "target/test-classes" }) {
			resetClasses(new File(root), "");
		}
	}

	private static void resetClasses(File dir, String pkg) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) {
				resetClasses(f, pkg + name + ".");
			} else if (name.endsWith(".class") && (pkg.startsWith("com.chinamobile.") || pkg.startsWith("cn.")
					|| pkg.startsWith("device."))) {
				try {
					resetStatics(Class.forName(pkg + name.substring(0, name.length() - 6)));
				} catch (Throwable e) {
					// a class that does not load holds no state
				}
			}
		}
	}

	/**
	 * The values the static fields had when their classes loaded (the first reset loads them all):
	 * a new process has those, e.g. a pattern or a projection that a class builds as it loads.
	 */
	private static final Map<Field, Object> sLoaded = new HashMap<Field, Object>();

	@SuppressWarnings("rawtypes")
	private static void resetStatics(Class<?> cls) throws IllegalAccessException {
		for (Field field : cls.getDeclaredFields()) {
			int mod = field.getModifiers();
			Class<?> type = field.getType();
			if (!Modifier.isStatic(mod) || type.isPrimitive() || type == String.class
					|| field.getName().equals("EMPTY") || field.getName().startsWith("$")) {
				continue;
			}
			field.setAccessible(true);
			Object value = field.get(null);
			if (!sLoaded.containsKey(field)) {
				sLoaded.put(field, value);
			}
			if (value instanceof Map && isCache(field)) {
				((Map) value).clear();
			} else if (value instanceof Collection && isCache(field)) {
				((Collection) value).clear();
			} else if (!Modifier.isFinal(mod) && value != null && !(value instanceof Map)
					&& !(value instanceof Collection) && !(value instanceof Number) && !(value instanceof Boolean)) {
				field.set(null, sLoaded.get(field));
			}
		}
	}

	/** Maps and sets that the code fills at run time (those filled when a class loads stay). */
	private static boolean isCache(Field field) {
		String name = field.getName();
		return name.contains("Cache") || name.contains("Listeners") || name.equals("sHelpers")
				|| name.startsWith("weightMap");
	}
}
