/*
 * Lists SMS search results, showing for each message its sender's contact name or number, its
 * formatted date and its body with the first match of the search text colored orange, on rows that
 * alternate white and light grey. getView fills the shared holder field before initControls and
 * setItemBackgroudColor read it. setConstraint has to be called before rows with a non-empty body
 * are drawn, since the match uses the stored constraint.
 */
package com.chinamobile.icontacts.im.message.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.message.data.MessageList;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import com.chinamobile.icontacts.im.message.util.MessageUtils;

import java.util.HashMap;
import java.util.Map;

public class SearchMessageAdapter extends BaseAdapter {
    /**
     * Holds the row currently being filled by getView; being a field rather than a local, it is
     * meaningful only during that call.
     */
    ViewHolder holder = null;
    private Context mContext;
    private MessageList mData ;
    private String constraint;
    private Map<Integer, Integer> itemBackgroudColorMap;
    
    public SearchMessageAdapter(Context context,MessageList mData){
        this.mContext = context;
        this.mData = mData;
        LayoutInflater.from(context);
        getItemColorMap();
    }        
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the thread, so several results from one conversation share the same id.
        return mData.get(position).getThreadId();
    }
    public void setConstraint(String constraint) {
        // Stored upper-cased so the match in initControls ignores case; a null argument throws
        // here.
        this.constraint = constraint.toUpperCase();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            // Views are looked up once per inflated row and cached in its tag, so a recycled row
            // skips findViewById.
            convertView = View.inflate(mContext, R.layout.sms_searchword_list_item, null);
            holder.lineLayout = (LinearLayout)convertView.findViewById(R.id.sms_search);
            holder.smsComeFrom = (TextView)convertView.findViewById(R.id.sms_from_number);
            holder.time = (TextView)convertView.findViewById(R.id.sms_time);
            holder.content = (TextView)convertView.findViewById(R.id.sms_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        initControls(position);
        setItemBackgroudColor(position);
        return convertView;
    }
    private void initControls(int position){
        if(mData.size()>0){
            SmsMessage mdo = (SmsMessage)mData.get(position);
            String number = mdo.getFrom();
            String name = null;
            // Contact lookup is skipped for an empty sender; without a name the raw number is
            // shown after the same label.
            if(!TextUtils.isEmpty(number)){
                name = Contact.get(number, false).getName();
            }
            if (!TextUtils.isEmpty(name)) {
                holder.smsComeFrom.setText("来自:"+name);
            } else {
                holder.smsComeFrom.setText("来自:"+number);
            }
            holder.time.setText(MessageUtils.getFormatDate(mdo.getDate()));
            String body = mdo.getBody();
            // An empty body keeps index -1, so it is shown as is without highlighting.
            int indexOfBody = -1;
            if(!TextUtils.isEmpty(body)){
                // Both sides are upper-cased, so for body "Hello World" and constraint "wor" the
                // index is 6; only the first match is found.
                indexOfBody = body.toUpperCase().indexOf(constraint.toUpperCase());
            }
            // With no match the body is shown without highlighting.
            if(indexOfBody != -1){
                lightOfBody(holder,body,indexOfBody);
            } else {
                holder.content.setText(body);
            }
        }
    }
    /** 搜索关键字高亮显示 */
    private void lightOfBody(ViewHolder holder, String body, int indexOfBody) {
        int worldColor = Color.rgb(255, 165, 0);
        SpannableString ss = new SpannableString(body);
        // The span runs from the index for the constraint's length, 6 to 9 in that example,
        // coloring "Wor"; EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of it.
        ss.setSpan(new ForegroundColorSpan(worldColor), indexOfBody, indexOfBody
                + constraint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.content.setText(ss);
    }
    private class ViewHolder{
        LinearLayout lineLayout;
        TextView smsComeFrom;
        TextView time;
        TextView content;
    }
    
    /**
     * 为item设置奇、偶数不同的背景色
     */
    private void setItemBackgroudColor(int position) {
        int setColor ;
        // Even positions take key 0 and odd positions key 1, so row 0 is white, row 1 light grey,
        // and so on.
        if (position%2 == 0) {
            setColor = itemBackgroudColorMap.get(0);
        }else{
            setColor = itemBackgroudColorMap.get(1);
        }
        holder.lineLayout.setBackgroundColor(setColor);
    }
    private void getItemColorMap() {
        // Filled once in the constructor; both keys 0 and 1 must exist, since unboxing a missing
        // entry in setItemBackgroudColor would throw.
        itemBackgroudColorMap = new HashMap<Integer, Integer>();
        itemBackgroudColorMap.put(1, Color.argb(255, 245, 245, 245));
        itemBackgroudColorMap.put(0, Color.WHITE);
    }
    
}
