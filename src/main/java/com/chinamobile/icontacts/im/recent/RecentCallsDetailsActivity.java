/*
 * Shows the call history for one phone number, passed in the intent extra number. The screen has a
 * header with the matching contact's name and photo, a list of that number's calls, and buttons to
 * call, send a message or delete the whole history. Each onResume looks the number up in contacts
 * and starts FutureTask, which queries the call log off the main thread, shapes rows with
 * CallDataTransation and hands them to DetialCallAdapter. Deleting goes through a confirm bar:
 * while it is shown the call and send buttons are disabled, and back closes the bar instead of the
 * screen.
 */
package com.chinamobile.icontacts.im.recent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.message.MessageListActivity;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.BaseAddress;
import com.chinamobile.icontacts.im.recent.adapter.DetialCallAdapter;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;
import com.chinamobile.icontacts.im.util.Patterns;
import com.chinamobile.icontacts.im.util.iContactStats;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class RecentCallsDetailsActivity extends Activity implements View.OnClickListener {

	/**
	 * Column order here must match PERSON_ID_COLUMN_INDEX and NAME_COLUMN_INDEX.
	 */
	static final String[] PHONES_PROJECTION = new String[] { ContactsContract.PhoneLookup._ID,
			ContactsContract.PhoneLookup.DISPLAY_NAME, };
	static final int PERSON_ID_COLUMN_INDEX = 0;
	static final int NAME_COLUMN_INDEX = 1;

	private TextView mTextView1;
	private TextView mTextView2;
	private TextView mTextView3;
	private Button mButton1;
	private Button mButton2;
	private Button mButton3;
	private Button mButton4;
	private Button mButton5;

	private ImageView mImageView1;
	private ListView mListView;

	private DetialCallAdapter mAdapter;
	private ViewGroup mViewGroup;
	private Context mContext;
	private ContactPhotoLoader mPhotoLoader;

	private String name;
	private long personId;
	private String number;

	public static final int MENU_ID = Menu.FIRST;
	public static final int MENU_ITEM_ADD = Menu.FIRST + 1;
	public static final int MENU_ITEM_ADD_TO_EXIST = Menu.FIRST + 2;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies when the window is built.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setTheme(android.R.style.Theme_Light);
		} else {
			setTheme(android.R.style.Theme_Holo_Light);
		}
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recent_calls_deteails);
		mContext = this;
		mPhotoLoader = ContactPhotoLoader.getInstance();
		number = getIntent().getStringExtra("number");
		mListView = (ListView) findViewById(R.id.list);
		mListView.setDivider(null);
		mButton1 = (Button) findViewById(R.id.call_detial_clear);
		mButton2 = (Button) findViewById(R.id.call_detial_ok_delete_selection);
		mButton3 = (Button) findViewById(R.id.call_detial_cancel_delete_selection);
		if (Build.VERSION.SDK_INT >= 14) {
			mButton2.setBackgroundResource(R.drawable.contactsearch);
			mButton3.setBackgroundResource(R.drawable.contactsearch);
		}
		mButton4 = (Button) findViewById(R.id.call_detial_list_call);
		mButton5 = (Button) findViewById(R.id.call_detial_list_send);
		mViewGroup = (ViewGroup) findViewById(R.id.call_detial_delete_bottom_bar);
		mTextView1 = (TextView) findViewById(R.id.call_detial_list_name);
		// The header shows the stranger label until onResume finds a contact name.
		mTextView1.setText(getResources().getString(R.string.recent_detial_stranger));
		mTextView2 = (TextView) findViewById(R.id.call_detial_list_number);
		mTextView3 = (TextView) findViewById(R.id.call_detial_delete_tips);
		mImageView1 = (ImageView) findViewById(R.id.call_detial_list_header);
		mButton1.setOnClickListener(this);
		mButton2.setOnClickListener(this);
		mButton3.setOnClickListener(this);
		mButton4.setOnClickListener(this);
		mButton5.setOnClickListener(this);
		mAdapter = new DetialCallAdapter(RecentCallsDetailsActivity.this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		personId = 0;
		name = null;
		if (null != number) {
			// Only the first matching contact row is used.
			Cursor phonesCursor = getContentResolver().query(
					Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					PHONES_PROJECTION, null, null, null);
			if (null != phonesCursor && phonesCursor.moveToFirst()) {
				personId = phonesCursor.getLong(PERSON_ID_COLUMN_INDEX);
				name = phonesCursor.getString(NAME_COLUMN_INDEX);
			}
			ApplicationUtils.closeCursor(phonesCursor);
		}

		// personId and name are reset on each resume, so they only hold the latest lookup. A zero
		// id means no contact, so no photo is shown.
		if (0 != personId)
			mPhotoLoader.loadPhoto(mImageView1, personId);
		else
			mImageView1.setImageDrawable(null);

		if (null != name)
			mTextView1.setText(name);
		else
			mTextView1.setText(getResources().getString(R.string.recent_detial_stranger));

		if (null != number)
			mTextView2.setText(number);
		// The list is rebuilt on every resume, so call log changes made elsewhere show up when
		// returning.
		new FutureTask().execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_detial_clear:
			// Only shows the confirm bar; nothing is deleted until the OK button is pressed.
			mViewGroup.setVisibility(View.VISIBLE);
			if (null != name)
				mTextView3.setText(getString(R.string.call_recent_list_del_tips1, name));
			else
				mTextView3.setText(getString(R.string.call_recent_list_del_tips));

			mButton4.setEnabled(false);
			mButton5.setEnabled(false);
			break;
		case R.id.call_detial_ok_delete_selection:
			// Removes every call log entry whose number PHONE_NUMBERS_EQUAL treats as the same
			// number, then closes the screen.
			getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI,
					"PHONE_NUMBERS_EQUAL(number,?)", new String[] { number });
			mButton4.setEnabled(true);
			mButton5.setEnabled(true);
			finish();
			break;
		case R.id.call_detial_cancel_delete_selection:
			mViewGroup.setVisibility(View.GONE);
			mButton4.setEnabled(true);
			mButton5.setEnabled(true);
			break;
		case R.id.call_detial_list_call:
			// ACTION_CALL places the call directly and requires the CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
			startActivity(intent);
			break;
		case R.id.call_detial_list_send:
			// Messaging is only offered for numbers matching Patterns.PHONE; otherwise a toast
			// shows the rejected number.
			if (isPhone(this.number)) {
				startActivity(MessageListActivity.createIntent(mContext, this.number));
			} else {
				Toast.makeText(this,
						getString(R.string.recent_tips_illegal_number, this.number),
						Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * matches requires the whole string to fit the pattern, and the number must be non-null.
	 */
	public boolean isPhone(String number) {
		Matcher match = Patterns.PHONE.matcher(number);
		return match.matches();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ITEM_ADD, 0, R.string.actiont_add_contacts);
		menu.add(0, MENU_ITEM_ADD_TO_EXIST, 0, R.string.actiont_add_contacts_to_exist);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The add-contact options appear only when the lookup found no contact name.
		if (null == name) {
			menu.findItem(MENU_ITEM_ADD).setVisible(true);
			menu.findItem(MENU_ITEM_ADD_TO_EXIST).setVisible(true);
		} else {
			menu.findItem(MENU_ITEM_ADD).setVisible(false);
			menu.findItem(MENU_ITEM_ADD_TO_EXIST).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_ADD: {
			iContactStats.getInstance(mContext).set_Contact_Operate();
			// Opens the insert screen with the number prefilled.
			Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
			startActivity(intent);
		}
			break;
		case MENU_ITEM_ADD_TO_EXIST: {
			iContactStats.getInstance(mContext).set_Contact_Operate();
			// Wraps the number as an Address of type 2 so IContactIMAccessor can build the
			// insert-or-edit intent.
			List<BaseAddress> l = new ArrayList<BaseAddress>();
			Address address = new Address();
			address.setType(2);
			address.setValue(number);
			l.add(address);

			Intent intent = IContactIMAccessor.getInstance().getInsertOrEditContactIntent(l);
			startActivityForResult(intent, 10);
		}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first dismisses an open confirm bar and re-enables the buttons; only when the
			// bar is hidden does it leave the screen.
			if (mViewGroup.getVisibility() == View.VISIBLE) {
				mViewGroup.setVisibility(View.GONE);
				mButton4.setEnabled(true);
				mButton5.setEnabled(true);
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	class FutureTask extends AsyncTask<Object, Integer, List<CallAdapterData>> {
		@Override
		protected List<CallAdapterData> doInBackground(Object... params) {
			// Runs on a worker thread. The cursor can be closed right after transationData because
			// every row has already been copied into CallAdapterData objects. DEFAULT_SORT_ORDER
			// puts the newest calls first, which keeps same-day calls together for grouping.
			List<CallAdapterData> mData = null;
			Cursor cur = getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
					"PHONE_NUMBERS_EQUAL(number,?)", new String[] { number }, CallLog.Calls.DEFAULT_SORT_ORDER);
			CallDataTransation transation = new CallDataTransation(mContext, cur);
			transation.transationData();
			ApplicationUtils.closeCursor(cur);
			mData = transation.getCallRecentData();
			return mData;

		}

		@Override
		protected void onPostExecute(List<CallAdapterData> result) {
			super.onPostExecute(result);
			// Runs on the main thread, where the adapter may be changed.
			if (result != null)
				mAdapter.changeDataSource(result);
		}

	}

}
