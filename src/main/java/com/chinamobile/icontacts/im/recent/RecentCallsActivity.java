/*
 * Drives the call tab from two loaders and one digit field. onLoadComplete caches each loader's
 * raw list. showCalls and showContacts then rebuild the visible lists from those caches and the
 * current digits. Typing, the all/missed buttons and new loader results all go through these same
 * two methods. Loading starts and stops with the tab's ViewLifeCycle callbacks, and the listeners
 * registered in onCreate are removed in onDestroy.
 */
package com.chinamobile.icontacts.im.recent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.interfaces.ViewLifeCycle;
import com.chinamobile.icontacts.im.message.MessageListActivity;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.BaseAddress;
import com.chinamobile.icontacts.im.model.CallerInfoQuery;
import com.chinamobile.icontacts.im.model.ContactsSource;
import com.chinamobile.icontacts.im.recent.adapter.RecentCallsAdapter1;
import com.chinamobile.icontacts.im.setting.SettingActivity;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话标签页（IContactIMMain 的 tab_recent）：按号码合并的通话记录，可只看未接来电；拨号盘输入数字时，
 * 上方列出姓名拼音或号码匹配的联系人（IContactIMAccessor.runQuery），没有匹配时可新建联系人、
 * 添加到已有联系人或发短信，通话记录只留号码含这些数字的。数据来自 CallLogLoader 和 ContactsLoader，
 * 标签页显示时加载，隐藏时停止。
 */
public class RecentCallsActivity extends Activity implements ViewLifeCycle, View.OnClickListener,
		AdapterView.OnItemClickListener, TextWatcher, Loader.OnLoadCompleteListener<ArrayList<?>> {

	/**
	 * Loader ids given at registration; onLoadComplete uses them to tell the call log result from
	 * the contacts result.
	 */
	private static final int LOADER_CALLS = 0;
	private static final int LOADER_CONTACTS = 1;

	/**
	 * Menu item ids start at Menu.FIRST, which is 1.
	 */
	private static final int MENU_DELETE_ALL = Menu.FIRST;
	private static final int MENU_SETTINGS = Menu.FIRST + 1;

	/** RecentCallsAdapter1 的过滤条件：未接来电的类型（3）只留未接来电，其他数字全部显示 */
	private static final String FILTER_MISSED = String.valueOf(CallLog.Calls.MISSED_TYPE);
	private static final String FILTER_ALL = "0";

	/** 拨号盘按键和它输入的字符 */
	private static final int[] KEYS = { R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
			R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound };
	/**
	 * Matched to KEYS by index: the key at KEYS[i] types KEY_CHARS.charAt(i), so KEYS[9] (star)
	 * types '*' and KEYS[10] (zero) types '0'.
	 */
	private static final String KEY_CHARS = "123456789*0#";

	private Context mContext;
	private IContactIMAccessor mAccessor;
	private EditText mDigits;
	private ListView mCallsList;
	private ListView mContactsList;
	private View mCallsEmpty;
	private View mContactsEmpty;
	private View mKeypad;
	private View mAllButton;
	private View mMissedButton;
	private RecentCallsAdapter1 mCallsAdapter;
	private ContactFilterAdapter mContactsAdapter;

	/** CallLogLoader 给的通话记录（CallerInfoQuery），未加载时为 null */
	private ArrayList<?> mCalls;
	/** ContactsLoader 给的联系人（ContactsSource），未加载时为 null */
	private ArrayList<?> mContacts;
	private String mFilter = FILTER_ALL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recent_calls);
		mContext = this;
		mAccessor = IContactIMAccessor.getInstance();
		mDigits = (EditText) findViewById(R.id.digits);
		mCallsList = (ListView) findViewById(R.id.recent_list);
		mContactsList = (ListView) findViewById(R.id.contacts_list);
		mCallsEmpty = findViewById(R.id.recent_empty);
		mContactsEmpty = findViewById(R.id.contacts_empty);
		mKeypad = findViewById(R.id.dial_keypad);
		mAllButton = findViewById(R.id.alllog);
		mMissedButton = findViewById(R.id.missedcall);

		mCallsAdapter = new RecentCallsAdapter1(this, ContactPhotoLoader.getInstance());
		// Shows the empty view whenever the adapter reports zero rows after a change it signals.
		mCallsAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				mCallsEmpty.setVisibility(mCallsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onInvalidated() {
				// Invalidation is treated like a change, so the empty view is checked again in
				// both cases.
				onChanged();
			}
		});
		mCallsList.setAdapter(mCallsAdapter);
		mCallsList.setOnItemClickListener(this);
		mContactsAdapter = new ContactFilterAdapter();
		mContactsList.setAdapter(mContactsAdapter);
		mContactsList.setOnItemClickListener(this);

		for (int id : KEYS) {
			findViewById(id).setOnClickListener(this);
		}
		int[] buttons = { R.id.dial_action_call, R.id.backspace, R.id.toggle, R.id.alllog, R.id.missedcall,
				R.id.action_add_contact, R.id.action_add_exist_contact, R.id.action_sms };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		// "All" is selected at start, which matches the initial value of mFilter.
		mAllButton.setSelected(true);
		// Every edit to the digits, whether from the keypad, backspace or typing, reaches
		// afterTextChanged.
		mDigits.addTextChangedListener(this);

		// Registering only subscribes to results; the loaders are started in onViewShow.
		CallLogLoader.getInstance().registerListener(LOADER_CALLS, this);
		ContactsLoader.getInstance().registerListener(LOADER_CONTACTS, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loaders come from getInstance, so they are stopped and this activity unregistered
		// before it goes away; otherwise they would keep calling back into it.
		CallLogLoader.getInstance().stopLoading();
		CallLogLoader.getInstance().unregisterListener(this);
		ContactsLoader.getInstance().stopLoading();
		ContactsLoader.getInstance().unregisterListener(this);
		mCallsAdapter.stopRequestProcessing();
	}

	@Override
	public void onViewShow() {
		CallLogLoader.getInstance().startLoading();
		ContactsLoader.getInstance().startLoading();
	}

	@Override
	public void onViewHide() {
		CallLogLoader.getInstance().stopLoading();
		ContactsLoader.getInstance().stopLoading();
	}

	@Override
	public void onLoadComplete(Loader<ArrayList<?>> loader, ArrayList<?> data) {
		// Any id other than LOADER_CALLS is treated as the contacts result.
		if (loader.getId() == LOADER_CALLS) {
			mCalls = data;
			showCalls();
		} else {
			mContacts = data;
			// Matches are computed again from the new contact list and the current digits.
			showContacts();
			// 联系人有变化：通话记录重新查找来电者的姓名
			showCalls();
		}
	}

	/**
	 * 通话记录：输入了数字时只留号码含这些数字的，再按全部或未接过滤
	 */
	private void showCalls() {
		// Until the first call log result arrives there is nothing to filter, so the list is left
		// as it is.
		if (mCalls == null) {
			return;
		}
		String digits = mDigits.getText().toString();
		ArrayList<CallerInfoQuery> calls = new ArrayList<CallerInfoQuery>();
		for (Object item : mCalls) {
			CallerInfoQuery call = (CallerInfoQuery) item;
			// This is a substring match, not a prefix match: typing 38 keeps both 13800 and 01388.
			// Calls with a null number are dropped only while digits are entered.
			if (digits.length() == 0 || (call.getNumber() != null && call.getNumber().contains(digits))) {
				calls.add(call);
			}
		}
		// The adapter gets a new list each time, so filtering never changes the cached mCalls.
		mCallsAdapter.changeDataSource(calls);
		// The all/missed filter runs on the digit-filtered list, so the two filters apply
		// together.
		mCallsAdapter.getFilter().filter(mFilter);
	}

	/**
	 * 输入了数字时列出匹配的联系人，没有匹配的联系人时给出新建、添加和发短信
	 */
	private void showContacts() {
		String digits = mDigits.getText().toString();
		// With no digits, both the match list and the no-match actions are hidden.
		if (digits.length() == 0) {
			mContactsList.setVisibility(View.GONE);
			mContactsEmpty.setVisibility(View.GONE);
			return;
		}
		List<?> matches = mAccessor.runQuery(mContacts, digits);
		mContactsAdapter.setItems(matches);
		// An empty result swaps the match list for the no-match actions: new contact, add to an
		// existing contact, or SMS.
		mContactsList.setVisibility(matches.isEmpty() ? View.GONE : View.VISIBLE);
		mContactsEmpty.setVisibility(matches.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both lists are filtered again from the cached data, and no reload is requested.
		showCalls();
		showContacts();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Keypad buttons are checked first and return early, so the switch below sees only the
		// other buttons.
		for (int i = 0; i < KEYS.length; i++) {
			if (id == KEYS[i]) {
				// Appending fires afterTextChanged, which filters both lists again.
				mDigits.append(KEY_CHARS.substring(i, i + 1));
				return;
			}
		}
		String digits = mDigits.getText().toString();
		switch (id) {
		case R.id.dial_action_call:
			// An empty field shows a hint instead of dialing.
			if (digits.length() == 0) {
				Toast.makeText(mContext, R.string.recent_enter_number_tips, Toast.LENGTH_SHORT).show();
			} else {
				call(digits);
			}
			break;
		case R.id.backspace:
			if (digits.length() > 0) {
				// Removes only the last character; the change listener then filters the lists
				// again.
				mDigits.getText().delete(digits.length() - 1, digits.length());
			}
			break;
		case R.id.toggle:
			mKeypad.setVisibility(mKeypad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.alllog:
		case R.id.missedcall:
			// The two buttons act as a pair: the tapped one is selected, the other cleared, and
			// the calls are shown again with the new filter.
			mFilter = id == R.id.missedcall ? FILTER_MISSED : FILTER_ALL;
			mAllButton.setSelected(id == R.id.alllog);
			mMissedButton.setSelected(id == R.id.missedcall);
			showCalls();
			break;
		case R.id.action_add_contact:
			// The typed digits are filled in ahead of time as a mobile number.
			startActivity(mAccessor.getCreateContactIntent(asAddresses(digits)));
			break;
		case R.id.action_add_exist_contact:
			startActivity(mAccessor.getInsertOrEditContactIntent(asAddresses(digits)));
			break;
		case R.id.action_sms:
			// matches() must fit the whole string, so any input containing '*' or '#' is rejected
			// with a message that shows the input.
			if (Patterns.PHONE.matcher(digits).matches()) {
				startActivity(MessageListActivity.createIntent(mContext, digits));
			} else {
				Toast.makeText(mContext, getString(R.string.recent_tips_illegal_number, digits), Toast.LENGTH_LONG)
						.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 点通话记录或联系人就拨打它的号码
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item comes from the clicked list's own adapter, so this one handler serves both the
		// call list and the contact matches.
		Object item = parent.getAdapter().getItem(position);
		if (item instanceof CallerInfoQuery) {
			call(((CallerInfoQuery) item).getNumber());
		} else if (item instanceof ContactsSource) {
			call(((ContactsSource) item).getNumber());
		}
	}

	private void call(String number) {
		// ACTION_CALL dials at once instead of opening the dialer, and it needs the call-phone
		// permission.
		startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
	}

	/**
	 * 号码作为手机号（类型 2），供新建或编辑联系人的界面预先填入
	 */
	private static List<BaseAddress> asAddresses(String number) {
		// Returns a one-element list even when the digits are empty.
		List<BaseAddress> addresses = new ArrayList<BaseAddress>();
		Address address = new Address();
		address.setType(2);
		address.setValue(number);
		addresses.add(address);
		return addresses;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_DELETE_ALL, 0, R.string.menu_delete_all_recentcalls)
				.setIcon(R.drawable.menu_delete_all_recentcalls);
		menu.add(0, MENU_SETTINGS, 1, R.string.menu_settings).setIcon(R.drawable.menu_setting);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE_ALL:
			// Asks for confirmation first; the cancel button only closes the dialog.
			new AlertDialog.Builder(mContext).setMessage(R.string.confirm_delete_call_records)
					.setPositiveButton(R.string.call_recent_list_del_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A null selection matches every row, so the whole call log is
							// removed.
							getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
						}
					}).setNegativeButton(R.string.call_recent_list_del_cancel, null).show();
			break;
		case MENU_SETTINGS:
			startActivity(SettingActivity.createIntent(mContext));
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 拨号盘匹配到的联系人：头像、姓名、拼音和号码，与输入匹配的部分标红
	 */
	private class ContactFilterAdapter extends BaseAdapter {

		/**
		 * Starts empty, so getCount works before the first match arrives.
		 */
		private List<?> mItems = new ArrayList<Object>();

		void setItems(List<?> items) {
			// Keeps a reference to the given list rather than a copy.
			mItems = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are recycled through convertView, and every field below is set each time, so no
			// stale text or photo is left behind.
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.contact_filter_list_item, parent, false);
			}
			ContactsSource source = (ContactsSource) mItems.get(position);
			((TextView) view.findViewById(R.id.TextView01)).setText(source.getName());
			((TextView) view.findViewById(R.id.TextView02)).setText(
					source.getNameSpan() != null ? source.getNameSpan() : source.getPinyin());
			((TextView) view.findViewById(R.id.TextView03)).setText(
					source.getNumberSpan() != null ? source.getNumberSpan() : source.getNumber());
			// The photo is loaded by contact id into this row's recycled ImageView.
			ContactPhotoLoader.getInstance().loadPhoto((ImageView) view.findViewById(R.id.ImageView01),
					source.getContactId());
			return view;
		}
	}
}
