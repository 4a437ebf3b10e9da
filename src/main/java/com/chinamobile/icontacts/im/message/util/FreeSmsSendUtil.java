/*
 * Sends free SMS through SSOUtils and opens WonderfulSmsActivity, reporting results through the
 * caller's Handler, toasts and dialogs. sendFreeSms checks recipients and the network, then
 * SendFreeSmsAsync sends the content field's text on a worker thread. The outcome reaches
 * onPostExecute through the shared sendFreeSmsHasError field: 3 means no result, 2 means a code
 * other than S_OK, and 0 means sent. startIs139User and LoadSmsData run their own background
 * tasks. mContext must be an Activity, because it is cast to one to finish or start activities.
 */
package com.chinamobile.icontacts.im.message.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.evledex.protocol.SmsMaterialCategoriesResult;
import cn.evledex.protocol.SmssendResult;

import com.chinamobile.icontacts.im.message.WonderfulSmsActivity;
import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.message.data.MessageList;
import com.chinamobile.icontacts.im.message.model.Message;
import android.provider.Telephony;
import com.chinamobile.icontacts.im.message.view.MessageOperationView;

import java.util.List;

public class FreeSmsSendUtil {

	private static final String TAG = FreeSmsSendUtil.class.getSimpleName();

	private Context mContext;
	private SSOUtils ssoUtils;
	private RecipientsEditor mutility;
	private ProgressDialog is139Dialog;
	private ProgressDialog progressDialog;
	private boolean is139UserBoolean = false;

	private Toast mToast;
	public AlertDialog.Builder builder;

	private int sendFreeSmsHasError = 0;

	private SmssendResult ssmr;

	private ProgressDialog sendFreeSmsDialog;

	private AlertDialog errorDialog;

	private SharedPreferences sharedPreferences;

	private int mTemp;

	private MessageOperationView mMessageOperationView;

	/**
	 * Falls back to the raw recipient number when the contact lookup gives an empty name.
	 */
	private void fillContactName(MessageList list) {
		for (int i = 0; i < list.size(); i++) {
			Message message = list.get(i);
			String name = Contact.get(message.getTo(), false).getName();
			if (!TextUtils.isEmpty(name)) {
				message.setContactName(name);
			} else {
				message.setContactName(message.getTo());
			}
		}
	}

	private Handler mHandler;

	public FreeSmsSendUtil(Context context, RecipientsEditor utility,
			SharedPreferences sharedPreferences, Handler handler,
			SSOUtils ssoUtil,
			MessageOperationView messageOperationView) {
		mContext = context;
		mutility = utility;
		this.sharedPreferences = sharedPreferences;
		mHandler = handler;
		ssoUtils = ssoUtil;
		mMessageOperationView = messageOperationView;
		initVars();
	}

	private void initVars() {
		builder = new AlertDialog.Builder(mContext);
	}

	/**
	 * Reuses one Toast, cancelling the visible one and swapping its text, so repeated calls
	 * replace the message rather than queue long toasts.
	 */
	private void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
		} else {
			mToast.cancel();
			mToast.setText(msg);
		}
		mToast.show();
	}

	/**
	 * Stops with a toast only when there are no picked recipients, no typed text and an empty
	 * numbers string. With a network, sending starts only if numbers has at least 11 characters;
	 * shorter input shows nothing.
	 */
	public void sendFreeSms(String numbers, String contactEdit) {
		Log.e(TAG, "send free sms the numbers is " + numbers);
		int count = 0;
		if (mutility != null) {
			count = mutility.getDataObjectMap().size();
			if (count == 0 && TextUtils.isEmpty(contactEdit)
					&& numbers.length() < 1) {
				showToast("收件人不能为空!");
				return;
			}
		}
		if (isConnectInternet()) {
			if (numbers != null && numbers.length() >= 11) {
				SendFreeSmsAsync sfsa = new SendFreeSmsAsync();
				sfsa.execute(numbers);
			}
		} else {
			Toast.makeText(mContext, "当前网络不可用", Toast.LENGTH_SHORT).show();
		}

	}

	public void startIs139User(String username) {
		Is139MailUserAsync is139MailUser = new Is139MailUserAsync();
		is139MailUser.execute(username);

	}

	/**
	 * Maps the is139MailUser result to handler messages. 1 posts what 9 with a network-unstable
	 * text in obj, 2 posts empty message 8, and any other value posts 1 and sets is139UserBoolean.
	 * The progress dialog opens in onPreExecute and closes in onPostExecute, both on the UI
	 * thread.
	 */
	private class Is139MailUserAsync extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			if (isConnectInternet()) {
				int isMobilnumberLogin = ssoUtils.is139MailUser(params[0]);
				if (isMobilnumberLogin == 1) {

					android.os.Message msg = new android.os.Message();
					msg.what = 9;
					msg.obj = "当前网络不稳定，请稍后再试";
					mHandler.sendMessage(msg);
				} else if (isMobilnumberLogin == 2) {
					mHandler.sendEmptyMessage(8);
				} else {
					mHandler.sendEmptyMessage(1);
					is139UserBoolean = true;
				}
			} else {
				android.os.Message msg = new android.os.Message();
				msg.what = 9;
				msg.obj = "当前网络不可用";
				mHandler.sendMessage(msg);

			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			is139Dialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			is139Dialog = new ProgressDialog(mContext);
			is139Dialog.setMessage("正在验证身份信息...");
			is139Dialog.show();

		}

	}

	/**
	 * True when any active network reports itself available, Wi-Fi or mobile alike, whatever the
	 * variable name says.
	 */
	public boolean isConnectInternet() {

		boolean wifi = false;

		ConnectivityManager conManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager != null) {
			NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				wifi = networkInfo.isAvailable();

			}
		}
		return wifi;
	}

	public void removeNO139Contacts() {
		if (mutility != null) {
			mutility.removeNO139EmailContact(mutility.getNO139EmailContact());
		}
	}

	/**
	 * An empty list does nothing. On a new thread it gets or creates the conversation id for these
	 * numbers and keeps it in mTemp. It prepares messages for that id and fills contact names only
	 * when more than one message was prepared, then sends.
	 */
	public void sendIllgalMessage(final List<String> illegaList) {
		if (illegaList.size() > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					System.out.println(TAG + "    line number is 1458"
							+ "     send the message to "
							+ " the illegal numbers ===" + illegaList.toString());
					int temp = (int) Telephony.Threads.getOrCreateThreadId(mContext,
							MessageUtils.numberListToSet(illegaList));
					mTemp = temp;
					MessageList list = mMessageOperationView.prepareMessage(
							temp, illegaList);
					if (list.size() > 1) {
						fillContactName(list);
					}
					mMessageOperationView.freeSmsSend();
				}
			}).start();
		}
	}

	/**
	 * Replaces builder and errorDialog on each call, so the OK button dismisses the most recent
	 * errorDialog.
	 */
	public void showErrorDilog(String errormsg) {
		builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage(errormsg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				errorDialog.dismiss();

			}
		});
		errorDialog = builder.create();
		errorDialog.show();
	}


	/**
	 * Runs on the worker thread and sends from the number stored under username1, or an empty
	 * string if none is stored. It touches no UI and leaves the outcome in ssmr and
	 * sendFreeSmsHasError for onPostExecute.
	 */
	private void showSendFailure(Context context, String numbers) {
		String number = sharedPreferences.getString("username1", "");
		ssmr = ssoUtils.sendGroupSms(number, mMessageOperationView
				.getContentEdit().getText().toString(), numbers);
		if (ssmr == null) {
			sendFreeSmsHasError = 3;

		} else {
			System.out.println("send free sms from the number what is  ----------"
					+ number);

			// Any code but S_OK counts as failure 2; ssmr.summary later becomes the error dialog
			// text.
			if (!ssmr.code.equals("S_OK")) {
				sendFreeSmsHasError = 2;

			}
		}

	}

	private class SendFreeSmsAsync extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			System.out.println("send free sms to this numbers : " + params[0]);
			showSendFailure(mContext, params[0]);

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Each branch dismisses and clears the progress dialog and resets the flag to 0, so
			// the next send starts from a clean state.
			if (sendFreeSmsHasError == 3) {
				android.os.Message msg = mHandler.obtainMessage();
				msg.what = 9;
				msg.obj = "信息暂时无法发送，请稍后再试";
				mHandler.sendMessage(msg);
				try {
					if (sendFreeSmsDialog != null) {
						sendFreeSmsDialog.dismiss();

						sendFreeSmsDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("发送免费短信异步处理内部类onPostExecute----1");
				}

				sendFreeSmsHasError = 0;

			} else if (sendFreeSmsHasError == 2) {
				try {

					if (sendFreeSmsDialog != null) {
						sendFreeSmsDialog.dismiss();

						sendFreeSmsDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("发送免费短信异步处理内部类onPostExecute-----2");
				}
				showErrorDilog(ssmr.summary);
				sendFreeSmsHasError = 0;

			} else {
				// On success the message is posted only after the dialog closes, and then the
				// Activity is finished.
				android.os.Message msg = mHandler.obtainMessage();
				msg.what = 9;
				msg.obj = "短信发送成功";
				try {
					if (sendFreeSmsDialog != null) {
						sendFreeSmsDialog.dismiss();

						sendFreeSmsDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("发送免费短信异步处理内部类onPostExecute-----3");
				}

				mHandler.sendMessage(msg);
				sendFreeSmsHasError = 0;
				((Activity) mContext).finish();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A fresh dialog is built whenever onPostExecute has cleared the previous one.
			if (sendFreeSmsDialog == null) {
				sendFreeSmsDialog = new ProgressDialog(mContext);
				sendFreeSmsDialog.setMessage("正在发送短信...");
			}
			sendFreeSmsDialog.show();

		}

	}

	public boolean isIs139UserBoolean() {
		return is139UserBoolean;
	}


	public void LoadSmsData() {
		LoadWonderfulSmsTask task = new LoadWonderfulSmsTask();
		task.execute();

	}

	/**
	 * Loads categories for the stored username1 number. A null result shows a network toast;
	 * otherwise WonderfulSmsActivity starts for a result with request code 8765.
	 */
	private class LoadWonderfulSmsTask
			extends
				AsyncTask<String, Long, SmsMaterialCategoriesResult> {

		@Override
		protected SmsMaterialCategoriesResult doInBackground(String... param) {
			String number = sharedPreferences.getString("username1", "");
			SmsMaterialCategoriesResult smcr = ssoUtils
					.getSmsMaterialCategoriesResult(number);
			return smcr;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage("正在打开精选短信...");
			progressDialog.show();

		}

		@Override
		protected void onPostExecute(SmsMaterialCategoriesResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result == null) {
				Toast.makeText(mContext, "网络异常，请切换至GPRS环境。", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent intent = WonderfulSmsActivity.createIntent(mContext,
						result);
				((Activity) mContext).startActivityForResult(intent, 8765);
			}
		}
	}

}
