/*
 * Shows the parsed sync history in a list and swaps in a no-history message when it is empty. The
 * only other action is the exit button, which closes the screen.
 */
package com.chinamobile.icontacts.im.sync2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.sync2.adapter.HistoryAdapter;
import com.chinamobile.icontacts.im.sync2.model.HistoryInfo;
import com.chinamobile.icontacts.im.sync2.util.SyncHistoryUtil;

import java.util.List;

/**
 * 备份记录: the saved results of the past syncs, newest first.
 */
public class SyncHistoryActivity extends Activity implements View.OnClickListener {

	private ListView lv_history;
	private TextView no_his;
	private Button exit_history;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because the platform throws if a window feature is
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sync_history_activity);
		lv_history = (ListView) findViewById(R.id.lv_history);
		no_his = (TextView) findViewById(R.id.no_his);
		exit_history = (Button) findViewById(R.id.exit_history);
		exit_history.setOnClickListener(this);
		// Read once in onCreate, so the list does not refresh while the screen stays open;
		// parsedate must not return null, since isEmpty is called on the result.
		List<HistoryInfo> history = SyncHistoryUtil.parsedate(this);
		lv_history.setAdapter(new HistoryAdapter(this, history));
		// 没有记录时显示提示
		if (history.isEmpty()) {
			lv_history.setVisibility(View.GONE);
			no_his.setVisibility(View.VISIBLE);
		} else {
			lv_history.setVisibility(View.VISIBLE);
			no_his.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.exit_history) {
			finish();
		}
	}
}
