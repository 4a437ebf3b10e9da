/*
 * Live search over stored messages. Each edit of the keyword field clears the result list, refills
 * it from IContactIMAccessor.getSearchResultSet, and updates the adapter's highlight constraint,
 * the count label and fast scrolling. inputStr remembers the last non-empty keyword, so onStart
 * reruns the search when the screen comes back. Tapping a row opens MessageListActivity for that
 * message's thread and sender.
 */
package com.chinamobile.icontacts.im.message;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.message.adapter.SearchMessageAdapter;
import com.chinamobile.icontacts.im.message.data.MessageList;
import com.chinamobile.icontacts.im.message.model.Message;

public class SearchMessageActivity extends Activity implements AdapterView.OnItemClickListener{
	private SearchMessageAdapter searchInfoAdapter;
	private ListView searchWordList;
	private EditText keyword;
	private MessageList searchResultList;
	private int searchSmsCount = 0;//搜索结果短信计数值
	private TextView smsCountText;
	private Context mContext;
	/**
	 * Null while the field is empty; otherwise holds the last keyword searched.
	 */
	private String inputStr = null;
	private IContactIMAccessor mAccessor;
	@Override
	public void onCreate(Bundle icicle) {
		  // The theme is set before super.onCreate and before any view is inflated: Holo Light on
		  // API 14 and up, plain Light below that.
		  if (Build.VERSION.SDK_INT < 14) {
	            setTheme(android.R.style.Theme_Light);
	        } else {
	            setTheme(android.R.style.Theme_Holo_Light);
	        }
		super.onCreate(icicle);
		mContext = this;
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sms_searchword_list);		
		initControls();
		initAdapter();	
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The list is cleared first because searchResultByKeyWord appends with addAll; without the
		// clear, returning to the screen would show every result twice.
		if(!TextUtils.isEmpty(inputStr)){
			searchResultList.clear();
			searchResultByKeyWord(inputStr);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
    private void initControls() {
		mAccessor = IContactIMAccessor.getInstance();
		keyword = (EditText) findViewById(R.id.sms_keyword);
		keyword.addTextChangedListener(new SearchResult());
		searchWordList = (ListView) findViewById(R.id.sms_search_result);
		searchWordList.setScrollbarFadingEnabled(true);
		searchWordList.setStackFromBottom(false);
		searchWordList.setOnItemClickListener(this);
		smsCountText = (TextView) findViewById(R.id.sms_show_text);
	}
    
    private void initAdapter() {
		searchResultList = new MessageList();
		searchInfoAdapter = new SearchMessageAdapter(mContext, searchResultList);
		searchWordList.setAdapter(searchInfoAdapter);
    }
	
    /**
     * The list position maps directly to an index in searchResultList, since the adapter is backed
     * by that same list.
     */
    private void smsSelectItem(int index){
    	Message mdo = searchResultList.get(index);
		mContext.startActivity(MessageListActivity.createIntent(mContext, mdo.getThreadId(), mdo.getFrom()));
    }
    
    private void showSearchTextView(int smsCount){
    	smsCountText.setVisibility(View.VISIBLE);
	    smsCountText.setText("搜索结果: " + smsCount + "条短信");
    }
    
    private void setSmsListFastScroll(int searchCount){
    	// Fast scroll turns on only above 200 results, e.g. 201 enables it and 200 leaves it off.
    	if(searchCount > 200){
			searchWordList.setFastScrollEnabled(true);
		}else{
			searchWordList.setFastScrollEnabled(false);
		}
    }
    
    /**
     * Appends to the current results rather than replacing them, so callers must clear the list
     * first. The count label and fast scroll both use the size after the append.
     */
    private void searchResultByKeyWord(String key){
		searchResultList.addAll(mAccessor.getSearchResultSet(key));
		searchInfoAdapter.setConstraint(key);
		searchSmsCount = searchResultList.size();
		searchInfoAdapter.notifyDataSetChanged();
		showSearchTextView(searchSmsCount);
		setSmsListFastScroll(searchSmsCount);
    }

    private class SearchResult implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			// The list is cleared in both branches, so emptying the field leaves no results and
			// hides the count label.
			searchResultList.clear();
			if (!TextUtils.isEmpty(s)) {
				inputStr = s.toString();
				searchResultByKeyWord(inputStr);
			}else {
				inputStr = null;
				smsCountText.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		smsSelectItem(position);
	}
}
