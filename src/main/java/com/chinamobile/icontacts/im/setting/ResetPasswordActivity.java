/*
 * Lets the user set a new password using a verification code and mobile number passed in as intent
 * extras. A tap on the confirm button runs check() on the three fields, shows the progress dialog
 * and starts MyThread. That thread sends the number, an MD5 hash of the new password and the code
 * to the server through post(). It then goes back to the UI thread to dismiss the dialog and close
 * the screen when the response body is "ok"; otherwise it shows a failure toast.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.model.RegisterInfo;
import com.chinamobile.icontacts.im.util.iContactStats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResetPasswordActivity extends Activity implements
		View.OnClickListener {

	private RegisterInfo registerInfo;
	private SharedPreferences sharedPreferences;
	private EditText input_verification_code,input_newpassword,input_newpassword_again;
	private Button sure_button,cancel_button;
	private static final int IO_BUFFER_SIZE = 128;
	private static final int TIMEOUT = 3000;
	private String mCode;
	/**
	 * Mobile number sent with the request; when non-empty it also locks the code field in onStart.
	 */
	private String mNumber;
	private Context mContext;
	
	private Handler handler;
	private ProgressDialog progressdialog ; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_password);
		mContext=this;
		// Either extra is null when the activity is started without these keys; onStart tolerates
		// that through TextUtils.isEmpty.
		mCode=getIntent().getStringExtra("code");
		mNumber=getIntent().getStringExtra("number");

		initView();
		
		// One dialog is built here and reused for every request; being cancelable, the back key
		// can hide it while the request thread keeps running.
		progressdialog = new ProgressDialog(this); 
		progressdialog.setMessage(getString(R.string.waiting_sure)); 
        progressdialog.setIndeterminate(true); 
        progressdialog.setCancelable(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the activity becomes visible, so the code field is reset to mCode
		// on every return to the foreground.
		if (!TextUtils.isEmpty(mCode)) {
			input_verification_code.setText(mCode);
		}
		if (!TextUtils.isEmpty(mNumber)) {
			input_verification_code.setEnabled(false);
		}
	}

	private void initView(){
		input_verification_code=(EditText) findViewById(R.id.input_verification_code);
		input_newpassword=(EditText) findViewById(R.id.input_newpassword);
		input_newpassword_again=(EditText) findViewById(R.id.input_newpassword_again);
		sure_button=(Button) findViewById(R.id.sure_button);
		cancel_button=(Button) findViewById(R.id.cancel_button);
		sure_button.setOnClickListener(this);
		cancel_button.setOnClickListener(this);
	}
	
	/**
	 * Builds the intent with the two extra keys that onCreate reads back.
	 */
	public static Intent createIntent(Context context,String code,String number){
		Intent intent=new Intent(context,ResetPasswordActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("number", number);
		return intent;
	}
	
	private void showToast(String msg){
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure_button:
			String input_verificationcodeStr=input_verification_code.getText().toString();
			String input_newpasswordStr=input_newpassword.getText().toString();
			String input_newpasswordagainStr=input_newpassword_again.getText().toString();

			if(check()){
				if(progressdialog != null) progressdialog.show();

				// The thread gets copies of the field values taken at the moment of the tap, so
				// later edits do not affect the request in flight.
				new MyThread(input_verificationcodeStr,mNumber,input_newpasswordStr).start();

			}
			break;
		case R.id.cancel_button:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Rules are checked in order and only the first failure is shown. For example, "12345" twice
	 * fails the length rule, while "123456" and "123457" pass it but fail the match rule.
	 */
	private boolean check(){
		String input_verificationcodeStr=input_verification_code.getText().toString();
		String input_newpasswordStr=input_newpassword.getText().toString();
		String input_newpasswordagainStr=input_newpassword_again.getText().toString();
		
		if(TextUtils.isEmpty(input_verificationcodeStr)){
			showToast("验证码不能为空");
			return false;
		} else if (input_newpasswordStr.length()<6 || input_newpasswordagainStr.length()<6) {
			showToast("新密码不能少于6位");
			return false;
		} else if(!input_newpasswordStr.equals(input_newpasswordagainStr)){
			showToast("两次输入的新密码不一致");
			return false;
		} else{
			return true;
		}
	}
	
	/**
	 * As an inner class it uses the activity's progressdialog, mContext and finish() directly.
	 */
	class MyThread extends Thread{
		private String autocode="";
		private String number1="";
		private String newpassword="";
		
		public MyThread(String code,String number,String password) {
			this.autocode=code;
			this.number1=number;
			this.newpassword=password;
			
		} 
		
    	@Override
        public void run() {
    		// The template's three %s slots are filled in order with mobile, hashed password and
    		// auth code.
    		String url=GlobalConfig.serverUrl("http://203.0.113.35/139api.php?query=resetPassword&mobile=%s&password=%s&authCode=%s");
    		
    		// Blocking network call, which is why it runs off the UI thread.
    		final String result=post(String.format(url, number1,iContactStats.CreateMD5Str(newpassword),autocode));
    		
    		Log.e("**************", "result="+result);
        	// Dialog and toast changes must happen on the main thread.
        	runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    	        	if(progressdialog != null) progressdialog.dismiss();
    				// A null result from a failed post() falls to the failure branch, because
    				// "ok".equals(null) is false.
    				if("ok".equals(result)){
    					Toast.makeText(mContext, "密码修改成功", Toast.LENGTH_SHORT).show();
    					finish();
    				} else {
    					Toast.makeText(mContext, "密码修改失败", Toast.LENGTH_SHORT).show();
    				}
    			}
     		});
        }
    }
	
	
	/**
	 * setDoOutput(true) makes HttpURLConnection send a POST. The body is empty, since all
	 * parameters travel in the URL. Returns the body only on HTTP 200, and null on any other code
	 * or on any exception.
	 */
	public static String post(String a) {
		URL url;
		String result=null;
		try {
			url = new URL(a);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.connect();
			try {
				OutputStreamWriter out = new OutputStreamWriter(con
						.getOutputStream());
				out.flush();
				out.close();

				InputStream in = con.getInputStream();
				if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
					final ByteArrayOutputStream convertStream = new ByteArrayOutputStream();
					copy(in, convertStream);
					convertStream.flush();
					convertStream.close();
					// Bytes are decoded with the platform default charset.
					result=new String(convertStream.toByteArray());
					return result;
				}
			} finally {
				// Runs on the early return as well, so the connection is released either way.
				con.disconnect();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}
    
	/**
	 * Copies in IO_BUFFER_SIZE chunks until read returns -1 and closes neither stream.
	 */
	public static void copy(InputStream in, OutputStream out)
	throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}
}
