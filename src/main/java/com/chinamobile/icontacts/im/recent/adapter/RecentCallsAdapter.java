/*
 * Shows recent-call entries (CallerInfoQuery items) as list rows and fills in contact names and
 * photos in the background. bindView reads a per-number ContactInfo cache and queues a lookup for
 * any number that is unknown or out of date. The first bind registers a pre-draw listener, which
 * starts a low-priority worker thread about a second later. The worker drains the request queue,
 * queries PhoneLookup, caches the results and writes them back to the call log. Once the queue is
 * empty it posts REDRAW to the UI-thread handler, and stopRequestProcessing ends the thread and
 * drops the data and cache.
 */
package com.chinamobile.icontacts.im.recent.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.jni.Jni;
import com.chinamobile.icontacts.im.model.CallerInfoQuery;
import com.chinamobile.icontacts.im.recent.RecentCallsDetailsActivity;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class RecentCallsAdapter extends BaseAdapter implements Runnable,
		ViewTreeObserver.OnPreDrawListener {
	/**
	 * Column order must match the *_COLUMN_INDEX constants below, because queryContactInfo reads
	 * the cursor by position.
	 */
	static final String[] PHONES_PROJECTION = new String[] {
		PhoneLookup._ID,
		PhoneLookup.DISPLAY_NAME,
		PhoneLookup.TYPE,
		PhoneLookup.LABEL,
		PhoneLookup.NUMBER,
	};
	
	static final int PERSON_ID_COLUMN_INDEX = 0;
	static final int NAME_COLUMN_INDEX = 1;
	static final int PHONE_TYPE_COLUMN_INDEX = 2;
	static final int LABEL_COLUMN_INDEX = 3;
	static final int MATCHED_NUMBER_COLUMN_INDEX = 4;
	/**
	 * bindView compares numbers against these same literal values when choosing the text to show.
	 */
	public static final String PRIVATE_NUMBER = "-2";
	public static final String PAYPHONE_NUMBER = "-3";
	public static final String UNKNOWN_NUMBER = "-1";
	
	private Bitmap contact_picture;
	private WeakReference<Context> mContext;
	private boolean mLoading = true;
	
	/**
	 * Shared by bindView on the UI thread and queryContactInfo on the worker thread.
	 * ContactInfo.EMPTY marks a number whose lookup has been queued but has not found a contact.
	 */
	private HashMap<String, ContactInfo> mContactInfo;
	
	private ContactPhotoLoader loader;
	
	/**
	 * Row holder stored as the row's tag. It is also the click listener for the right-hand area,
	 * which opens the details screen for the row's number.
	 */
	public static final class RecentCallsListItemViews implements View.OnClickListener {
		
		TextView line1View;
		TextView line2View;
		TextView line3View;
		TextView line4View;
		ImageView iconView;
		ImageView typeView;
		View leftView;
		View rightView;
		
		/**
		 * Rewritten on every bind, so a recycled row opens details for the number it currently
		 * shows.
		 */
		String number;

		private WeakReference<Context> mActivity;
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.right:
					Intent intent = new Intent(mActivity.get(),RecentCallsDetailsActivity.class);
					intent.putExtra("number", number);
					mActivity.get().startActivity(intent);
					break;
			}
		}
	}
	
	private ArrayList<?> mObjects;
	private boolean mDataValid;
	private Bitmap mDrawableIncoming;
	private Bitmap mDrawableOutgoing;
	private Bitmap mDrawableMissed;
	/**
	 * bindView adds requests through enqueueRequest and run removes them. The list is also the
	 * monitor for wait and notifyAll.
	 */
	private final LinkedList<CallerInfoQuery> mRequests;
	/**
	 * Volatile so the worker loop sees the write made by stopRequestProcessing.
	 */
	private volatile boolean mDone;
	/**
	 * Set when the pre-draw listener is registered and cleared by onPreDraw, so START_THREAD is
	 * posted once per registration.
	 */
	private boolean mFirst;
	private Thread mCallerIdThread;
	private ViewTreeObserver.OnPreDrawListener mPreDrawListener;
	private View mPreDrawView;
	private static final int REDRAW = 1;
	private static final int START_THREAD = 2;
	/**
	 * Created on the constructing thread, so the REDRAW messages posted by run call
	 * notifyDataSetChanged on that thread rather than on the worker.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case REDRAW:
					notifyDataSetChanged();
					break;
				case START_THREAD:
					startRequestProcessing();
					break;
				default:
					break;
			}
		}
	};
	
	public RecentCallsAdapter(Context context,ContactPhotoLoader loader) {
		mContext = new WeakReference<Context>(context);
		mContactInfo = new HashMap<String, ContactInfo>();
		mRequests = new LinkedList<CallerInfoQuery>();
		
		mPreDrawListener = null;
		this.loader = loader;
		
		// The three call-type icons and the default photo are decoded once and shared by every
		// row.
		mDrawableIncoming = BitmapFactory.decodeResource(mContext.get().getResources(), R.drawable.ic_call_log_incoming_call);
		mDrawableOutgoing = BitmapFactory.decodeResource(mContext.get().getResources(),R.drawable.ic_call_log_outgoing_call);
		mDrawableMissed = BitmapFactory.decodeResource(mContext.get().getResources(), R.drawable.ic_call_log_missed_call);
		contact_picture= BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact_head_icon);
	}
	
	/**
	 * Called before the next frame once registered, and then removed. Only the first call posts
	 * START_THREAD, with a 1000 ms delay. Returning true lets the frame draw.
	 */
	public boolean onPreDraw() {
		if (mFirst) {
			mHandler.sendEmptyMessageDelayed(START_THREAD, 1000L);
			mFirst = false;
		}
		if (mPreDrawView != null) {
			mPreDrawView.getViewTreeObserver().removeOnPreDrawListener(this);
			mPreDrawView = null;
		}
		return true;
	}

	@Override
	public int getCount() {
		// Reports 0 until changeDataSource has supplied a non-null list.
		if (mDataValid && mObjects != null) {
			return mObjects.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (mDataValid && mObjects != null) {
			return mObjects.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		if (mDataValid && mObjects != null) {
			return position;
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!mDataValid) {
			throw new IllegalStateException(
					"this should only be called when the cursor is valid");
		}
		View v;
		// Rows inflated by newView carry the RecentCallsListItemViews tag that bindView casts to.
		if (convertView == null) {
			v = newView(mContext.get(), parent);
		} else {
			v = convertView;
		}
		// Items must be CallerInfoQuery objects, or this cast fails.
		bindView(mContext.get(), v, parent,(CallerInfoQuery)mObjects.get(position));
		return v;
	}
	
	public View newView(Context context, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.recent_calls_list_item, null, false);
		findAndCacheViews(context, view);
		return view;
	}
	
	public void bindView(Context context, View view, ViewGroup parent,CallerInfoQuery ciq) {
		final RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();

		// Cleared first because line2 and line4 are set only in some cases. Without this, a
		// recycled row would keep the previous call's text.
		views.line1View.setText(null);
		views.line2View.setText(null);
		views.line3View.setText(null);
		views.line4View.setText(null);
		
		String callerName = ciq.getName();
		String number = ciq.getNumber();
		views.number = number;
		ContactInfo info;
		synchronized (mContactInfo) {
			info = mContactInfo.get(number);
		}
		// On first sight of a number, an EMPTY placeholder is cached so later binds take the else
		// branch, and a lookup is queued. A known number is queued again only when the cached
		// name, type or label differs from the call record. For example, cached name "A" against a
		// record name of null queues it again.
		if (info == null) {
			info = ContactInfo.EMPTY;

			synchronized (mContactInfo) {
				mContactInfo.put(number, info);
			}

			enqueueRequest(ciq);
			
		} else {
			if (!TextUtils.equals(info.name, callerName)
					|| info.type != (ciq.getNumberType())
					|| !TextUtils.equals(info.label, ciq.getNumberLabel())) {
				enqueueRequest(ciq);
			}
		}

		String name = info.name;
		// The cached contact name wins; the name stored with the call is the fallback.
		if(TextUtils.isEmpty(name)&&!TextUtils.isEmpty(callerName)){
			name = callerName; 
		}
		if (!TextUtils.isEmpty(name)) {
			views.line1View.setText(name);
			views.line2View.setText(number);
		} else {
			// Sentinel numbers become display text, and that replaced text is also what
			// Jni.findLoc receives below.
			if(number.equals("-1")){
				number="unknown";
			}else if(number.equals("-2")){
				number="private_num";
			}else if(number.equals("-3")){
				number="payphone";
			}
			views.line1View.setText(number);
		}
		
		String loc = Jni.findLoc(number);
		// A non-empty location overwrites line2, including the number set above for named callers.
		// If it contains the checked character, the final character is dropped whatever it is, so
		// "ABC" becomes "AB".
		if((!TextUtils.isEmpty(loc))){
			if(loc.endsWith("市")){
				loc=loc.substring(0,loc.length()-1);
			}
			views.line2View.setText(loc);
		}
		
		int count = ciq.getCount();
		// A count of 1 leaves line4 empty.
		if (count > 1) {
			views.line4View.setText(mContext.get().getString(R.string.recent_count, count));
		}
		long date = ciq.getDate();
		// Abbreviated relative text measured against now, with minutes as the smallest unit.
		int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
		views.line3View.setText(DateUtils.getRelativeTimeSpanString(date,
				System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags));
		
		int type = ciq.getCallType();
		switch (type) {
		case CallLog.Calls.INCOMING_TYPE:
			views.typeView.setImageBitmap(mDrawableIncoming);
			break;
		case CallLog.Calls.OUTGOING_TYPE:
			views.typeView.setImageBitmap(mDrawableOutgoing);
			break;
		case CallLog.Calls.MISSED_TYPE:
			views.typeView.setImageBitmap(mDrawableMissed);
			break;
		// Any other call type gets the incoming icon.
		default:
			views.typeView.setImageBitmap(mDrawableIncoming);
			break;
		}
		
		views.iconView.setTag(info);
		// A personId of 0 means no contact match, which includes the EMPTY placeholder. In that
		// case the default picture is shown and the photo loader is not called.
		if(info.personId == 0){
			views.iconView.setImageBitmap(contact_picture);
		}else{
			loader.loadPhoto(views.iconView,info.personId);
		}
		
		// Registers only once per cache lifetime. clearCache resets mPreDrawListener, so the next
		// bind registers again and schedules a new thread start.
		if (mPreDrawListener == null) {
			mFirst = true;
			mPreDrawListener = this;
			mPreDrawView = view;
			view.getViewTreeObserver().addOnPreDrawListener(this);
		}
	}
	
	/**
	 * The list reference is stored as given. A null list marks the data invalid, so the count
	 * drops to 0 and observers get notifyDataSetInvalidated.
	 */
	public void changeDataSource(ArrayList<?> objects) {
		if (mObjects != null) {
			mObjects = null;
		}
		mObjects = objects;
		mDataValid = mObjects != null;
		if (mDataValid) {
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}
	
	
	public int getPosition(ContactInfo item) {
		for (int i = 0; i < mObjects.size(); i++) {
			if (getContactInfo(((CallerInfoQuery) mObjects.get(i)).getNumber()) == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets whether we are loading data or not. If true, we are loading.
	 * 
	 * @param loading
	 *            Whether we are loading data or not
	 */
	void setLoading(boolean loading) {
		mLoading = loading;
	}

	@Override
	public boolean isEmpty() {
		// mLoading starts as true, so the empty state appears only after setLoading(false) and
		// with a zero count.
		if (mLoading) {
			// We don't want the empty state to show when loading.
			return false;
		} else {
			return super.isEmpty();
		}
	}
	
	public ContactInfo getContactInfo(String number) {
		synchronized (mContactInfo) {
			return mContactInfo.get(number);
		}
	}

	/**
	 * Creates a new thread on every call. Minimum priority keeps lookups behind UI work.
	 */
	public void startRequestProcessing() {
		mDone = false;
		mCallerIdThread = new Thread(this);
		mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
		mCallerIdThread.start();
	}

	public void stopRequestProcessing() {
		// mDone is set before the interrupt, so a worker woken from wait (its catch only logs)
		// leaves the loop on the next check.
		mDone = true;
		if (mCallerIdThread != null)
			mCallerIdThread.interrupt();
		changeDataSource(null);
		clearCache();
	}

	public void clearCache() {
		// Resetting this lets the next bindView register the pre-draw listener again.
		mPreDrawListener = null;

		synchronized (mContactInfo) {
			mContactInfo.clear();
		}

		synchronized (mRequests) {
			mRequests.clear();
		}
		
		if(mDrawableIncoming==null) {
			mDrawableIncoming.recycle();
			mDrawableIncoming = null;
		}
		
		if(mDrawableOutgoing == null) {
			mDrawableOutgoing.recycle();
			mDrawableOutgoing = null;
		}
		
		if(mDrawableMissed == null) {
			mDrawableMissed.recycle();
			mDrawableMissed = null;
		}
		
		if(contact_picture==null){
			contact_picture.recycle();
			contact_picture = null;
		}
	}

	/**
	 * The matched contact id is copied onto the call record. When the name, label or type differs,
	 * the record's name is replaced and the three cached columns are written to every call-log row
	 * with this number. Failures are printed rather than thrown, so the worker keeps running.
	 */
	private void updateCallLog(CallerInfoQuery ciq, ContactInfo ci) {
		if (ci.personId != 0)
			ciq.setContactId(ci.personId);
		if (!TextUtils.equals(ciq.getName(),ci.name)
				|| !TextUtils.equals(ciq.getNumberLabel(), ci.label)
				|| ciq.getNumberType() != ci.type) {
            ciq.setName(ci.name);

			ContentValues values = new ContentValues(3);
			values.put(CallLog.Calls.CACHED_NAME, ci.name);
			values.put(CallLog.Calls.CACHED_NUMBER_TYPE, ci.type);
			values.put(CallLog.Calls.CACHED_NUMBER_LABEL, ci.label);
			
			try {
			String sql = "number=?";
			mContext.get().getContentResolver().update(CallLog.Calls.CONTENT_URI,
					values, sql, new String[] { ciq.getNumber() });
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void enqueueRequest(CallerInfoQuery ciq) {
		synchronized (mRequests) {
			mRequests.add(ciq);
			// Wakes the worker at once instead of leaving it to its 1000 ms timeout.
			mRequests.notifyAll();
		}
	}

	// Looks the number up in the contacts and caches the result; returns true if the list needs a redraw.
	private boolean queryContactInfo(CallerInfoQuery ciq) {
		ContactInfo info;
		synchronized (mContactInfo) {
			info = mContactInfo.get(ciq.getNumber());
		}

		boolean needNotify = false;

		// Only unresolved numbers (missing or EMPTY) are queried. A number that is already
		// resolved returns false, since bindView already shows its cached entry.
		if (info == null || info == ContactInfo.EMPTY) {
			boolean hasInfo = false;
			Cursor phonesCursor = mContext.get().getContentResolver()
					.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, 
							Uri.encode(ciq.getNumber())), PHONES_PROJECTION, null, null, null);
			if (phonesCursor != null) {
				// Only the first matching row is used, read by the positional indices above.
				if (phonesCursor.moveToFirst()) {
					info = new ContactInfo();
					info.personId = phonesCursor.getInt(PERSON_ID_COLUMN_INDEX);
					info.name = phonesCursor.getString(NAME_COLUMN_INDEX);
					info.type = phonesCursor.getInt(PHONE_TYPE_COLUMN_INDEX);
					info.label = phonesCursor.getString(LABEL_COLUMN_INDEX);
					info.number = phonesCursor.getString(MATCHED_NUMBER_COLUMN_INDEX);

					hasInfo = true;
				}
				phonesCursor.close();
			}
				
			if (hasInfo) {
				info.formattedNumber = null;
				// A match replaces the cached placeholder, which later changes what bindView shows
				// and stops bindView from queuing this number again.
				synchronized (mContactInfo) {
					mContactInfo.put(ciq.getNumber(), info);
				}
				needNotify = true;
			} 
				
			if(info!=null){
				updateCallLog(ciq,info);
			}
		} else {
			needNotify = false;
		}
		return needNotify;
	}
	
	@Override
	public void run() {
		boolean needNotify = false;
		while (!mDone) {	
			CallerInfoQuery ciq = null;
			synchronized (mRequests) {
				if (!mRequests.isEmpty()) {
					ciq = mRequests.removeFirst();
				} else {
					if (needNotify) {
						needNotify = false;
						mHandler.sendEmptyMessage(REDRAW);
					}

					try {
						mRequests.wait(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			if (ciq != null && queryContactInfo(ciq)) {
				needNotify = true;
			} 
		}
	}
	
	
	protected boolean equalPhoneNumbers(CharArrayBuffer buffer1,CharArrayBuffer buffer2) {
		// Only the first sizeCopied characters of each buffer are compared, using
		// PhoneNumberUtils.compare, which tolerates differences in formatting.
		return PhoneNumberUtils.compare(new String(buffer1.data, 0,buffer1.sizeCopied), new String(buffer2.data, 0,buffer2.sizeCopied));
	}

	/**
	 * Runs once per inflated row. The holder keeps only a weak reference to the context that its
	 * onClick uses.
	 */
	private void findAndCacheViews(Context context, View view) {
		// Get the views to bind to
		final RecentCallsListItemViews views = new RecentCallsListItemViews();
		views.mActivity = new WeakReference<Context>(context);
		
		views.line1View = (TextView) view.findViewById(R.id.TextView01);
		views.line2View = (TextView) view.findViewById(R.id.TextView02);
		views.line3View = (TextView) view.findViewById(R.id.TextView03);
		views.line4View = (TextView) view.findViewById(R.id.TextView04);
		views.iconView = (ImageView) view.findViewById(R.id.ImageView01);
		views.typeView = (ImageView) view.findViewById(R.id.ImageView02);
		views.leftView = view.findViewById(R.id.left);
		views.rightView = view.findViewById(R.id.right);

		
		views.rightView.setOnClickListener(views);
		view.setTag(views);
	}
	
	/**
	 * EMPTY is a single shared instance that queryContactInfo compares by identity. Its personId
	 * of 0 selects the default photo.
	 */
	static final class ContactInfo {
		public static ContactInfo EMPTY = new ContactInfo();

		public int personId;
		public String name;
		public int type;
		public String label;
		public String number;
		public String formattedNumber;
	}
}
