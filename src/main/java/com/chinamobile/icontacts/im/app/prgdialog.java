package com.chinamobile.icontacts.im.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;

/**
 * The progress of a contact sync: the stage's text and a bar from 0 to 100. The user may leave it
 * (back, or the button) while the sync goes on: the listener hears of it, and later stages of the
 * same sync no longer bring it back; show() does.
 */
public class prgdialog {

	/** Told when the user leaves the dialog while a sync runs. */
	public interface onExitSync {
		void onExitSync();
	}

	/** Result texts; the counts: added, updated, deleted (and skipped, for the server). */
	public static String Sync_upload = "网络联系人:\n" + "增加%s条;" + "更新%s条;" + "删除%s条;" + "忽略%s条\n";
	public static String Sync_download = "本地联系人:\n" + "增加%s条;" + "更新%s条;" + "删除%s条\n";
	/** The local counts first, then the server's. */
	public static String Sync_msg = Sync_download + "\n" + Sync_upload;

	private Context mContext;
	private onExitSync mListener;
	private AlertDialog mDialog;
	private TextView mText;
	private ProgressBar mBar;
	private int mAction = -1;
	private String mMessage = "";
	private int mProgress;
	private boolean mExited;

	public prgdialog(Context context, onExitSync listener) {
		mContext = context;
		mListener = listener;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// inflated in the dialog's theme, so that the text reads on its background
		View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.prgdialog, null);
		mText = (TextView) view.findViewById(R.id.prg_txt);
		mBar = (ProgressBar) view.findViewById(R.id.sync_prg_bar);
		mDialog = builder.setTitle(R.string.sync_title).setView(view)
				.setNegativeButton("隐藏", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				}).create();
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				exit();
			}
		});
	}

	/** The action the sync runs (2 two-way, 4 upload, 5 download): it sets where the stages start. */
	public void setAction(int action) {
		mAction = action;
	}

	/**
	 * Shows a stage: 1 verifying, 2 reading, 4 sending or receiving, 5 writing, each with its
	 * text; 3, 6, 7 and 8 reading, adding, updating and deleting contacts with the percent done
	 * as text (e.g. "42.5"); 12 the failure, with the server's text.
	 */
	public void show(int stage, String text) {
		switch (stage) {
		case 1:
			mExited = false;
			mMessage = text;
			mProgress = 0;
			break;
		case 2:
			mMessage = text;
			mProgress = mAction == 4 ? 5 : 2;
			break;
		case 4:
			mMessage = text;
			mProgress = mAction == 4 ? 80 : 26;
			break;
		case 5:
			mMessage = text;
			mProgress = 34;
			break;
		case 3:
		case 6:
		case 7:
		case 8:
			String[] doing = { "正在读取联系人", "", "", "正在写入新增联系人", "正在更新联系人", "正在删除联系人" };
			mMessage = doing[stage - 3] + " " + text + "%";
			mProgress = (int) Float.parseFloat(text);
			break;
		case 12:
			mMessage = "同步失败" + (text == null ? "" : "\n" + text);
			break;
		default:
			mMessage = text;
		}
		mText.setText(mMessage);
		mBar.setProgress(mProgress);
		if (!mExited && !mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/** Shows the dialog again in its last stage. */
	public void show() {
		mExited = false;
		mText.setText(mMessage);
		mBar.setProgress(mProgress);
		mDialog.show();
	}

	public void dismiss() {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

	private void exit() {
		mExited = true;
		mDialog.dismiss();
		mListener.onExitSync();
	}
}
