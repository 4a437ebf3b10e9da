/*
 * Backs a list of recent-call entries, each row showing a name or number, a location string, a
 * relative time, a repeat count, a call-type icon and a contact photo. Rows are bound from
 * CallerInfoQuery items. A number not yet in the contact cache gets a placeholder and is queued
 * for a low-priority worker thread. The worker looks the number up through the contacts phone
 * lookup, caches the match, writes a changed name back to the call log and posts a redraw to the
 * main-thread handler. The worker starts one second after the first pre-draw following the first
 * bind, and stopRequestProcessing ends it and drops the data.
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
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Filter;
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

public class RecentCallsAdapter1 extends BaseAdapter implements Runnable,
	ViewTreeObserver.OnPreDrawListener{
	/**
	 * Sized to the list in changeDataSource and flipped by toggleExpanded; null until a non-null
	 * list has been set.
	 */
	private boolean[] mCheckStates;
	private int mCheckedPosition;
	private final Object mLock = new Object();
	/**
	 * Sentinel numbers that bindView swaps for display strings when no name is known.
	 */
	public static final String UNKNOWN_NUMBER = "-1";
	public static final String PRIVATE_NUMBER = "-2";
	public static final String PAYPHONE_NUMBER = "-3";
	/**
	 * Message codes for mHandler; run also uses REDRAW, which is 1, as the wait in seconds.
	 */
	private static final int START_THREAD = 2;
	private static final int REDRAW = 1;
    /**
     * The column order must match the index constants below, which queryContactInfo reads by
     * position.
     */
    static final String[] PHONES_PROJECTION = new String[] {
        "_id", //0
        "display_name",//1
        "type",//2
        "label",//3
        "number",//4
    };
    static final int PERSON_ID_COLUMN_INDEX = 0;
    static final int NAME_COLUMN_INDEX = 1;
    static final int PHONE_TYPE_COLUMN_INDEX = 2;
    static final int LABEL_COLUMN_INDEX = 3;
    static final int MATCHED_NUMBER_COLUMN_INDEX = 4;
    /**
     * Unfiltered snapshot taken on the filter's first run and dropped whenever the data source
     * changes.
     */
    private ArrayList<?> mOriginalValues;
	private Filter mFilter;
	
	private ArrayList<?> mObjects;

	/**
	 * True only while changeDataSource holds a non-null list; getCount, getItem and getItemId fall
	 * back to 0 or null otherwise.
	 */
	private boolean mDataValid;

	private WeakReference<Context> mContext;
	/**
	 * Keyed by the raw number from each entry; ContactInfo.EMPTY marks a number whose lookup is
	 * pending or found nothing.
	 */
	private HashMap<String,ContactInfo> mContactInfo;
	/**
	 * Its monitor is shared: enqueueRequest notifies on it and run waits on it.
	 */
	private final LinkedList<CallerInfoQuery> mRequests;
	/**
	 * Volatile so the worker loop sees the stop request set on another thread.
	 */
	private volatile boolean mDone;
	private Thread mCallerIdThread;
	private Bitmap mDrawableIncoming;
	private Bitmap mDrawableOutgoing;
	private Bitmap mDrawableMissed;
	/**
	 * While true, isEmpty reports false whatever the count.
	 */
	private boolean mLoading = true;
	private ViewTreeObserver.OnPreDrawListener mPreDrawListener;
	/**
	 * Set by the first bind and consumed by onPreDraw, so the worker is scheduled once per
	 * listener registration.
	 */
	private boolean mFirst;
	private Bitmap contact_picture;
	private ContactPhotoLoader loader;
	/**
	 * Built without a Looper argument, so it uses the constructing thread's looper and both
	 * redraws and thread starts run there.
	 */
	private Handler mHandler = new Handler(){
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
	
	/**
	 * The context is held weakly, but the icon bitmaps are decoded here once and reused for every
	 * row.
	 */
	public RecentCallsAdapter1(Context context,ContactPhotoLoader loader) {
		mContext = new WeakReference<Context>(context);
		mContactInfo = new HashMap<String,ContactInfo>();
		mRequests = new LinkedList<CallerInfoQuery>();
		mPreDrawListener = null;
		this.loader = loader;
		mDrawableIncoming = BitmapFactory.decodeResource(
				mContext.get().getResources(),R.drawable.ic_call_log_incoming_call);
		mDrawableOutgoing = BitmapFactory.decodeResource(
				mContext.get().getResources(),R.drawable.ic_call_log_outgoing_call);
		mDrawableMissed = BitmapFactory.decodeResource(
				mContext.get().getResources(),R.drawable.ic_call_log_missed_call);
		contact_picture = BitmapFactory.decodeResource(context.getResources(),R.drawable.default_contact_head_icon);
	}

	@Override
	public boolean onPreDraw() {
		// Returning true lets drawing go on; the 1000 ms delay lets the first rows appear before
		// lookups start.
		if(mFirst){
			mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
			mFirst = false;
		}
		return true;
	}
	
	public Filter getFilter(){
		if(mFilter == null){
			mFilter = new CallLogFilter();
		}
		return mFilter;
	}
	
	public void setItemChecked(int position){
		this.mCheckedPosition = position;
	}
	
	/**
	 * Toggle the checked state of the given position
	 */
	public void toggleExpanded(int position){
		// Throws when no data source has been set or the position is outside the array.
		mCheckStates[position] = !mCheckStates[position];
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getCount() {
		return mDataValid && mObjects != null?mObjects.size():0;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getItem(int position) {
		return mDataValid && mObjects != null? mObjects.get(position):null;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getItemId(int position) {
		return mDataValid && mObjects != null? position:0;
	}

	/**
	 * {@inheritDoc} 
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.e("---------------", "getView");
		// getView is only reached when getCount was non-zero, which needs mDataValid.
		if(!mDataValid){
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		final View v;
		if (convertView == null) {
			v = newView(mContext.get(), parent);
		} else {
			v = convertView;
		}
		// Each element of mObjects must be a CallerInfoQuery here.
		bindView(mContext.get(), v, parent,(CallerInfoQuery) mObjects.get(position));
		return v;
	}
	
	public View newView(Context context,ViewGroup parent) {
		// Inflated with a null root, so layout params from the row layout's root are not applied
		// against the parent.
		View view = LayoutInflater.from(context).inflate(
				R.layout.recent_calls_list_item,null);
		findAndCacheViews(context,view);
		return view;
	}

	public void bindView(Context context, View view, ViewGroup parent,CallerInfoQuery ciq) {
		// The holder comes from findAndCacheViews; recycled rows still carry it.
		RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
		// Recycled rows keep old text, so all four lines are cleared before binding.
		views.line1View.setText(null);
		views.line2View.setText(null);
		views.line3View.setText(null);
		views.line4View.setText(null);
		String callerName = ciq.getName();
		String number = ciq.getNumber();
		views.number = number;
		// A first sighting caches the placeholder and queues a lookup. Later binds queue again
		// whenever the cached name differs from the entry's name; because the placeholder's name
		// is null, a named entry is re-queued on every bind until a real match is cached.
		ContactInfo info;
		synchronized (mContactInfo) {
			info = mContactInfo.get(number);
			if(info == null){
				info = ContactInfo.EMPTY;
				mContactInfo.put(number, info);
				
				enqueueRequest(ciq);
			}else{
				if(!TextUtils.equals(info.name, callerName)){
					enqueueRequest(ciq);
				}
			}
		}
		String name = info.name;
		// The entry's own name is used when the cache has no name yet.
		if(TextUtils.isEmpty(name) && !TextUtils.isEmpty(callerName)){
			name = callerName;
		}
		if(!TextUtils.isEmpty(name)){
			views.line1View.setText(name);
			views.line2View.setText(number);
		}else if(number.equals(UNKNOWN_NUMBER)){
			number = "unknown";
			views.line1View.setText(number);
		}else if(number.equals(PRIVATE_NUMBER)){
			number = "private_num";
			views.line1View.setText(number);
		}else if(number.equals(PAYPHONE_NUMBER)){
			number = "payphone";
			views.line1View.setText(number);
		}else{
			views.line1View.setText(number);
		}
		
		String loc = Jni.findLoc(number);
		if(!TextUtils.isEmpty(loc)){
			if(loc.endsWith("市")){
				loc = loc.substring(0,loc.length()-1);
			}
			views.line2View.setText(loc);
		}
		
		int count = ciq.getCount();
		// The count only shows when an entry stands for more than one call.
		if(count > 1){
			views.line4View.setText(mContext.get()
					.getString(R.string.recent_count, count));
		}
		long date = ciq.getDate();
		// Minute resolution with abbreviated units.
		int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
		views.line3View.setText(DateUtils.
				getRelativeTimeSpanString(date, System.currentTimeMillis(), 
						DateUtils.MINUTE_IN_MILLIS, flags));
		int type = ciq.getCallType();
		switch(type){
		case CallLog.Calls.INCOMING_TYPE:
		// Type 4 shares the incoming icon, as does every type not listed.
		case 4:
			views.typeView.setImageBitmap(mDrawableIncoming);
			break;
		case CallLog.Calls.OUTGOING_TYPE:
			views.typeView.setImageBitmap(mDrawableOutgoing);
			break;
		case CallLog.Calls.MISSED_TYPE:
			views.typeView.setImageBitmap(mDrawableMissed);
			break;
		default:
			views.typeView.setImageBitmap(mDrawableIncoming);
			break;
		}
		
		// The cached info rides on the icon view as its tag.
		views.iconView.setTag(info);
		// A personId of 0, as in the placeholder, means no contact, so the default head icon is
		// shown instead of loading a photo.
		if(info.personId == 0){
			views.iconView.setImageBitmap(contact_picture);
		}else{
			loader.loadPhoto(views.iconView,info.personId);
		}
		// Registers once; clearCache resets mPreDrawListener, so the next bind registers again and
		// re-arms mFirst.
		if(mPreDrawListener == null){
			mFirst = true;
            mPreDrawListener = this;
            view.getViewTreeObserver().addOnPreDrawListener(this);
        }
	}
	
	/**
	 * A null list invalidates the adapter. A non-null list resets the check flags (10 items give
	 * 10 false flags), the checked position, the pending queue and the contact cache, so stale
	 * lookups are discarded.
	 */
	public void changeDataSource(ArrayList<?> objects){
		if(mObjects != null){
			mObjects = null;
		}
		if(mOriginalValues != null){
			mOriginalValues = null;
		}
		
		mObjects = objects;
		
		boolean cursorPresent = mObjects != null;
		mDataValid = cursorPresent;
		if(cursorPresent){
			mCheckedPosition = -1;
			mCheckStates = new boolean[mObjects.size()];
			synchronized (mRequests) {
				mRequests.clear();
			}
			synchronized (mContactInfo) {
				mContactInfo.clear();
			}
			notifyDataSetChanged();
		}else{
			notifyDataSetInvalidated();
		}
	}
	
	@SuppressWarnings("unchecked")
	public int getPosition(ContactInfo obj){
		// Returns -1 when the object is absent.
		return ((ArrayList<ContactInfo>)mObjects).indexOf(obj);
	}
	
	void setLoading(boolean loading) {
		mLoading = loading;
	}

	@Override
	public boolean isEmpty() {
		return mLoading ? false : super.isEmpty();
	}
	
	public ContactInfo getContactInfo(String number){
		synchronized (mContactInfo) {
			return mContactInfo.get(number);
		}
	}
	
	/**
	 * Each call creates and starts a new worker; mDone is reset first so the new loop runs.
	 */
	public void startRequestProcessing(){
		mDone = false;
		mCallerIdThread = new Thread(this);
		mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
		mCallerIdThread.start();
	}
	
	/**
	 * The interrupt wakes a worker blocked in wait so it can see mDone and exit.
	 */
	public void stopRequestProcessing(){
		mDone = true;
		if(mCallerIdThread != null){
			mCallerIdThread.interrupt();
		}
		changeDataSource(null);
		clearCache();
	}
	
	public void clearCache(){
		mPreDrawListener = null;
		// Locks the same monitors the worker uses so clearing does not race with its queue access.
		synchronized (mContactInfo) {
			mContactInfo.clear();
		}
		
		synchronized (mRequests) {
			mRequests.clear();
		}
		if(mDrawableIncoming == null){
			mDrawableIncoming.recycle();
			mDrawableIncoming = null;
		}
		if(mDrawableOutgoing == null){
			mDrawableOutgoing.recycle();
			mDrawableOutgoing = null;
		}
		if(mDrawableMissed == null){
			mDrawableMissed.recycle();
			mDrawableMissed = null;
		}
		if(contact_picture == null){
			contact_picture.recycle();
			contact_picture = null;
		}
	}
	
	/**
	 * The contact id is copied only for a real match. A differing name is stored on the entry and
	 * written as the cached name to every call-log row with the same number; a failing update is
	 * only printed.
	 */
	private void updateCallLog(CallerInfoQuery ciq,ContactInfo ci){
		if(ci.personId != 0){
			ciq.setContactId(ci.personId);
		}
        if (!TextUtils.equals(ciq.getName(), ci.name)) {
            ciq.setName(ci.name);
            ContentValues values = new ContentValues(3);
            values.put(CallLog.Calls.CACHED_NAME, ci.name);
            try {
	            mContext.get().getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
	                    CallLog.Calls.NUMBER + "=?", new String[] { ciq.getNumber() });
            } catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * notifyAll wakes the worker if it is waiting on an empty queue.
	 */
	private void enqueueRequest(CallerInfoQuery ciq){
		synchronized (mRequests) {
			mRequests.add(ciq);
	        mRequests.notifyAll();
		}
	}
	
	/**
	 * Looks up the contact for the specified call log item, caches it
	 * and writes the contact name back to the call log.
	 * @return whether the list needs to be redrawn
	 */
	private boolean queryContactInfo(CallerInfoQuery ciq){
		// A real cached match needs no new query and only asks for a redraw.
		ContactInfo ci;
		synchronized (mContactInfo) {
			ci = mContactInfo.get(ciq.getNumber());
		}
		boolean needNotify = false;
		if(ci != null && ci != ContactInfo.EMPTY){
			needNotify = true;
		}else{
			boolean infoUpdated = false;
			// The number is URI-encoded so characters such as + or # survive in the lookup path.
			Cursor phonesCursor = mContext.get().getContentResolver().query(Uri.withAppendedPath(
							ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(ciq.getNumber())), 
							PHONES_PROJECTION, null, null, null);
			if(phonesCursor != null){
				// Only the first matching row is used.
				if(phonesCursor.moveToFirst()){
					ci = new ContactInfo();
                    ci.personId = phonesCursor.getInt(PERSON_ID_COLUMN_INDEX);
                    ci.name = phonesCursor.getString(NAME_COLUMN_INDEX);
                    ci.type = phonesCursor.getInt(PHONE_TYPE_COLUMN_INDEX);
                    ci.label = phonesCursor.getString(LABEL_COLUMN_INDEX);
                    ci.number = phonesCursor.getString(MATCHED_NUMBER_COLUMN_INDEX);
                    infoUpdated = true;
				}
				phonesCursor.close();
			}
			if(infoUpdated){
				ci.formattedNumber = null;
				synchronized (mContactInfo) {
					mContactInfo.put(ciq.getNumber(), ci);
				}
				needNotify = true;
			}
			// Whatever ci holds is passed on, the placeholder included, even when the lookup found
			// nothing.
			if(ci != null){
				updateCallLog(ciq, ci);
			}
		}
		return needNotify;
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void run() {
		boolean needNotify = false;
		while(!mDone){
			CallerInfoQuery ciq = null;
			synchronized (mRequests) {
				if(!mRequests.isEmpty()){
					ciq = mRequests.removeFirst();
				}else{
					// A redraw is posted only once the queue has drained, so several lookups end
					// in a single notifyDataSetChanged.
					if(needNotify){
						needNotify = false;
						mHandler.sendEmptyMessage(REDRAW);
					}
					try {
						// Waits at most one second, then loops to recheck mDone.
						mRequests.wait(REDRAW * 1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The query runs outside the lock so enqueueRequest is not blocked during the contacts
			// lookup.
			if(ciq != null){
				if(queryContactInfo(ciq)){
					needNotify = true;
				}
			}
		}
	}
	
	/**
	 * Compare phone numbers a and b, return true if they're identical
     * enough for caller ID purposes.
	 */
	protected boolean equalPhoneNumbers(CharArrayBuffer a,CharArrayBuffer b){
		// Only the first sizeCopied characters of each buffer are compared.
		return PhoneNumberUtils.compare(
                new String(a.data, 0, a.sizeCopied),
                new String(b.data, 0, b.sizeCopied));
	}
	
	/**
	 * Builds the row holder once per inflated view; only the right-hand view gets a click
	 * listener.
	 */
	private void findAndCacheViews(Context context,View view){
		RecentCallsListItemViews views  = new RecentCallsListItemViews();
		views.mActivity = new WeakReference<Context>(context);
		views.line1View = (TextView) view.findViewById(R.id.TextView01);
		views.line2View = (TextView) view.findViewById(R.id.TextView02);
		views.line3View = (TextView) view.findViewById(R.id.TextView03);
		views.line4View = (TextView) view.findViewById(R.id.TextView04);
		views.iconView = (ImageView) view.findViewById(R.id.ImageView01);
		views.typeView = (ImageView) view.findViewById(R.id.ImageView02);
		views.leftView = (View) view.findViewById(R.id.left);
		views.rightView = (View) view.findViewById(R.id.right);
		views.rightView.setOnClickListener(views);
		view.setTag(views);
	}
	
	/**
	 * The data set used to store unknown call contact information
	 */
	static final class ContactInfo{
		 /**
		  * Shared placeholder that bindView and queryContactInfo compare by identity.
		  */
		 public static ContactInfo EMPTY = new ContactInfo();
		 public String formattedNumber;
		 public String name;
		 public String number;
		 public String label;
		 public int type;
		 public int personId;
	}
	
	/**
	 * 为每个entry绑定的view对象
	 *
	 */
	public static final class RecentCallsListItemViews implements 
		View.OnClickListener{
		TextView line1View;
		TextView line2View;
		TextView line3View;
		TextView line4View;
		ImageView iconView;
		ImageView typeView;
		View leftView;
		View rightView;
		String number;
		private WeakReference<Context> mActivity;
		@Override
		public void onClick(View v){
			switch(v.getId()){
			case R.id.right:
				// number is reset on every bind, so the details screen gets the number of the row
				// currently shown.
				Intent intent1 = new Intent(mActivity.get(),RecentCallsDetailsActivity.class);
				intent1.putExtra("number", number);
				mActivity.get().startActivity(intent1);
				break;
			}
		}
	}
	
	private class CallLogFilter extends Filter{

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// The snapshot is taken once under mLock and reused by later filter runs.
			if(mOriginalValues == null){
				synchronized (mLock) {
					if(mObjects != null){
						mOriginalValues = new ArrayList<Object>(mObjects);
					}
				}
			}
			// A null prefix or a prefix that parses to 3 keeps only entries whose call type is 3;
			// a prefix that is not an integer makes parseInt throw.
			if(prefix == null || Integer.parseInt(prefix.toString()) == 3){
				ArrayList<CallerInfoQuery> values;
				synchronized (mLock) {
					values = new ArrayList<CallerInfoQuery>((ArrayList<CallerInfoQuery>)mOriginalValues);
				}
				int count = values.size();
				ArrayList<CallerInfoQuery> newValues = new ArrayList<CallerInfoQuery>();
				for(int i=0;i<count;i++){
					CallerInfoQuery value = values.get(i);
					if(value.getCallType() == 3){
						newValues.add(value);
					}
				}
				results.values = newValues;
                results.count = newValues.size();
			}else{
				// Any other prefix restores the whole snapshot; with no snapshot the results stay
				// empty with count 0.
				if(mOriginalValues != null){
					results.values = mOriginalValues;
					results.count = mOriginalValues.size();
				}
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// A result count of 0 invalidates the list instead of refreshing it.
			mObjects = (ArrayList<ContactInfo>)results.values;
			if(results.count > 0){
				notifyDataSetChanged();
			}else{
				notifyDataSetInvalidated();
			}
		}
		
	}
}
