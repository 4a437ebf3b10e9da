/*
 * Keeps one shared instance that syncs the phone's contacts with a remote server over HTTP.
 * Callers run init once, then getInstance, then syncContacts, which starts a SyncThread. That
 * thread authenticates, opens a session, writes local contacts to a cache file, uploads it, parses
 * the vCard reply and writes the result back to the contact store, reporting each stage to a
 * SyncListener. The other public methods each send one authenticated request on the caller's
 * thread. The worker and its callers share the cancel flag, the running flag and the current
 * thread field. The cache file Updata.txt is reused on a later run until setRetry(false) deletes
 * it.
 */
package com.chinamobile.icontracts.im.sync.platform;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontracts.im.sync.data.ContactAccessor;
import com.chinamobile.icontracts.im.sync.model.Auth;
import com.chinamobile.icontracts.im.sync.model.RawContact;
import com.chinamobile.icontracts.im.sync.model.SyncAction;
import com.chinamobile.icontracts.im.sync.provider.SyncStateContract;
import com.chinamobile.icontracts.im.sync.util.ConnObservable;
import com.chinamobile.icontracts.im.sync.util.HttpUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ContactManager {

	/**
	 * Action codes read from SyncListener.getAction and passed to SyncContentProducer. The four
	 * sync codes, 2 to 5, take the full session path in SyncThread.run. Codes 16 to 19 make run
	 * return right after authentication.
	 */
	public static final int FIRST = 1;
	public static final int CONTACT_SYNC1 = 2;
	public static final int CONTACT_SYNC2 = 3;
	public static final int CONTACT_UPLOAD = 4;
	public static final int CONTACT_DOWNLOAD = 5;
	public static final int CONTACT_QUERY = 11;
	public static final int CONTACT_ADD = 13;
	public static final int CONTACT_DEL = 14;
	public static final int CONTACT_REP = 15;
	public static final int ACK_STATE = 20;

	public static final int READ_CONTACT = 16;
	public static final int ADD_CONTACT = 17;
	public static final int REP_CONTACT = 18;
	public static final int DEL_CONTACT = 19;

	private Context mContext;
	private TelephonyManager tm;
	private static ContactManager sInstance;
	/**
	 * Current worker thread. The forwarding methods below do nothing while it is null. run's
	 * finally block clears it, so a later syncContacts call can start a new thread.
	 */
	private SyncThread mVCardReadThread = null;
	/**
	 * Set by cancel and checked between steps in run. finally resets it to false. If cancel is
	 * called while no sync runs, the flag stays set, and the next run returns as soon as it
	 * starts.
	 */
	private boolean mCanceled;
	/**
	 * When true, run authenticates through HttpUtils instead of using listener.getAuth, and
	 * getVersion reports the SDK level instead of the app version.
	 */
	private boolean isThirdParty = false;
	/**
	 * Set in SyncThread's constructor on the caller's thread, before start, so a second
	 * syncContacts call sees it at once. Cleared at the end of run.
	 */
	private boolean isRunning;
	private ConnObservable observable = new ConnObservable();

	public ConnObservable getObservable() {
		return observable;
	}

	public ContactManager(Context context) {
		mContext = context;
		tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

	}

	/**
	 * Only the first context is kept and later calls are ignored. getInstance returns null until
	 * this has run.
	 */
	public static void init(Context context) {
		if (sInstance == null) {
			sInstance = new ContactManager(context);
		}
	}

	public static ContactManager getInstance() {
		return sInstance;
	}

	/**
	 * While a sync is running the listener is told through isRuning and no thread starts. The null
	 * check is a second guard against starting two threads.
	 */
	public void syncContacts(SyncListener listener) {
		if (isRunning) {
			listener.isRuning();
			return;
		}
		if (mVCardReadThread == null) {
			mVCardReadThread = new SyncThread(mContext, listener);
			mVCardReadThread.start();
		}
	}

	/**
	 * Returns the package's versionName, or "0.0.0" if the package lookup fails.
	 */
	private String getVersion() {
		if (isThirdParty) {
			return "SDK_" + Build.VERSION.SDK;
		}
		String version = "0.0.0";
		PackageManager packageManager = mContext.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(
					mContext.getPackageName(), 0);

			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Must only be called while mVCardReadThread is set, because the first step dereferences it. A
	 * null list returns before the file is created. On an exception or a writer error the file is
	 * deleted, so the next run rebuilds it from the contact store.
	 */
	private void writeToCacheFile(File file, List<RawContact> list) {
		PrintWriter pw = null;
		StringBuilder ah = null;
		try {
			if (mVCardReadThread.getListener().getAction() == CONTACT_SYNC2) {
				ah = new StringBuilder();
				ah.append("BEGIN:MAP\n");
			}
			if (list == null) {
				return;
			}
			pw = new PrintWriter(new FileWriter(file));
			// Contacts marked DEL are left out of the vCard text. For CONTACT_SYNC2, however,
			// every contact, including deleted ones, adds its map item, and the whole BEGIN:MAP
			// block is written after all contacts.
			for (int i = 0, n = list.size(); i < n; i++) {
				RawContact rawContact = list.get(i);
				if (rawContact.getState() != SyncAction.DEL) {
					pw.write(list.get(i).toString());
					Log.i("sync", "contact " + i);
				}
				if(ah!=null)
					ah.append(list.get(i).getMApItem());
			}
			if(ah!=null){
				ah.append("END:MAP\n");
				Log.i("map", ah.toString());
				pw.write(ah.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		} finally {
			if (pw != null) {
				pw.flush();
				pw.close();
				if (pw.checkError()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Fetches the contact list from the server.
	 *
	 * @return the JSON part of the response, or null
	 */
	public String getContactList(SyncListener listener) {
		// Returns null when authentication fails, when there is no response, or when the pattern
		// does not match.
		Auth auth = HttpUtils.authenticate(mContext,
				listener.getUser_2(), listener.getAuthToken(),
				observable);		String resultString = null;

		if (auth != null && auth.isAuth()) {
			listener.onAuthenticate(true);
			resultString = HttpUtils.HttpPost(
					mContext,
					GlobalConfig.serverUrl("http://203.0.113.35/m139/client_index.php"),
					observable,
					new SyncContentProducer(CONTACT_QUERY,
							auth));
			if (resultString != null) {
				// The pattern has no DOTALL flag, so the JSON block is only captured when it sits
				// on one line.
				String strReg = "auth:ok\n\nBEGIN:SESSION\nsession=(.*?)\nEND:SESSION\nBEGIN:JSON\n(.*?)\nEND:JSON";
				Pattern pat = Pattern.compile(strReg);
				Matcher mat = pat.matcher(resultString);
				boolean found = mat.find();
				if (found) {
					String result = mat.group(2);
					return result;
				} else {
					return null;
				}
			}
		} else {
			listener.onAuthenticate(false);
		}

		return null;
	}

	/**
	 * Returns -1 when authentication fails, when the body is null or empty, or when it is not an
	 * integer. For example, a body of " 42\n" is trimmed and parsed to 42.
	 */
	public int getContactListcount(SyncListener listener) {
		Auth auth = HttpUtils.authenticate(mContext,
				listener.getUser_2(), listener.getAuthToken(),
				observable);
		int num = -1;

		if (auth != null && auth.isAuth()) {
			listener.onAuthenticate(true);
			List<NameValuePair> mparams = new ArrayList<NameValuePair>();
			mparams.add(new BasicNameValuePair("query", "contactCount"));
			mparams.add(new BasicNameValuePair("userId", auth.getUserId()));
			String contentresult;
			String url = GlobalConfig.serverUrl("http://203.0.113.35/139api.php?")
					+ URLEncodedUtils.format(mparams, "UTF-8");
			contentresult = HttpUtils.HttpGet(mContext, url,
					observable);
			if (contentresult != null && !contentresult.equals("")) {
				try {
					num = Integer.parseInt(contentresult.trim());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} else {
			listener.onAuthenticate(false);
		}

		return num;
	}

	/**
	 * Returns -1 when authentication fails or there is no response. Returns 1 when the reply
	 * starts with the session header and 0 when it does not. The JSON body is not inspected, and
	 * unlike getContactListcount it never calls onAuthenticate(true).
	 */
	public int addContactList(SyncListener listener,
			String contacts_JsonString) {
		Auth auth = HttpUtils.authenticate(mContext,
				listener.getUser_2(), listener.getAuthToken(),
				observable);
		int result = -1;
		if (auth != null && auth.isAuth()) {
			String resultString = HttpUtils.HttpPost(
					mContext,
					GlobalConfig.serverUrl("http://203.0.113.35/m139/client_index.php"),
					observable,
					new SyncContentProducer(CONTACT_ADD,
							auth, contacts_JsonString));
			if (resultString != null) {
				String strReg = "auth:ok\n\nBEGIN:SESSION\nsession=(.*?)\nEND:SESSION\n";
				Pattern pat = Pattern.compile(strReg);
				Matcher mat = pat.matcher(resultString);
				boolean found = mat.find();
				if (found) {
					result = 1;
				} else {
					result = 0;
				}

			}
		} else {
			listener.onAuthenticate(false);
		}

		return result;
	}

	/**
	 * Same -1/1/0 codes as addContactList, but 1 also needs the JSON body to report full success.
	 */
	public int deleteContactList(SyncListener listener, List<?> userIds) {
		Auth auth = HttpUtils.authenticate(mContext,
				listener.getUser_2(), listener.getAuthToken(),
				observable);
		int result = -1;
		if (auth != null && auth.isAuth()) {
			String resultString = HttpUtils.HttpPost(
					mContext,
					GlobalConfig.serverUrl("http://203.0.113.35/m139/client_index.php"),
					observable,
					new SyncContentProducer(CONTACT_DEL,
							auth, userIds));
			if (resultString != null) {
				String strReg = "auth:ok\n\nBEGIN:SESSION\nsession=(.*?)\nEND:SESSION\nBEGIN:JSON\n(.*?)\nEND:JSON";
				Pattern pat = Pattern.compile(strReg);
				Matcher mat = pat.matcher(resultString);
				boolean found = mat.find();
				if (found) {
					try {
						// Success needs a non-zero result, failcount 0 and successcount above 0.
						// For example, {"result":1,"failcount":0,"successcount":3} gives 1, while
						// failcount 1 gives 0. A missing key throws and is also treated as
						// failure.
						JSONObject session = new JSONObject(mat.group(2));
						if (session == null || session.getInt("result") == 0
								|| session.getInt("failcount") != 0
								|| session.getInt("successcount") == 0) {
							found = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						found = false;
					}
				}
				if (found) {

					result = 1;

				} else {

					result = 0;

				}

			}
		} else {
			listener.onAuthenticate(false);
		}

		return result;
	}

	/**
	 * Same result rules as deleteContactList: -1, then 1 only for a non-zero result, zero
	 * failcount and positive successcount.
	 */
	public int updateContacts(SyncListener listener,
			String contacts_JsonString) {
		Auth auth = HttpUtils.authenticate(mContext,
				listener.getUser_2(), listener.getAuthToken(),
				observable);
		int result = -1;
		if (auth != null && auth.isAuth()) {
			String resultString = HttpUtils.HttpPost(
					mContext,
					GlobalConfig.serverUrl("http://203.0.113.35/m139/client_index.php"),
					observable,
					new SyncContentProducer(CONTACT_REP,
							auth, contacts_JsonString));
			if (resultString != null) {
				String strReg = "auth:ok\n\nBEGIN:SESSION\nsession=(.*?)\nEND:SESSION\nBEGIN:JSON\n(.*?)\nEND:JSON";
				Pattern pat = Pattern.compile(strReg);
				Matcher mat = pat.matcher(resultString);
				boolean found = mat.find();
				if (found) {
					try {
						JSONObject session = new JSONObject(mat.group(2));
						if (session == null || session.getInt("result") == 0
								|| session.getInt("failcount") != 0
								|| session.getInt("successcount") == 0) {
							found = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						found = false;
					}
				}
				if (found) {
					result = 1;
				} else {
					result = 0;
				}
			}
		} else {
			listener.onAuthenticate(false);
		}

		return result;
	}

	/**
	 * Only sets the flag and returns true. A running HTTP call is not interrupted; run notices the
	 * flag at its next check.
	 */
	public boolean cancel() {
		return mCanceled = true;
	}

	public boolean isCancel() {
		return mCanceled;
	}

	/**
	 * Forwards to the running thread's listener, tagged with that listener's action. The exception
	 * is dropped when no sync thread exists.
	 */
	public void onThrowException(Exception e) {
		if (mVCardReadThread != null) {
			SyncListener listener = mVCardReadThread.getListener();
			listener.onThrowException(listener.getAction(), e);
		}
	}

	public void onProgress(int action, int progress, int total) {
		if (mVCardReadThread != null) {
			SyncListener listener = mVCardReadThread.getListener();
			listener.onProgress(action, progress, total);
		}
	}

	public void HttpResponseText(String url, String responseText) {
		if (mVCardReadThread != null) {
			SyncListener listener = mVCardReadThread.getListener();
			listener.HttpResponseText(url, responseText);
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Wake lock, content resolver and listener are bound in the constructor. run holds the lock
	 * for the whole sync.
	 */
	private class SyncThread extends Thread {
		private static final String LOG_TAG = "SyncThread";
		private ContentResolver resolver;
		private PowerManager.WakeLock wakeLock;
		private Context context;
		private SyncListener listener;

		public SyncThread(Context context, SyncListener listener) {
			init(context, listener);
		}

		private void init(Context context, SyncListener listener) {
			isRunning = true;
			this.context = context;
			this.listener = listener;
			resolver = this.context.getContentResolver();
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// A screen-dim lock, so the screen stays on while contacts upload. ON_AFTER_RELEASE
			// keeps the screen lit briefly after release.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, LOG_TAG);
		}

		@Override
		public void run() {
			// A Thread built without a Runnable does nothing in super.run, so the work below is
			// all that happens.
			super.run();
			try {
				wakeLock.acquire();
				Auth auth = null;

				if (mCanceled) {
					return;
				}

				if (isThirdParty) {
					auth = HttpUtils.authenticate(mContext,
							listener.getUser_2(), listener.getAuthToken(),
							observable);
				} else {
					auth = listener.getAuth();

				}
				// A failed login reports onAuthenticate(false) and drops the cache file. After a
				// cancel it returns silently.
				if (auth == null || !auth.isAuth()) {
					if (!mCanceled) {
						listener.onAuthenticate(false);
						setRetry(false);
					}
					return;
				}
				if (mCanceled) {
					return;
				}
				listener.onAuthenticate(true);
				switch (listener.getAction()) {
				case CONTACT_SYNC1:
				case CONTACT_SYNC2:
				case CONTACT_UPLOAD:
				case CONTACT_DOWNLOAD: {
					// The session request carries the app version, the token stored under this
					// user id in "token_setting", and the device IMEI.
					auth.setApkVersion(getVersion());
					SharedPreferences settings = mContext.getSharedPreferences(
							"token_setting", 0);
					String token = settings.getString(auth.getUserId(), null);
					auth.setToken(token);
					auth.setImei(tm.getDeviceId());
					listener.onPreExecuteAuthSession();
					String resultString = HttpUtils.HttpPost(
							mContext,
							GlobalConfig.serverUrl("http://203.0.113.35/m139/client_index.php"),
							observable,
							new SyncContentProducer(listener.getAction(), auth,
									true));
					// A missing response reports onAuthSession(false, false). A response that does
					// not match the pattern below reports onAuthSession(false, true), marking a
					// rejection.
					if (mCanceled || resultString == null) {
						if (!mCanceled) {
							setRetry(false);
							listener.onAuthSession(false, false);
						}
						return;
					}
					// (?ms) lets the groups span lines. The token line is optional, as groups 4
					// and 5. Group 2, the uuid, becomes the device id.
					String strReg = "(?ms)auth:ok\n\nBEGIN:SESSION\nsession=(.*?)\nEND:SESSION\nBEGIN:RSP\nuuid=(.*?)\nenableSync=(.*?)\n(token=(.*?)\n)?END:RSP";
					Pattern pat = Pattern.compile(strReg);
					Matcher mat = pat.matcher(resultString);
					boolean found = mat.find();
					if (mCanceled || !found) {
						if (!mCanceled) {
							listener.onAuthSession(false, true);
						}
						return;
					}
					listener.onAuthSession(true, false);
					auth.setDeviceId(mat.group(2));

					// An empty value counts as 0. With 0 the sync-state table is cleared, the
					// cache file is deleted and auth is marked sync-disabled, but the upload below
					// still runs.
					int enableSync = 0;
					if (!TextUtils.isEmpty(mat.group(3))) {
						enableSync = Integer.parseInt(mat.group(3));
					}
					if (enableSync == 0) {
						mContext.getContentResolver().delete(
								SyncStateContract.SyncState.CONTENT_URI, null,
								null);
						setRetry(false);
						auth.setEnableSync(false);
					} else {
						auth.setEnableSync(true);
					}
					String cacheFilePath = mContext.getCacheDir()
							+ "/Updata.txt";

					File file = new File(cacheFilePath);
					// An existing file is sent again as it is. The exception paths never call
					// setRetry, so a file left by a run that threw is resent rather than rebuilt.
					if (!file.exists()) {
						List<RawContact> list = ContactAccessor.getInstance()
								.loadContacts(resolver, listener.getAction(),
										auth);
						writeToCacheFile(file, list);
					}
					String content = null;
					// After a cancel, content stays null; the property check below then returns
					// and the cache file is deleted.
					if (!mCanceled) {
						listener.onExecuting(listener.getAction());
						content = HttpUtils.syncContacts(
								mContext,
								GlobalConfig.serverUrl("http://203.0.113.35/m139/client_index.php"),
								observable,
								new SyncContentProducer(listener.getAction(),
										auth, file));
					} else {
						setRetry(false);
					}

					VCardProperty property = VCardParser.parse(mContext,
							content, auth);

					if (mCanceled || property == null) {
						if (!mCanceled) {
							listener.onSync(listener.getAction(), false);
						}
						setRetry(false);
						return;
					}
					// The token is saved only once the reply has parsed, with a synchronous
					// commit.
					mContext.getSharedPreferences("token_setting", 0).edit()
							.putString(auth.getUserId(), auth.getToken())
							.commit();
					ContactAccessor.getInstance().updateContacts(mContext,
							property);
					if (!mCanceled) {
						// Only CONTACT_SYNC2 writes server states back to local rows and then
						// acknowledges them with an ACK_STATE post. The post's result is not
						// checked.
						if (listener.getAction() == CONTACT_SYNC2) {
							long lo = System.currentTimeMillis();
							ContactAccessor.getInstance().updateStates(
									resolver, property, auth);
							System.out.println("SQL耗时"
									+ (System.currentTimeMillis() - lo));

							HttpUtils.HttpPost(
									mContext,
									GlobalConfig.serverUrl("http://203.0.113.35/m139/client_index.php"),
									observable, new SyncContentProducer(
											ACK_STATE, auth, property));
							Log.e("ack_result", "done");
						}

						listener.onSync(listener.getAction(), true);

					}
					setRetry(false);
					break;
				}
				// These actions stop after a successful login without sending anything. finally
				// still resets the state.
				case ADD_CONTACT:
				case REP_CONTACT:
				case DEL_CONTACT:
				case READ_CONTACT:
					return;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				onThrowException(e);
			} catch (IOException e) {
				e.printStackTrace();
				onThrowException(e);
			} catch (RemoteException e) {
				e.printStackTrace();
				onThrowException(e);
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				onThrowException(e);
			} finally {
				// Releasing the lock and clearing the cancel flag, the thread and isRunning here
				// lets a new syncContacts start after any return or caught exception.
				wakeLock.release();
				mCanceled = false;
				if (mVCardReadThread != null) {
					mVCardReadThread = null;
				}
				isRunning = false;
			}
		}

		public SyncListener getListener() {
			return listener;
		}

	}

	/**
	 * Must only be called while a sync thread exists, because it dereferences mVCardReadThread. An
	 * empty or null source falls back to the fixed default name.
	 */
	public String getFrom() {
		String from = mVCardReadThread.getListener().getFrom();
		if (TextUtils.isEmpty(from)) {
			from = "mcontact_defaut";
		}
		return from;
	}

	/**
	 * true does nothing. false deletes the cache file, so the next sync rebuilds it from the
	 * contact store.
	 */
	public void setRetry(boolean isRetry) {
		File file = new File(mContext.getCacheDir() + "/Updata.txt");
		if (isRetry == false) {
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * For syncContacts these callbacks run on the worker thread. In onAuthSession, rejected is
	 * true only when the server replied in an unexpected form.
	 */
	public interface SyncListener {

		public void onAuthenticate(boolean success);

		public void onPreExecuteAuthenticate();

		public void onPreExecuteAuthSession();

		public void onAuthSession(boolean success, boolean rejected);

		public void onExecuting(int action);

		public void onSync(int action, boolean success);

		public void onProgress(int action, int progress, int total);

		public void onThrowException(int action, Exception e);

		public void HttpResponseText(String url, String responseText);

		public String getUser_2();

		public String getAuthToken();

		public int getAction();

		public Auth getAuth();

		public String getFrom();

		void isRuning();
	}

}
