/*
 * Requests a password-reset code for a phone number and moves to ResetPasswordActivity once the
 * code arrives. A tap on the confirm button validates the input. A worker thread then sends the
 * request with getautocode and returns to the main thread. A non-null reply shows a wait dialog
 * and registers this activity with ObtainInfo, whose onObtain or onObtainTimeOut callback ends the
 * flow. textStr is shared by the request, the callbacks and the next screen.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.message.util.ObtainInfo;
import com.chinamobile.icontacts.im.message.util.ObtainInfo.OnObtainInfoListener;
import com.chinamobile.icontacts.im.model.RegisterInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetPasswordBackActivity extends Activity implements
		OnClickListener, OnObtainInfoListener {

	private EditText edit_phone_number;
	private Button btn_Sure;
	private Button btn_Cancle;
	private String textStr;
	private Context mContext;
	private static final int IO_BUFFER_SIZE = 128;
	private ProgressDialog progressdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.get_password_back_activity);
		mContext = this;
		initView();
	}

	private void initView() {
		edit_phone_number = (EditText) findViewById(R.id.phone_number);
		btn_Sure = (Button) findViewById(R.id.btn_sure);
		btn_Sure.setOnClickListener(this);
		btn_Cancle = (Button) findViewById(R.id.btn_cancle);
		btn_Cancle.setOnClickListener(this);
	}

	/**
	 * Checks only for emptiness and a length of exactly 11 characters; MessageUtils.isPhone checks
	 * the format later in onClick. Each failure shows its own toast and returns false.
	 */
	private boolean check() {
		boolean isChecked = false;
		textStr = edit_phone_number.getText().toString();
		if (TextUtils.isEmpty(textStr)) {
			showToast("请输入您的手机号码");
		} else {
			if (textStr.length() == 11) {
				isChecked = true;
			} else {
				showToast("请输入正确的手机号");
			}

		}
		return isChecked;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sure:
			if (check()) {
				textStr = edit_phone_number.getText().toString();
				if (MessageUtils.isPhone(textStr)) {
					// The request runs on a new thread because network I/O would block the main
					// thread; its outcome is applied back through runOnUiThread.
					new Thread() {
						@Override
						public void run() {
							final byte[] data = getautocode(GlobalConfig.serverUrl("http://203.0.113.35/139api.php?query=sendResetCode&mobile="
									+ textStr));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (data != null) {
										// Within this class the dialog is created before the
										// listener is registered, so onObtainTimeOut has a dialog
										// to dismiss.
										progressdialog = ProgressDialog.show(mContext, "",getString(R.string.code_wait), true, true);
										ObtainInfo.getInstance().setOnObtainInfoListener(GetPasswordBackActivity.this);
									} else {
										Toast.makeText(mContext, "验证码超时", Toast.LENGTH_SHORT)
												.show();
									}
								}
							});
						}
					}.start();
				} else {
					Toast.makeText(mContext, "电话号码格式不正确", Toast.LENGTH_SHORT)
							.show();
				}

			}
			break;
		case R.id.btn_cancle:
			this.finish();
			break;
		}
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, GetPasswordBackActivity.class);
	}

	private void showToast(String text) {
		Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	}

	// Requests a reset code; returns the response body, or null on any failure.
	public byte[] getautocode(String surl) {
	   byte[] data=null;
		try {
			URL url;
			url = new URL(surl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Enabling output makes HttpURLConnection send a POST; the body is empty and the
			// parameters travel in the query string.
			conn.setDoOutput(true);
			conn.connect();
			try {
				OutputStreamWriter out = new OutputStreamWriter(conn
						.getOutputStream());
				out.flush();
				out.close();
				InputStream in = conn.getInputStream();
				// getInputStream throws for error statuses, which lands in the catch and yields
				// null; any other status besides 200 also leaves data null.
				if (conn.getResponseCode() == 200) {
					ByteArrayOutputStream convertStream = new ByteArrayOutputStream();
					copy(in, convertStream);
					convertStream.flush();
					convertStream.close();
					byte[] res = convertStream.toByteArray();
					data = res;
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception ex) {

		}
		return data;
	}

	public void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// Each read returns at most IO_BUFFER_SIZE bytes, so a 300-byte body needs at least three
		// passes before read returns -1.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	@Override
	public void onObtain(RegisterInfo rido) {
		// Only a callback of type "TYPE_IDENTIFYING" moves on, passing the received code and the
		// number in textStr to ResetPasswordActivity and closing this screen.
		if (rido.getType() == "TYPE_IDENTIFYING") {
			Intent intent = ResetPasswordActivity.createIntent(this,
					rido.getCode(), textStr);
			startActivity(intent);
			this.finish();
		}
	}
	@Override
	public void onObtainTimeOut() {
		// Closes the wait dialog shown when the request succeeded, then asks the user to request
		// the code again.
		progressdialog.dismiss();
		Toast.makeText(mContext, "获取验证码超时，请重新发送", Toast.LENGTH_SHORT).show();

	}
}
