/*
 * Backs a message list view with a MessageList held in memory. getView reuses or creates a
 * MessageListItem and binds the message at that position, while changeDataSet and remove change
 * the list and refresh the view. The flag and tag given at construction are passed unchanged to
 * every new row.
 */
package com.chinamobile.icontacts.im.message.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.chinamobile.icontacts.im.app.BaseItem;
import com.chinamobile.icontacts.im.message.data.MessageList;
import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.view.MessageListItem;
import com.chinamobile.icontacts.im.util.LogCat;

public class MessageListAdapter extends BaseAdapter {
    public static final String TAG = MessageListAdapter.class.getSimpleName();
    private Context mContext;
    private MessageList mMessageList;
    private int mFlag;
    private int mTag;
    /**
     * With this constructor mTag keeps its default of 0.
     */
    public MessageListAdapter(Context mContext, MessageList data, int mFlag) {
        initVar( mContext, mFlag);
        mMessageList = data;
    }

    public MessageListAdapter(Context mContext, MessageList data, int mFlag, int mTag) {
        initVar( mContext, mFlag);
        this.mTag = mTag;
        mMessageList = data;
    }

    private void initVar(Context mContext, int mFlag) {
        this.mContext = mContext;
        this.mFlag = mFlag;
    }
    public void changeDataSet(MessageList messageList) {
        mMessageList = messageList;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return (mMessageList != null) ? mMessageList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // An empty or absent list yields null rather than an index error; getItemId likewise
        // yields 0.
        return (mMessageList != null && mMessageList.size() > 0) ? mMessageList.get(position)
                : null;
    }

    @Override
    public long getItemId(int arg0) {
        return (mMessageList != null && mMessageList.size() > 0) ? mMessageList.get(arg0).getId()
                : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // A recycled convertView skips construction, but every call still rebinds, so a reused row
        // shows the message at its new position.
        if (convertView == null) {
            view = newView(position, parent);
        } else {
            view = convertView;
        }
        bindView(view, position);
        return view;
    }

    private View newView(int position, ViewGroup parent) {
        MessageListItem item = new MessageListItem(mContext, mFlag, mTag);

        return item;
    }

    private void bindView(View view, int position) {
        // The cast assumes every row came from newView; a failed bind is logged and the row is
        // returned as it was.
        try {
            BaseItem<Message> item = (MessageListItem) view;
            item.bind(mMessageList.get(position), position);
        } catch (Exception e) {
            LogCat.getInstance().log(e);
            e.printStackTrace();
        }

    }

    public void remove(int position) {
        mMessageList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Unlike remove, this empties the list in place without calling notifyDataSetChanged.
     */
    public void clear() {
        if(mMessageList != null) {
            mMessageList.clear();
        }
    }

    public void unregisterReceiver() {

    }
}
