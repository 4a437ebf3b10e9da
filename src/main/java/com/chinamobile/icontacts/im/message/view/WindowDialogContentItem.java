/*
 * Shows one message in a dialog list item: the message's formatted date, a blank line, then its
 * body, in a single text view. BaseView inflates the layout passed to its constructor, and
 * initView looks up the text view; bind then stores the message and position and renders it. Touch
 * events are passed to the context, which must be a WindowMessageDialog.
 */
package com.chinamobile.icontacts.im.message.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseView;
import com.chinamobile.icontacts.im.message.WindowMessageDialog;
import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import com.chinamobile.icontacts.im.message.util.MessageUtils;

public class WindowDialogContentItem extends BaseView implements View.OnTouchListener {

    private TextView mContent;
    private Context mContext;
    private Message mMessage;
    private int mPosition;
    
    public WindowDialogContentItem(Context context) {
        super(context, R.layout.window_dialog_content_item);
        mContext = context;
    }

    @Override
    protected void initView() {
        super.initView();
        // mContent stays null until initView has run, and displayData depends on it.
        mContent = (TextView) findViewById(R.id.window_dialog_content_text);
    }

    @Override
    protected void addListener() {
        super.addListener();
    }
    
    public void bind(Message message, int position) {
        mMessage = message;
        mPosition = position;
        displayData();
    }
    
    private void displayData() {
        StringBuilder content = new StringBuilder();
        // The message is cast to SmsMessage, so binding any other Message subtype throws
        // ClassCastException. For example, a body "hi" renders as the formatted date, two line
        // breaks, then "hi".
        content.append(MessageUtils.getFormatDate(mMessage.getDate()))
            .append("\n\n").append(((SmsMessage) mMessage).getBody());
        mContent.setText(content.toString());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The cast throws ClassCastException if this item was built with a context that is not a
        // WindowMessageDialog.
        return ((WindowMessageDialog) mContext).onTouch(v, event);
    }

    public void unbind() {
    }
}
