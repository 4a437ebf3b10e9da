/*
 * Feeds a conversation list from a database cursor: each row becomes a Conversation, wrapped in
 * ConversationItemData and bound to an inflated ConversationListItem, and each row is unbound when
 * the list recycles it.
 */
package com.chinamobile.icontacts.im.message.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.message.data.Conversation;
import com.chinamobile.icontacts.im.message.data.ConversationItemData;
import com.chinamobile.icontacts.im.message.view.ConversationListItem;
import com.chinamobile.icontacts.im.util.LogCat;

public class ConversationListAdapter extends CursorAdapter implements AbsListView.RecyclerListener {
    private static final String TAG = ConversationListAdapter.class.getSimpleName();
    private Context mContext;

    public ConversationListAdapter(Context context, Cursor c) {
        // Passing false turns off auto-requery, so the adapter does not re-query the cursor itself
        // when content changes.
        super(context, c, false);
        mContext = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Any failure while reading or binding a row is logged and swallowed, so one bad row keeps
        // its old content instead of breaking the list.
        try {
            Conversation mConversation = Conversation.from(context, cursor);
            ConversationItemData convData = new ConversationItemData(mContext, mConversation);
            ConversationListItem item = (ConversationListItem) view;
            item.bind(convData, cursor.getPosition());
        } catch (Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.conversation_list_item, null);
    }

    /**
     * Called when the list moves a row to its recycler; unbinding here releases the row before
     * bindView reuses it.
     */
    public void onMovedToScrapHeap(View view) {
        ConversationListItem v = (ConversationListItem) view;
        v.unbind();
    }

}
