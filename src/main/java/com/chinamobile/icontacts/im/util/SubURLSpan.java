/*
 * A clickable link span for message text that offers phone actions for tel: links and opens any
 * other link in a viewer. Clicking a tel: link stores the number and shows a dialog of four
 * choices whose positions 0 to 3 match the cases in manyOperateMenuListener: call, send a message,
 * create a contact, or add to an existing contact. Other links go out as an ACTION_VIEW intent
 * tagged with this app's package name, letting a browser reuse one window for this app.
 */
package com.chinamobile.icontacts.im.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Browser;
import android.provider.Contacts;
import android.text.style.URLSpan;
import android.view.View;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.message.MessageListActivity;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.BaseAddress;

import java.util.ArrayList;
import java.util.List;

public class SubURLSpan extends URLSpan {
	private Context mContext;
	private String mPhone;
	public SubURLSpan(Parcel src) {
		super(src);
		
	}

	public SubURLSpan(Context context, String url) {
		super(url);
		mContext = context;
	}
	@Override
	public void onClick(View widget) {
		Uri uri = Uri.parse(getURL());
        String what = uri.getScheme();
        if(what.equals("tel")){
        	mPhone = uri.toString().substring(what.length() + 1);
        	// The order of these four strings must match the case numbers in
        	// manyOperateMenuListener.
        	createContextMenu(new ContextAdapter(mContext,
					new String[] {
							mContext.getString(R.string.msg_menu_call_phone),
							mContext.getString(R.string.msg_menu_sender_sms),
							mContext.getString(R.string.msg_menu_add_contact),
							mContext
									.getString(R.string.msg_menu_add_existing_contact) }),
					manyOperateMenuListener).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());
            mContext.startActivity(intent);
        }
	}
	private Dialog createContextMenu(ContextAdapter contextAdapter,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(mContext).setTitle(
				mContext.getString(R.string.msg_menu_options)).setAdapter(
				contextAdapter, listener).create();
	}
	private DialogInterface.OnClickListener manyOperateMenuListener = 
		new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:{
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel://" + MessageUtils.addressFilter(mPhone)));
				mContext.startActivity(intent);
				return;
			}
			case 1:{
				mContext.startActivity(MessageListActivity.createIntent(mContext, mPhone));
				return;
			}
			case 2:{
				startNewContact();
				return;
			}
			case 3:{
				startAddContact();
				return;
			}
			default:
				break;
			}
		}
		
	};
	/**
	 * start new contact
	 */
	private void startNewContact(){
		iContactStats.getInstance(mContext).set_Contact_Operate();
		// Opens the legacy Contacts.People insert screen, prefilled through its phone and
		// phone_type extras, where type 2 is mobile.
		Intent intent = new Intent(Intent.ACTION_INSERT,
				Contacts.People.CONTENT_URI);
		intent.putExtra("phone", mPhone);
		intent.putExtra("phone_type", 2);
		mContext.startActivity(intent);
	}
	/**
	 * start add contact
	 */
	private void startAddContact(){
		iContactStats.getInstance(mContext).set_Contact_Operate();
		// The single mobile address is wrapped in a list because the accessor builds its intent
		// from a list of addresses.
		List<BaseAddress> list = new ArrayList<BaseAddress>();
		Address address = new Address();
		// mobile number type
		address.setType(2);
		address.setValue(mPhone);
		list.add(address);
		Intent intent = IContactIMAccessor.getInstance()
                .getInsertOrEditContactIntent(list);
		mContext.startActivity(intent);
	}
}
