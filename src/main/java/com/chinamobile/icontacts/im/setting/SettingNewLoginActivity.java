/*
 * Runs a phone-number login screen with three modes that share one phone field and one password
 * field. The int loginmode decides which field states are shown and which request the login button
 * sends. onPause saves the mode and both field texts to preferences, and onResume restores the
 * number and rebuilds the matching view state. Requesting a code runs LoadCallerTask with
 * LOGIN_FIRST, which sends an HTTP GET and registers the activity as an SMS observer. update()
 * then copies a digit run from a matching SMS into the password field. The login button runs the
 * same task with LOGIN_SECOND or TWITTER_LOGIN, and success closes the screen.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.sync2.util.LoginUtils;
import com.chinamobile.icontacts.im.util.NetworkUtilities;
import com.chinamobile.icontacts.im.util.SmsObservable;
import com.chinamobile.icontacts.im.util.SmsObserver;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 139作业账号绑定登陆界面
 */
public class SettingNewLoginActivity extends Activity implements View.OnClickListener, SmsObserver {
	private final String TAG = SettingNewLoginActivity.class.getSimpleName();
	/**
	 * loginmode holds one of these three values and is stored under "loginmode" in preferences.
	 */
	private static final int LOGIN_FIRST = 0;// 动态密码登陆
	private static final int LOGIN_SECOND = 1;// 密码登陆
	private static final int TWITTER_LOGIN = 2;// 微博账号登陆
	private int loginmode = LOGIN_FIRST;
	private ProgressDialog progressDlg;
	Context mContext;
	/**
	 * Text for the alert shown when a code request fails. It starts as a default string and is
	 * overwritten by the last non-blank text in the server's XML reply.
	 */
	String message = "";
	/**
	 * Group 1 is the first digit run with at least one non-digit on each side. For "code 482913,
	 * valid" it is "482913". Digits at the very end of the text, with nothing after them, do not
	 * match.
	 */
	private static final Pattern password_pattern = Pattern.compile("\\D+(\\d+)\\D+");// 多文字匹配密码

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// SmsObservable is initialised here, before any task can attach this activity as an
		// observer.
		SmsObservable.init(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_new_login);
		mContext = this;
		// sharedata must be set here because onResume reads from it.
		sharedata = getSharedPreferences(GlobalConfig.SETTING_NAME, 0);
		findViews();
		// checkNetWorkInfo returns false only when the wifi and mobile states are both null.
		// Otherwise CheckNetWorkAvailable shows a toast if no network is active, and its result is
		// ignored here.
		if (checkNetWorkInfo()) {// 检查网络
			CheckNetWorkAvailable();
		}
    }

	protected void onResume() {
		super.onResume();

        // Restores the number and mode saved by onPause. Each mode method called below also sets
        // loginmode itself.
        userName = sharedata.getString("username", "");
        sharedata.getString("password", "");
        loginmode = sharedata.getInt("loginmode", LOGIN_FIRST);
        switch (loginmode) {
		case LOGIN_FIRST:
			back_password_getting();
			break;
		case LOGIN_SECOND:
			goto_fastlogin();
			break;
		case TWITTER_LOGIN:
			gotoTwitterLogin();
			break;
		}
        tel.setText(userName);
		Log.v("cola","data=");
	}

	protected void onPause() {
		super.onPause();
		// Runs whenever the screen leaves the foreground, so onResume can restore the same state
		// after another screen or after recreation.
		SharedPreferences sharedata = getSharedPreferences(GlobalConfig.SETTING_NAME, 0);
		sharedata.edit().putInt("loginmode", loginmode)
				.putString("username", tel.getText().toString())
				.putString("password", pwd.getText().toString()).commit();
	}

	protected void onDestroy() {
		super.onDestroy();
		// The shared dialog is dismissed together with the activity so it is not left showing.
		if (progressDlg != null)
			progressDlg.dismiss();
	}

	private Button logbtn;// 登陆按钮
	private EditText tel;// 手机号码
	private EditText pwd;// 密码
	private View mobile_login;// 手机ID上面的-
	private Button pass;// 获取密码按钮
	private Button mobile;// 手机ID登陆按钮
	private TextView login_mode_tx;// 登录标题
	private String userName;
	private String password;
	private Button cmwap;
	private SharedPreferences sharedata;
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getpassword_btn:
			// CheckNetWorkAvailable returns true when there is no network, so this branch runs
			// only when a network is available.
			if (!CheckNetWorkAvailable()) {
				userName = tel.getText().toString();
				// An empty number and a number that is not exactly 11 characters get separate
				// messages. Only the length is checked, not whether the characters are digits.
				if (userName.length() <= 0) {
					Toast.makeText(mContext, "对不起，手机号码不能为空", 1000).show();
					return;
				}
				if (userName.length() != 11) {
					Toast.makeText(this, R.string.please_input_phone_number,1000).show();
					return;
				}

				// The task attaches this activity for incoming SMS and shows the progress dialog.
				// The screen then switches to code entry so the login button accepts the code, and
				// the number is also stored under a separate key.
				new LoadCallerTask(LOGIN_FIRST).execute();
				SmsObservable.getInstance().postDelayed();
				goto_fastlogin();
				SharedPreferences sharedata = getSharedPreferences(GlobalConfig.SETTING_NAME, 0);
				sharedata.edit().putString("username1", userName).commit();

			}
			break;
		case R.id.new_login_btn:
			// TWITTER_LOGIN needs an 11-character number and a password of 6 to 16 characters.
			// LOGIN_SECOND needs a code of at least 6 characters and reuses userName from the code
			// request or from preferences.
			if (loginmode == TWITTER_LOGIN) {
				if (!CheckNetWorkAvailable()) {
					userName = tel.getText().toString();
					password = pwd.getText().toString();
					if (userName.length() != 11) {
						Toast.makeText(mContext, getString(R.string.please_input_phone_number), 1000).show();
						return;
					}
					if (password.length() < 6 || password.length() > 16) {
						Toast.makeText(mContext, "请输入6-16位密码", 1000).show();
						return;
					}
					new LoadCallerTask(TWITTER_LOGIN).execute();
				}
			} else {
				// In LOGIN_FIRST no code has been requested yet, so login is refused.
				if (this.loginmode == LOGIN_FIRST) {
					Toast.makeText(mContext, "请获取动态密码", 1000).show();
					return;
				} else {
					password = pwd.getText().toString();
					if (password.length() <= 0 || password.length() < 6) {
						Toast.makeText(mContext, "请输入正确的动态密码", 1000).show();
						return;
					}
					new LoadCallerTask(LOGIN_SECOND).execute();
				}
			}
			break;
		case R.id.new_login_btn_mobile:// 使用微博登陆
			gotoTwitterLogin();
			break;
		case R.id.forget_password:
			startActivity(GetPasswordBackActivity.createIntent(this));
			break;
		}
	}

	/**
	 * Code-entry state: enables the password field and relabels the request button. Text already
	 * typed in the field is kept.
	 */
	public void goto_fastlogin() {
		pwd.setEnabled(true);
		pwd.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.setting_login_kuang));
		pwd.setHint("");
		loginmode = LOGIN_SECOND;
		pass.setText(R.string.setting_new_send_pass);
	}

	// 回到动态登录
	public void back_password_getting() {
		// Request state: the password field is disabled and cleared, so a code must be requested
		// before logging in. The request button and the alternative-login link are both shown.
		pwd.setEnabled(false);
		pwd.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.setting_login_btn_white_true));
		pwd.setText("");
		pwd.setHint("请先获取动态密码");
		mobile_login.setVisibility(View.VISIBLE);
		loginmode = LOGIN_FIRST;
		pass.setVisibility(View.VISIBLE);
		pass.setText(R.string.setting_new_login_pass);
		login_mode_tx.setText(R.string.setting_new_login_quick);
	}

	/**
	 * Password state: the request button is removed from the layout, the link is hidden, and the
	 * password field is enabled and cleared.
	 */
	public void gotoTwitterLogin() {
		pwd.setEnabled(true);
		pwd.setText("");
		pwd.setHint("请输入密码");
		pwd.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.setting_login_kuang));
		mobile_login.setVisibility(View.INVISIBLE);
		pass.setVisibility(View.GONE);
		loginmode = TWITTER_LOGIN;
		login_mode_tx.setText(R.string.setting_new_login_mobile);
	}

	private void findViews() {
		login_mode_tx = (TextView) findViewById(R.id.login_mode_tx);
		login_mode_tx.setFocusable(true);
		login_mode_tx.requestFocus();
		login_mode_tx.setFocusableInTouchMode(true);
		logbtn = (Button) findViewById(R.id.new_login_btn);
		logbtn.setOnClickListener(this);
		tel = (EditText) findViewById(R.id.new_login_phone_edit);
		tel.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.setting_login_kuang));
		pwd = (EditText) findViewById(R.id.new_login_password_edit);
		mobile_login = findViewById(R.id.weibologin);
		pass = (Button) findViewById(R.id.getpassword_btn);
		pass.setOnClickListener(this);
		mobile = (Button) findViewById(R.id.new_login_btn_mobile);
		mobile.setOnClickListener(this);
		findViewById(R.id.forget_password).setOnClickListener(this);
		// One progress dialog is shared by every task and SMS callback. The key listener consumes
		// all keys while it is showing, so Back cannot close it during a request.
		progressDlg = new ProgressDialog(mContext);
		progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return progressDlg != null && progressDlg.isShowing();
			}
		});
	}

	// 检查网络状况
	private boolean checkNetWorkInfo() {
		// Only when both the wifi state and the mobile state are null is false returned.
		boolean isConnected = true;
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == null) {
			NetworkInfo.State mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			if (mobile == null)
				isConnected = false;
		}
		return isConnected;
	}

	// 网络不可用时提示并返回true
	private boolean CheckNetWorkAvailable() {
		// Returns true, after showing a toast, when there is no active network or it is not
		// available. Callers treat true as "stop".
		ConnectivityManager cm = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
    	NetworkInfo ni = cm.getActiveNetworkInfo();
    	if(ni == null || !ni.isAvailable()) {
    		Toast.makeText(this, R.string.please_check_internet_state,
				1000).show();
    		return true;
    	}
    	return false;
	}

	public void transformXmlToDom(String xmlStr) {
		try {
			// Every U+FEFF mark is removed and the text is trimmed, because characters before the
			// XML prolog make parsing fail. Any failure, including a null input, is caught and
			// printed, and message keeps its previous value.
			Pattern regex = Pattern.compile("\\ufeff", Pattern.UNICODE_CASE);
			Matcher matcher = regex.matcher(xmlStr);
			xmlStr = matcher.replaceAll("");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			Document document = db.parse(new InputSource(new StringReader(xmlStr.trim())));
			Element root = document.getDocumentElement();
			stepThrough(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the tree depth-first, and each non-blank character-data child overwrites message, so
	 * the last one in document order wins. For <r><code>1</code><msg>busy</msg></r> message ends
	 * as "busy".
	 */
	private void stepThrough(Node node) {
		node.getNodeName();
		Node child = node.getFirstChild();
		while (child != null) {
			if (child instanceof CharacterData) {
				CharacterData CDATA = (CharacterData) child;
				if (CDATA.getData().trim().length() > 0) {
					message = CDATA.getData();
				}
			} else if (child.getNodeType() != Node.TEXT_NODE) {
				stepThrough(child);
			}
			child = child.getNextSibling();
		}
	}

	/**
	 * Called when no SMS arrives in time. It stops observing and closes the dialog, leaving the
	 * user to type the code.
	 */
	@Override
	public void soTimeout(SmsObservable observable) {
		Toast.makeText(mContext, "请查收短信,手动输入密码", 500).show();
		SmsObservable.getInstance().detach(this);
		progressDlg.dismiss();
	}

	/**
	 * Dismisses the dialog and fills the password field only for an SMS from the two listed
	 * senders that contains a matching digit run. It detaches after any SMS, so only one message
	 * is handled per request.
	 */
	@Override
	public void update(SmsObservable observable) {
		if (progressDlg != null && progressDlg.isShowing()) {
			progressDlg.dismiss();
		}
		if (observable.address().equals("10650000000002") || observable.address().equals("10650000000001")) {
			Matcher pwdmacher = password_pattern.matcher(observable.message());
			if (pwdmacher.find()) {
				pwd.setText(pwdmacher.group(1));
			}
		}
		SmsObservable.getInstance().detach(this);
	}

	/**
	 * Back in any mode other than LOGIN_FIRST returns to the request state and is consumed. Every
	 * other key event, including Back in LOGIN_FIRST, sets result 6677 before the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && loginmode != LOGIN_FIRST) {
			back_password_getting();
			return true;
		}
		setResult(6677);
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * action selects the request. LOGIN_FIRST asks for a code by HTTP GET, LOGIN_SECOND logs in
	 * with the code through newLogin, and TWITTER_LOGIN logs in with the password through login.
	 * Any other value yields null.
	 */
	class LoadCallerTask extends AsyncTask<Void,Void,String>{
		int action;
		public LoadCallerTask(int action){
			this.action = action;
		}
		protected void onPreExecute() {
			super.onPreExecute();
			// For a code request, SMS observation starts before the request is sent, so update can
			// receive the reply message.
			if(action==LOGIN_FIRST){
				progressDlg.setMessage(getString(R.string.setting_quick_login_msg));
				SmsObservable.getInstance().attach(SettingNewLoginActivity.this);
				SmsObservable.getInstance().postDelayed();
			}else{
				progressDlg.setMessage(getString(R.string.login_tips));
			}
			progressDlg.setCancelable(false);
			progressDlg.show();
		}
		protected String doInBackground(Void... params) {
			String result = null;
			if(action==LOGIN_FIRST){
			      // userName fills the %s of the template returned by GlobalConfig.serverUrl.
			      result = NetworkUtilities.doGet(mContext, String.format(GlobalConfig.serverUrl(
						"http://203.0.113.35/139api.php?query=mcloudgettoken&username=%s"), userName));
			}else if(action==LOGIN_SECOND){
				result = LoginUtils.newLogin(mContext, userName, password);
			}else if(action==TWITTER_LOGIN){
				result = LoginUtils.login(mContext, userName, password);
			}
			return result;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			switch(action){
			case LOGIN_FIRST:
				// Any result other than "ok", null included, shows an alert with the parsed or
				// default message. On "ok" the dialog stays open until update or soTimeout
				// dismisses it.
				if (result == null || !result.equals("ok")) {
					message = getString(R.string.setting_new_login_inter_no);
					transformXmlToDom(result);
					try {
						progressDlg.dismiss();
					} catch (Exception e) {

					}
					new AlertDialog.Builder(mContext).setTitle("提示").setMessage(message)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
					return;
				}
				break;
			case LOGIN_SECOND:
			case TWITTER_LOGIN:
				if (progressDlg != null && progressDlg.isShowing()) {
					progressDlg.dismiss();
				}
				// On success, loginmode returns to LOGIN_FIRST so onPause saves that mode, the
				// stored credentials are blanked, and the screen closes. Otherwise the result text
				// is shown as the error.
				if ("ok".equals(result)) {
					Toast.makeText(mContext, R.string.login_succeed, 1000).show();
					loginmode = LOGIN_FIRST;
					sharedata.edit().putString("username", "")
								.putString("password", "").commit();
					finish();
				} else {
					Toast.makeText(mContext, result, 1000).show();
				}
				break;
			}
		}
		
	}
	
	/**
	 * Replaces the shared progressDlg with a new dialog and calls smwapLogin with userName and
	 * password set to empty strings. An empty result counts as success and closes the screen with
	 * result code 8886, and any other result is shown as a toast.
	 */
	final private class LoginTask extends AsyncTask<Void, Void, String> {
		int action = LOGIN_FIRST;

		protected void onPreExecute() {
			progressDlg = new ProgressDialog(mContext);
			progressDlg.setCancelable(false);
			progressDlg.setMessage(getString(R.string.login_tips));
			progressDlg.show();
		}

		protected String doInBackground(Void... params) {
			if (action == LOGIN_SECOND) {
				userName = "";
				password = "";
			} else {
				userName = "";
				password = "";
			}
			String result = LoginUtils.smwapLogin(mContext, userName, password);
			return result;
		}

		protected void onPostExecute(String result) {
			if (progressDlg != null) {
				progressDlg.dismiss();
			}
			if ("".equals(result)) {
				setResult(8886, null);
				finish();
			} else {
				Toast.makeText(mContext, result, 1000).show();
			}
			
		}
	}
}
