/*
 * Launches as its own task through createIntent and otherwise keeps the default Activity
 * behaviour.
 */
package com.chinamobile.icontacts.im.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

/**
 * 在桌面上弹出的新短信窗口。只有 iContactIMmainService 中没有调用的 openNotificationDialogIfNeeded
 * 启动它，所以这里只有调用者用到的部分。
 */
public class WindowMessageDialog extends Activity {

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, WindowMessageDialog.class);
		// 由后台服务启动，需要新任务
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * 短信内容页（WindowDialogContentItem）转来的触摸。
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves each forwarded touch unconsumed for the caller.
		return false;
	}
}
