/*
 * Lists groups of duplicate raw contacts, one row per key of the first map, and merges a group
 * when its row's button is pressed. Each row holds one child view per raw contact, showing the
 * name and the phone numbers. The merge runs on a background thread: all entries are folded into
 * one RawContact and inserted through IContactIMAccessor, the key is removed from all three maps,
 * the original raw contacts are deleted in batches, and message 1 goes to the handler from
 * setHandler. notifyDataSet then rebuilds the row keys from the first map and notifies both the
 * listener and the ListView.
 */
package com.chinamobile.icontacts.im.setting;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.model.CapacityContact;
import com.chinamobile.icontacts.im.model.RawContact;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;
import com.chinamobile.icontacts.im.util.DuplicateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MapAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Three maps keyed by the same string; a merge removes that key from all of them, and the
     * caller holds the same map objects.
     */
    private HashMap<String, List<RawContact>> mData1;
    private HashMap<String, RawContact> mData2;
    private HashMap<String, List<Long>> mData3;
    private ContentResolver cr;
    private DataSetnotify mNotify;
    /**
     * Copy of mData1's keys in HashMap iteration order; rows index into it, and it is only rebuilt
     * in notifyDataSet, not when a merge removes a key.
     */
    private List<String> keys;
    /**
     * Receives message 1 after each merge, so it has to be set before any merge button is pressed.
     */
    private Handler handler;
    private ContactPhotoLoader photoLoader;
    private byte[] bitmapTemp = null;
    private Bitmap bitmap;

    @SuppressWarnings("unchecked")
    public MapAdapter(Context context, HashMap<String, List<RawContact>> data1,
                      HashMap<String, RawContact> data2, HashMap<String, List<Long>> data3,
                      DataSetnotify notify) {
        this.mData1 = data1;
        this.mData2 = data2;
        this.mData3 = data3;
        Iterator<String> iterator = mData1.keySet().iterator();
        keys = new ArrayList<String>();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }

        this.mContext = context;
        cr = mContext.getContentResolver();
        this.mNotify = notify;
        photoLoader = ContactPhotoLoader.getInstance();

    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public String getItem(int position) {
        return keys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated every time instead of reusing convertView, so the child views
        // added by setViewValue never stack up on a recycled row.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.setting_repeat_scroll, parent,
                false);
        bindView(position, convertView);
        return convertView;
    }

    private void bindView(final int position, View view) {
        View items = view.findViewById(R.id.items);
        setViewValue(view, items, mData1.get(getItem(position)));
    }

    /**
     * parent is the row holding the button, view is the container that gets one child per entry,
     * and every entry has to be a CapacityContact for the casts to work.
     */
    public void setViewValue(final View parent, View view, final List<RawContact> data) {
        Button btn = (Button) parent.findViewById(R.id.btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The merge does database work, so it runs off the UI thread; any exception, a
                // failed cast included, is caught and printed below.
                new Thread() {
                    @Override
                    public void run() {
                        try {

                            RawContact oldrc = new RawContact();
                            HashSet<String> mobile = new HashSet<String>();
                            HashSet<String> email = new HashSet<String>();
                            HashSet<String> groups = new HashSet<String>();
                            List<Long> dirty = new ArrayList<Long>();
                            int size = data.size();
                            for (int i = 0; i < size; i++) {
                                CapacityContact temp_different = (CapacityContact) data.get(i);
                                if (i == 0) {

                                    // The first entry's display name becomes the merged name, and
                                    // it is also the key removed from the maps after the insert.
                                    oldrc.setName(temp_different.getDisplayName());
                                }
                                // When several entries have a photo, the last one wins.
                                if (temp_different.isHasPhoto() == 1) {
                                    oldrc.setHasPhoto(1);
                                    oldrc.setData(temp_different.getData());
                                }

                                if (temp_different.getMobile() != null) {
                                    mobile.addAll(temp_different.getMobile());
                                }

                                if (temp_different.getEmail() != null) {
                                    email.addAll(temp_different.getEmail());
                                }

                                if (temp_different.getGroups() != null) {
                                    groups.addAll(temp_different.getGroups());
                                }

                                // Ids of every merged raw contact, deleted only once the new
                                // contact is inserted.
                                dirty.add(temp_different.getRawContactId());
                            }
                            oldrc.setMobile(mobile);
                            oldrc.setEmail(email);
                            oldrc.setGroups(groups);
                            // bitmapTemp replaces the photo copied in the loop only when it is
                            // set.
                            if (bitmapTemp != null) {
                                oldrc.setData(bitmapTemp);
                                oldrc.setHasPhoto(1);
                            }

                            // The merged contact is inserted first; if that fails, the originals
                            // and the maps stay as they are and no message is sent.
                            if (!IContactIMAccessor.getInstance().newInsertWithValues(cr, oldrc)) {
                                return;
                            }
                            // The maps are cleared by the merged name, so a key only goes if it
                            // equals the first entry's display name.
                            mData1.remove(oldrc.getName());
                            mData2.remove(oldrc.getName());
                            mData3.remove(oldrc.getName());
                            reContact(cr, dirty);

                            // Only the maps change here; the row list is refreshed once the
                            // handler's owner calls notifyDataSet.
                            handler.sendEmptyMessage(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            interrupt();
                        }
                    }

                }.start();
            }

        });

        // A null list adds no children, but the button still gets its listener.
        if (data != null) {
            int size = data.size();
            for (int i = 0; i < size; i++) {
                RawContact rc = data.get(i);
                View vChild = LayoutInflater.from(mContext).inflate(
                        R.layout.setting_repeat_view_center, null);
                ((ViewGroup) view).addView(vChild);
                TextView tvName = (TextView) vChild.findViewById(R.id.tv_setting_name);
                TextView tvPhone = (TextView) vChild.findViewById(R.id.tv_setting_phone);

                tvName.setText(DuplicateUtils.formatEllipsisText(
                        ((CapacityContact) rc).getDisplayName(), 4));
                HashSet<String> mobile = ((RawContact) rc).getMobile();
                if (mobile != null && !mobile.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    int j = 0;
                    int length = mobile.size();

                    if (mobile != null) {
                        Iterator<String> it = mobile.iterator();
                        while (it.hasNext()) {
                            String s = (String) it.next();
                            sb.append(DuplicateUtils.formatEllipsisText(s, 12));

                            // A newline goes between numbers but not after the last, so three
                            // numbers give two newlines; HashSet order decides which comes first.
                            if (j != length - 1) {
                                sb.append("\n");
                            }
                            j++;
                        }
                    }

                    tvPhone.setText(sb.toString());
                }

                // The last child hides its divider.
                if (i == size - 1) {
                    vChild.findViewById(R.id.divider).setVisibility(View.GONE);
                }
            }

        }

    }

    /**
     * Deletes the raw contacts as a sync adapter, sending a batch once the list passes 50
     * operations. For example, 120 ids go as 51, 51 and then 18. A failed batch is printed and
     * cleared and the rest still run; the final applyBatch runs even when the list is empty.
     */
    public static void reContact(ContentResolver cr, List<Long> dirty) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < dirty.size(); i++) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newDelete(addCallerIsSyncAdapterParameter(ContentUris.withAppendedId(
                            ContactsContract.RawContacts.CONTENT_URI, dirty.get(i)))).withYieldAllowed(true);
            operationList.add(builder.build());
            if (operationList.size() > 50) {
                // 分批删除
                try {
                    cr.applyBatch(ContactsContract.AUTHORITY, operationList);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    operationList.clear();
                }
            }
        }
        try {
            cr.applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            operationList.clear();
        }

    }

    /**
     * With CALLER_IS_SYNCADAPTER set to true, the contacts provider removes the raw contact
     * outright instead of only marking it deleted for sync.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Rebuilds the row keys from mData1 and lets mNotify update its labels before the ListView
     * redraws.
     */
    public void notifyDataSet() {
        keys.clear();
        Iterator<String> iterator = mData1.keySet().iterator();
        keys = new ArrayList<String>();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        if (mNotify != null) {
            mNotify.notifyDataSet();
        }
        this.notifyDataSetChanged();
    }

}
