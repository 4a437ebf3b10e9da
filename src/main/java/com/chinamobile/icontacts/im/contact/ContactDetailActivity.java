/*
 * Shows the details of one contact: either a phone-stored contact loaded by raw id through
 * IContactIMAccessor, or a SIM contact built from the name and number carried in the launching
 * intent. onCreate binds the views and click listeners once. onStart registers for contact content
 * changes and calls initData, which fills in the name, photo, groups, ringtone, call and message
 * counts and the phone and email rows; each content change reruns initData. Per-number call and
 * message counts are cached as "number,count" strings, and the click handlers split them to choose
 * between a picker dialog and a direct launch. A ringtone picked in the picker is saved against
 * the contact's raw id and then reloaded.
 */
package com.chinamobile.icontacts.im.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.contact.util.ContactUtils;
import com.chinamobile.icontacts.im.contact.util.GroupList;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.message.MessageListActivity;
import com.chinamobile.icontacts.im.message.data.Conversation;
import android.provider.Telephony;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.observer.BaseContentObserver;
import com.chinamobile.icontacts.im.observer.ContactsObserver;
import com.chinamobile.icontacts.im.recent.RecentCallsDetailsActivity;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;
import com.chinamobile.icontacts.im.util.ContextAdapter;
import com.chinamobile.icontacts.im.util.RingToneUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailActivity extends Activity implements
		BaseContentObserver.OnContentChangeListener, View.OnClickListener {
	/**
	 * Intent extra key set by both createIntent overloads; initData branches on the values
	 * "MOBILE_CONTACT" and "SIM_CONTACT".
	 */
	private static final String ACCOUT_TYPE = "ACCOUT_TYPE";
	public static final String SIM_NAME = "SIM_NAME";
	public static final String SIM_NUMBER = "SIM_NUMBER";
	/**
	 * NUMBER and COUNT index the two fields of a split "number,count" entry.
	 * createMultiCountDialog also uses them as a type flag, where NUMBER opens call details and
	 * any other value opens the message list.
	 */
	private static final int NUMBER = 0;
	private static final int COUNT = 1;
	/**
	 * Request code for the ringtone picker, matched in onActivityResult.
	 */
	public static final int RINGTONE_PICKED = 1;
	private Button mBtnEditContact = null;
	private Button mBtnDeleteContact = null;
	private Button mBtnSendCard = null;
	private Button mBtnSendMessage = null;
	private Context mContext = null;
	private DetailContact mDetailContact = null;
	private LinearLayout mContactInfoLayout = null;
	private RelativeLayout mRingLayout = null;
	private TextView mTxtRingName = null;
	/**
	 * String form of the contact's ringtone URI, handed to the picker intent; it is set only when
	 * loadRing finds a URI or when a pick comes back.
	 */
	private String mCustomRingtone = null;
	private String mDefaultRingTitle = null;
	private IContactIMAccessor mAccessor = null;
	private RelativeLayout mMessageCountLayout = null;
	private RelativeLayout mGroupLayout = null;
	private TextView txtMessageCount = null;
	private TextView mTxtRecentCount = null;
	/**
	 * Total call records across all the contact's numbers, recomputed by loadRecentCallCount and
	 * checked before the call history is opened.
	 */
	private int mCallLogCount = 0;
	private TextView mTxtGroupsName = null;
	private RelativeLayout mCallCountLayout = null;
	/**
	 * Total SMS count across the contact's phone numbers, recomputed by loadRecentMessageCount.
	 */
	private int mMessageCount = 0;
	private TextView mTxtName = null;
	private ImageView mImgContactPhoto = null;
	/**
	 * One "number,count" entry per number with at least one SMS; a size above one makes the click
	 * handler show a picker instead of opening the thread directly.
	 */
	private List<String> mMessageCountList = new ArrayList<String>();
	/**
	 * One "number,count" entry per number with at least one call record, used the same way by
	 * startSeeRecentCall.
	 */
	private List<String> mCallsCountList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_detail_activity);
		// initVar must run before initData, which runs later in onStart, because it sets mAccessor
		// and the default ring title; initView must precede addListener, which sets listeners on
		// the views it finds.
		initVar(this);
		initView();
		addListener();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This listener stays registered from onStart to onStop. A content change in that window
		// reloads everything through onContentChange.
		ContactsObserver.getObserver().addOnContentChangeListener(this);
		initData();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The shared photo loader works only while this activity is in the foreground and is
		// paused again in onPause.
		ContactPhotoLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ContactPhotoLoader.getInstance().pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The listener is removed in onStop, not onPause. Changes made while the activity is
		// paused but still visible still refresh it.
		ContactsObserver.getObserver().removeOnContentChangeListener(this);
	}

	private void addListener() {
		mBtnEditContact.setOnClickListener(this);
		mBtnDeleteContact.setOnClickListener(this);
		mBtnSendCard.setOnClickListener(this);
		mBtnSendMessage.setOnClickListener(this);
		mRingLayout.setOnClickListener(this);
		mMessageCountLayout.setOnClickListener(this);
		mCallCountLayout.setOnClickListener(this);

	}

	private void initView() {
		mTxtName = (TextView) findViewById(R.id.contact_detail_name);
		mImgContactPhoto = (ImageView) findViewById(R.id.contact_detail_header_icon);
		mBtnEditContact = (Button) findViewById(R.id.contact_detail_edit);
		mContactInfoLayout = (LinearLayout) findViewById(R.id.contact_detail_info_layout);
		mTxtRingName = (TextView) findViewById(R.id.conatct_detail_ring_name);
		mBtnDeleteContact = (Button) findViewById(R.id.contact_detail_delete);
		mBtnSendCard = (Button) findViewById(R.id.contact_detail_send_card);
		mBtnSendMessage = (Button) findViewById(R.id.contact_detail_send_message);
		mRingLayout = (RelativeLayout) findViewById(R.id.conatct_detail_ring_layout);
		txtMessageCount = (TextView) findViewById(R.id.contact_detail_message_count);
		mMessageCountLayout = (RelativeLayout) findViewById(R.id.contact_detail_message_count_layout);
		mTxtGroupsName = (TextView) findViewById(R.id.contact_detail_groups_name);
		mTxtRecentCount = (TextView) findViewById(R.id.call_recent_txt_count);
		mCallCountLayout = (RelativeLayout) findViewById(R.id.contact_detail_call_count_layout);
		mGroupLayout = (RelativeLayout) findViewById(R.id.contact_detail_group);
	}

	private void initData() {
		String type = getIntent().getStringExtra(ACCOUT_TYPE);
		// The SIM-contact intent carries no _ID, so rawId falls back to -1 on that path and is not
		// used there.
		int rawId = getIntent().getIntExtra(android.provider.BaseColumns._ID,
				-1);
		// A null result from the accessor shows a toast and closes the activity instead of filling
		// in the views.
		if (type.equals("MOBILE_CONTACT")) {
			mDetailContact = mAccessor.getDetailContact(rawId);
			if (mDetailContact != null) {
				mTxtName.setText(mDetailContact.getName());
				loadContactPhoto();
				loadGroupsName();
				loadRing();
				loadRecentCallCount();
				loadRecentMessageCount();
				initAddressAndEmailLayout();
			} else {
				showErrorMessage();
			}
		} else if (type.equals("SIM_CONTACT")) {
			// SIM contacts skip groups, ringtone and counts; loadSimContactInfo hides those rows.
			loadSimContactInfo();
			initAddressAndEmailLayout();
		}

	}

	private void loadSimContactInfo() {
		mDetailContact = new DetailContact();
		mDetailContact.setName(getIntent().getStringExtra(SIM_NAME));
		Address address = new Address();
		// Type 2 selects the contact_detail_phone icon in initAddressAndEmailLayout.
		address.setType(2);
		address.setValue(getIntent().getStringExtra(SIM_NUMBER));
		mDetailContact.addAddress(address);
		mTxtName.setText(mDetailContact.getName());
		mImgContactPhoto.setImageResource(R.drawable.sim_contact_icon);

		// Leaves only the name, the SIM icon, the send-message button and the number row visible.
		hiddenView();
	}

	private void hiddenView() {
		mBtnEditContact.setVisibility(View.GONE);
		mRingLayout.setVisibility(View.GONE);
		mMessageCountLayout.setVisibility(View.GONE);
		mCallCountLayout.setVisibility(View.GONE);
		mGroupLayout.setVisibility(View.GONE);
		mBtnDeleteContact.setVisibility(View.GONE);
		mBtnSendCard.setVisibility(View.GONE);
	}

	private void showErrorMessage() {
		showToastTips(getString(R.string.contact_detail_exception));
		// The finish is delayed by 3000 ms so the toast is shown before the activity closes.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				ContactDetailActivity.this.finish();
			}
		}, 3000);
	}

	private void loadGroupsName() {
		GroupList groupList = mAccessor.getContactInGroups(mDetailContact
				.getRawId());
		StringBuilder builder = new StringBuilder();
		// Joins the group names with commas and no trailing separator, e.g. groups A and B give
		// "A,B".
		for (int i = 0; i < groupList.size(); i++) {
			builder.append(groupList.get(i).getName());
			if (i != groupList.size() - 1) {
				builder.append(",");
			}
		}
		// An empty builder means the contact is in no group, so the default group label is shown.
		if (TextUtils.isEmpty(builder)) {
			mTxtGroupsName
					.setText(getString(R.string.contact_detail_default_group_name));
		} else {
			mTxtGroupsName.setText(builder.toString());
		}
	}

	private void loadContactPhoto() {
		ContactPhotoLoader.getInstance().loadPhoto(mImgContactPhoto,
				mDetailContact.getId());
	}

	private void initVar(Context context) {
		mContext = context;
		mDefaultRingTitle = getString(R.string.contact_detail_default_ring);
		mAccessor = IContactIMAccessor.getInstance();
	}

	/**
	 * Builds a SIM-contact launch: name and number travel as extras, with no raw id.
	 */
	public static Intent createIntent(Context context, String name,
			String number, String accountType) {
		Intent intent = new Intent(context, ContactDetailActivity.class);
		intent.putExtra(SIM_NAME, name);
		intent.putExtra(SIM_NUMBER, number);
		intent.putExtra(ACCOUT_TYPE, accountType);
		return intent;
	}

	/**
	 * Builds a phone-contact launch keyed by raw id; initData looks up the full contact with it.
	 */
	public static Intent createIntent(Context context, int rawId,
			String accountType) {
		Intent intent = new Intent(context, ContactDetailActivity.class);
		intent.putExtra(android.provider.BaseColumns._ID, rawId);
		intent.putExtra(ACCOUT_TYPE, accountType);
		return intent;
	}

	@Override
	public void onContentChange(int whoChanged) {
		// Reruns the whole load; the row layout and the count lists are cleared first, so repeated
		// calls do not duplicate entries.
		initData();
	}

	public void startEditContactActivity() {
		Intent intent = mAccessor.getEditContactIntent(mDetailContact
				.getRawId());
		// The result for code 12 changes no screen state; the screen is refreshed when onStart
		// calls initData on return.
		startActivityForResult(intent, 12);
	}

	private DialogInterface.OnClickListener contactDeleteOkListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Deletes only this contact's raw id, then closes the screen that showed it.
			List<Integer> ids = new ArrayList<Integer>();
			ids.add(mDetailContact.getRawId());
			mAccessor.deleteContacts(ids);
			finish();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_detail_edit:
			startEditContactActivity();
			break;
		case R.id.contact_detail_delete:
			showDeleteContactDialog();
			break;
		case R.id.contact_detail_send_card:
			sendCard();
			break;
		case R.id.contact_detail_send_message:
			startSendMessage();
			break;
		case R.id.conatct_detail_ring_layout:
			pickRingtone();
			break;
		case R.id.contact_detail_call_count_layout:
			startSeeRecentCall();
			break;
		case R.id.contact_detail_message_count_layout:
			startSeeRecentMessage();

			break;
		default:
			break;
		}
	}

	private void pickRingtone() {
		// The current ringtone string is passed to RingToneUtils to build the picker intent; the
		// result returns under RINGTONE_PICKED.
		startActivityForResult(RingToneUtils
				.createPickRingToneIntent(mCustomRingtone),
				RINGTONE_PICKED);
	}

	private void sendCard() {
		// Serialises mDetailContact into a contact-card string and opens the compose screen with
		// it.
		mContext.startActivity(ComposeMessageActivity.createIntent(mContext,
				ContactUtils.createContactCard(mDetailContact).toString(),
				false));
	}

	private void startSeeRecentCall() {
		// Checks run in order: no numbers gives one toast, no call records gives another, more
		// than one number with calls gives a picker dialog.
		if (mDetailContact.getAddressCount() > 0) {
			if (mCallLogCount > 0) {
				if (mCallsCountList.size() > 1) {
					createMultiCountDialog(mCallsCountList, NUMBER).show();
				} else {
					// Reached when the cached list has at most one entry, so at load time at most
					// one number had calls. Each number is queried again, and details open for
					// every number whose count is now above zero.
					for (int i = 0; i < mDetailContact.getAddressList().size(); i++) {
						int count = mAccessor.getCallRecordCount(mDetailContact
								.getAddress(i).getValue());
						if (count > 0) {
							Intent intent = new Intent(mContext,
									RecentCallsDetailsActivity.class);
							intent.putExtra("number", mDetailContact
									.getAddress(i).getValue());
							intent.putExtra("flags", 1);
							startActivity(intent);
						}
					}
				}
			} else {
				showToastTips(getString(R.string.contact_detail_no_call_count));
			}
		} else {
			showToastTips(getString(R.string.contact_no_phone_tips));
		}

	}

	private void startSeeRecentMessage() {
		if (mDetailContact.getAddressCount() > 0) {
			if (mMessageCount > 0) {
				if (mMessageCountList.size() > 1) {
					createMultiCountDialog(mMessageCountList, COUNT).show();
				} else {
					// The single entry, e.g. "123,5", is trimmed and split so that only "123" is
					// passed to the message list.
					String mPhone = mMessageCountList.get(0).trim()
							.split(",")[0];

					mContext.startActivity(MessageListActivity.createIntent(
							mContext, mPhone));
				}
			} else {
				showToastTips(getString(R.string.contact_detail_no_message_count));
			}
		} else {
			showToastTips(getString(R.string.contact_no_phone_tips));
		}
	}

	private void startSendMessage() {
		// Several numbers need a chooser; exactly one opens its thread directly.
		if (mDetailContact.getAddressCount() > 1) {
			createMultiAddressDialog(mDetailContact.getAddressList()).show();
		} else if (mDetailContact.getAddressCount() > 0) {
			mContext.startActivity(MessageListActivity.createIntent(mContext,
					mDetailContact.getAddress(0).getValue()));
		} else {
			showToastTips(getString(R.string.contact_no_phone_tips));
		}
	}

	private AlertDialog createMultiCountDialog(final List<String> countList,
			final int type) {
		String[] items = new String[countList.size()];
		for (int i = 0; i < countList.size(); i++) {
			// Each entry is split on the comma; the item text is the number followed by the
			// formatted count string, e.g. "123,4" gives "123" plus contact_detail_message_count2
			// filled with "4".
			String[] thing = countList.get(i).split(",");
			items[i] = new StringBuilder(thing[NUMBER]).append(
					getString(R.string.contact_detail_message_count2,
							thing[COUNT])).toString();

		}
		return new AlertDialog.Builder(mContext)
				.setTitle(R.string.contact_detail_message_count_dialog_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tapped entry is split again to recover its number for the chosen
						// destination.
						if (type == NUMBER) {
							Intent intent = new Intent(mContext,
									RecentCallsDetailsActivity.class);
							intent.putExtra("number",
									countList.get(which).split(",")[NUMBER]);
							intent.putExtra("flags", 1);
							startActivity(intent);
						} else {
							mContext.startActivity(MessageListActivity
									.createIntent(mContext, countList.get(which)
											.split(",")[0]));
						}

					}
				}).create();
	}

	private AlertDialog createMultiAddressDialog(final List<Address> addressList) {
		// items is final so the click listener can index the chosen number by position.
		final String[] items = new String[addressList.size()];
		for (int i = 0; i < addressList.size(); i++) {
			items[i] = addressList.get(i).getValue();
		}
		return new AlertDialog.Builder(mContext)
				.setTitle(R.string.contact_detail_message_count_dialog_title)
				.setAdapter(new ContextAdapter(mContext, items),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mContext.startActivity(MessageListActivity
										.createIntent(mContext, items[which]));
							}
						}).create();
	}

	private void showDeleteContactDialog() {
		String message = getString(R.string.contact_delete_message,
				mDetailContact.getName());
		createSimpleDialog(getString(R.string.contact_delete_title), message,
				contactDeleteOkListener).show();
	}

	private AlertDialog createSimpleDialog(String title, String message,
			DialogInterface.OnClickListener okListener) {
		// The negative button has a null listener, so it only dismisses the dialog.
		return new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(
						mContext.getString(R.string.contact_delete_ok),
						okListener)
				.setNegativeButton(
						mContext.getString(R.string.contact_delete_cancel), null)
				.create();
	}

	private void showToastTips(String message) {
		// Null or empty messages produce no toast.
		if (!TextUtils.isEmpty(message)) {
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Phone rows come first, then email rows, all inflated from the same item layout. Backgrounds
	 * are picked so the combined list reads as one block: a lone row gets single, the first gets
	 * first, the last gets last and the rest get middle.
	 */
	private void initAddressAndEmailLayout() {
		final int RESID_SINGLE_LINE_ONLY = R.drawable.single;
		final int RESID_FIRST_LINE = R.drawable.frist;
		final int RESID_MIDDLE_LINE = R.drawable.middle;
		final int RESID_END_LINE = R.drawable.last;
		// Clearing the rows first keeps reloads from stacking duplicate rows.
		mContactInfoLayout.removeAllViews();
		int mMobileSizes = mDetailContact.getAddressCount();
		int mEmailSizes = mDetailContact.getEmailCount();

		for (int i = 0; i < mMobileSizes; i++) {
			LinearLayout mOneLineLayout = null;
			ImageView mHead = null;
			TextView mValue = null;
			ImageView mMessage = null;
        	View view=LayoutInflater.from(mContext).inflate(R.layout.conteact_detial_phone_item, null);
        	mOneLineLayout = (LinearLayout)view.findViewById(R.id.contact_detial_phone_line);
        	mHead = (ImageView)view.findViewById(R.id.contact_detial_phone_type);
        	mMessage =(ImageView)view.findViewById(R.id.contact_detial_phone_call);
        	mMessage.setVisibility(View.VISIBLE);
        	mValue = (TextView)view.findViewById(R.id.contact_detial_phone_number);
			// With both phones and emails present, the last phone row gets middle, never last.
			// Example: 2 phones and 1 email give phone 0 first, phone 1 middle, email 0 last.
			if (mMobileSizes == 1 && mEmailSizes == 0) {
				mOneLineLayout.setBackgroundResource(RESID_SINGLE_LINE_ONLY);
			}

			else if (mMobileSizes > 1 && mEmailSizes == 0) {
				if (i == 0) {
					mOneLineLayout.setBackgroundResource(RESID_FIRST_LINE);
				} else if (i == mMobileSizes - 1) {
					mOneLineLayout.setBackgroundResource(RESID_END_LINE);
				} else {
					mOneLineLayout.setBackgroundResource(RESID_MIDDLE_LINE);
				}
			} else {
				if (i == 0) {
					mOneLineLayout.setBackgroundResource(RESID_FIRST_LINE);
				} else {
					mOneLineLayout.setBackgroundResource(RESID_MIDDLE_LINE);
				}
			}
			// Address type 2 gets the contact_detail_phone drawable, type 1 the
			// contact_detaail_home_phone drawable, and any other type the work drawable.
			if (mDetailContact.getAddress(i).getType() == 2) {
				mHead.setBackgroundResource(R.drawable.contact_detail_phone);
			} else if (mDetailContact.getAddress(i).getType() == 1) {
				mHead.setBackgroundResource(R.drawable.contact_detaail_home_phone);
			} else {
				mHead.setBackgroundResource(R.drawable.contact_detail_work);
			}
			mValue.setText(mDetailContact.getAddress(i).getValue());
			
			// The shown number is captured for the row's listener, which starts ACTION_CALL with a
			// tel: URI when the row is tapped.
			String  phone  = mValue.getText().toString();
			
			View.OnClickListener mPhoneListener = new View.OnClickListener(){           
	              @Override
	              public void onClick(View v) {
	            	  
	            	  if (null != phone) {
	                      
	                      Intent mIntentPhone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
	                      startActivity(mIntentPhone);
	            	  }
	                  
	              }
	         };
	         mOneLineLayout.setOnClickListener(mPhoneListener);
			 mContactInfoLayout.addView(view);
			
		}

		// Email rows get no click listener, and their call icon keeps the layout's default
		// visibility.
		for (int i = 0; i < mEmailSizes; i++) {
			LinearLayout mOneLineLayout = null;
			ImageView mHead = null;
			TextView mValue = null;
			View view=LayoutInflater.from(mContext).inflate(R.layout.conteact_detial_phone_item, null);
        	mOneLineLayout = (LinearLayout)view.findViewById(R.id.contact_detial_phone_line);
        	mHead =(ImageView)view.findViewById(R.id.contact_detial_phone_type);
        	mValue = (TextView)view.findViewById(R.id.contact_detial_phone_number);
			// With phones present, email rows get middle except the last, which gets last. With no
			// phones, 3 emails give first, middle, last.
			if (mEmailSizes == 1 && mMobileSizes == 0) {
				mOneLineLayout.setBackgroundResource(RESID_SINGLE_LINE_ONLY);
			}

			else if (mEmailSizes > 1 && mMobileSizes == 0) {
				if (i == 0) {
					mOneLineLayout.setBackgroundResource(RESID_FIRST_LINE);
				} else if (i == mEmailSizes - 1) {
					mOneLineLayout.setBackgroundResource(RESID_END_LINE);
				} else {
					mOneLineLayout.setBackgroundResource(RESID_MIDDLE_LINE);
				}
			} else {
				if (i == mEmailSizes - 1) {
					mOneLineLayout.setBackgroundResource(RESID_END_LINE);
				} else {
					mOneLineLayout.setBackgroundResource(RESID_MIDDLE_LINE);
				}

			}
			mHead.setBackgroundResource(R.drawable.contact_detail_email);
			mValue.setText(mDetailContact.getEmail(i).getValue());
			mContactInfoLayout.addView(view);
			
		}
	}

	private void loadRecentCallCount() {
		// The total and the list are reset so a reload does not add to the old values.
		mCallLogCount = 0;
		mCallsCountList.clear();
		List<Address> addressList = mDetailContact.getAddressList();
		if (addressList != null && addressList.size() > 0) {
			for (Address address : addressList) {
				int count = mAccessor
						.getCallRecordCount(address.getValue());
				if (count > 0) {
					// Only numbers with calls are listed, e.g. A with 3 calls and B with 0 give
					// ["A,3"] and a total of 3.
					mCallsCountList.add(new StringBuilder(String.valueOf(address.getValue()))
							.append(",").append(count)
							.toString());
					mCallLogCount = mCallLogCount + count;
				}
			}
			// The label is updated only when the contact has at least one number; otherwise the
			// previous text stays.
			mTxtRecentCount.setText(getString(
					R.string.contact_detail_recent_call_count, mCallLogCount));
		}

	}

	private void loadRecentMessageCount() {
		List<Address> addressList = mDetailContact.getAddressList();
		mMessageCountList.clear();
		mMessageCount = 0;
		if (addressList != null) {
			int len = addressList.size();
			for (int i = 0; i < len; i++) {
				String number = addressList.get(i).getValue();
				// Numbers that MessageUtils.isPhone rejects are not counted.
				if (MessageUtils.isPhone(number)) {
					// getOrCreateThreadId returns the existing thread id for the number or creates
					// one; the id is narrowed to int for the accessor's count query.
					int count = mAccessor.getSmsCountByThreadId((int) Telephony.Threads
							.getOrCreateThreadId(mContext, number));
					if (count > 0) {
						mMessageCountList.add(new StringBuilder(String.valueOf(number))
								.append(",").append(count).toString());
						mMessageCount = mMessageCount + count;
					}
				}

			}
			// Runs once after all lookups whenever the address list is non-null.
			Conversation.asyncDeleteObsoleteThreads(mContext);
		}
		// Always set, showing 0 when no number has messages.
		txtMessageCount.setText(getString(
				R.string.contact_detail_message_count, mMessageCount));
	}

	private void loadRing() {
		// The accessor returns the stored ringtone URI for this raw id, or null; the default title
		// is shown whenever no Ringtone can be resolved.
		Uri mRingUri = mAccessor.getRingtoneUri(mDetailContact
				.getRawId());
		Ringtone ringtone = null;
		if (mRingUri != null) {
			mCustomRingtone = mRingUri.toString();
			ringtone = RingToneUtils
					.getRingTone(mContext, mRingUri);
		}
		if (ringtone != null) {
			mTxtRingName.setText(ringtone.getTitle(mContext));
		} else {
			mTxtRingName.setText(mDefaultRingTitle);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without data are ignored for every request code.
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case RINGTONE_PICKED:
				// The picked URI is converted by RingToneUtils, saved against the raw id, and then
				// read back by loadRing to refresh the title.
				final Uri pickedUri = (Uri) data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				mCustomRingtone = RingToneUtils.getPickedRingTone(pickedUri);
				RingToneUtils.saveRingToneData(mCustomRingtone,
						mDetailContact.getRawId());
				loadRing();
				break;
			case 12:
				@SuppressWarnings("unused")
				int mRowId = (int) ContentUris.parseId(data.getData());
				break;
			default:
				break;
			}
		}
	}
}
