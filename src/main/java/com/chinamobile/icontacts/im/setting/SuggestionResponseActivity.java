/*
 * Collects a user's feedback text and, optionally, the on-device log file, and sends them to
 * servers over HTTP. The user enters an 11-character phone number and a suggestion. check
 * validates these, then sendMessages starts PostMsg for the text and/or PostLog for the log. Each
 * task does its network call in doInBackground and reports the result with a toast on the UI
 * thread. Before uploading, PostLog zips log1.txt from external storage into mylog.zip through
 * toZip. The activity closes after a successful log upload, or after a successful text post when
 * the log box is unchecked.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.util.SettingManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SuggestionResponseActivity extends Activity implements View.OnClickListener{
	
	/**
	 * When checked, the log is uploaded and the suggestion text becomes optional in check.
	 */
	private CheckBox checkBox; //发送错误日志
	private TextView log_total_text,setting_response_log_size;
	private EditText numberedit,suggestionedit;
	private Button sendmsg;

	public static final String TAG = SuggestionResponseActivity.class.getSimpleName();
	private Context mContext;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_response_activity);
        mContext=this;
        initView();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	//设置默认手机号，如果已经登录过，则将电话设置为登录名电话
    	String number=SettingManager.getLoginName(mContext);
		String password=SettingManager.getLoginPassword(mContext);
		// The number is prefilled only when both the saved login name and the saved password are
		// non-empty.
		if(password!=null && number!=null && !number.equals("")&& !password.equals("")){
			numberedit.setText(number);
		}
		// The field is locked whenever a login name exists, even if the password is empty, in
		// which case this code does not prefill it.
		if(!TextUtils.isEmpty(number)){//号码不能修改
			numberedit.setEnabled(false);
		}

    }
    
    /**
     * 初始化界面
     */
    private void initView(){
    	checkBox=(CheckBox)findViewById(R.id.setting_response_checkbox);
    	
    	//快速发送日志
		log_total_text=(TextView)findViewById(R.id.setting_response_log_total);
		setting_response_log_size=(TextView)findViewById(R.id.setting_response_log);
		String log_size;
    	//获取日志大小
    	File logfile=new File(Environment.getExternalStorageDirectory(), "log1.txt");
    	// The size is shown in KB as a float: a 2048-byte log gives "2.0" and the label "(2.0KB)",
    	// and a missing file shows "(0KB)".
    	log_size=logfile.exists()==true?String.valueOf(((float)logfile.length())/1024):"0";
    	log_total_text.setText("("+log_size+"KB)");
    	
        numberedit=(EditText)findViewById(R.id.setting_response_phonenumber_text);
        suggestionedit=(EditText) findViewById(R.id.setting_response_suggest_text);        
        sendmsg=(Button)findViewById(R.id.setting_response_send_msg);
        sendmsg.setOnClickListener(this);
        
    }
    
	public static Intent createIntent(Context context){
		Intent intent=new Intent(context, SuggestionResponseActivity.class);
		return intent;
	}


	public void showInputWordInfo(CharSequence constraint) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_response_send_msg:
			// Sending starts only after validation passes; check shows its own toast on failure.
			if(check())
				sendMessages();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 检查输入的号码和意见
	 * @return 输入是否有效
	 */
	private boolean check(){
		boolean flag=false;
		String content=suggestionedit.getText().toString();
		String textStr = numberedit.getText().toString();
		// The checks run in order and only the first failing one shows a toast: empty number, then
		// a length other than 11 characters, then empty text while the log box is unchecked. For
		// example, the 10-character "1380013800" fails with the second message.
		if(TextUtils.isEmpty(textStr)){
			showToast("号码不能为空，请输入您的手机号");
		}else if(textStr.length() != 11){
			showToast("号码错误，请重新输入手机号");
		}else if(TextUtils.isEmpty(content) && !checkBox.isChecked()){
			showToast("请输入您的意见");
		}else{
			flag=true;
		}
		return flag;
	}
	
	/**
	 * One click may start both tasks, each on its own AsyncTask. The text is posted only if it is
	 * non-empty, so with the box checked and no text only the log is sent.
	 */
	private synchronized void sendMessages(){
		String content=suggestionedit.getText().toString();
		String textStr = numberedit.getText().toString();
		//检查日志选中框
		if(checkBox.isChecked()){
			new PostLog().execute(textStr);
		}
		//检查建议框是否有内容
		if(!TextUtils.isEmpty(suggestionedit.getText().toString())){ 
			new PostMsg().execute(textStr,content);
		}
	}
	
	/**
	 * Chunk size in bytes for every stream copy loop in this class.
	 */
	static final int BUFFER = 128;
	
	class PostMsg extends AsyncTask<String,Void,String>{

		@Override
		protected String doInBackground(String... params) {
			return postMsg(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Success is detected by finding a fixed thank-you phrase in the response body; a null
			// result from a failed request goes to the error branch. With the log box checked, the
			// activity stays open so that the PostLog result can close it.
			if(result!=null && result.indexOf("感谢您对移动通信录的支持！")>-1){
				showToast("发送成功");
				if(!checkBox.isChecked())
					finish();
				
			}else{
				// Failure is shown as a toast built from a custom layout and centered vertically.
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
				TextView text = (TextView) layout.findViewById(R.id.toast_text);
				text.setText("网络异常，发送失败，请重试");
				Toast toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}
		}
	}
	
	class PostLog extends AsyncTask<String,Void,String>{

		@Override
		protected String doInBackground(String... params) {
			return updateLog(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Success means the response contains "ok"; a null result from updateLog counts as
			// failure.
			if(result!=null && result.indexOf("ok")>-1){
				showToast("上传成功");
				SuggestionResponseActivity.this.finish();
			}else{
				showToast("上传失败");
			}
		}
	}

	/**
	 * Posts the number and message as a URL-encoded UTF-8 form body and returns the whole response
	 * decoded as UTF-8. It returns null if any step throws, including the 3-second connect or read
	 * timeouts.
	 */
	public String postMsg(String number,String msg) {
		String s = null;
		try {
			URL url = new URL(GlobalConfig.serverUrl("http://203.0.113.10/thanks.php"));
			URLConnection urlConnection = url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setConnectTimeout(3000);
			urlConnection.setReadTimeout(3000);
			urlConnection.connect();
			OutputStreamWriter out = new OutputStreamWriter(
					urlConnection.getOutputStream());
			// For example, number 13800138000 and message "a b" give
			// "mobile=13800138000&feed=a+b".
			String content = String.format("mobile=%s&feed=%s",
					URLEncoder.encode(number, "UTF-8"), URLEncoder.encode(msg, "UTF-8"));
			out.write(content);
			out.close();
			InputStream in = urlConnection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[BUFFER];
			int cnt = in.read(buf);
			while(cnt >= 0){
				// Zero-length reads are skipped; the loop ends only when read returns -1 at end of
				// stream.
				if(cnt > 0)
					bos.write(buf,0,cnt);
				cnt = in.read(buf);
			}
			in.close();
			buf = bos.toByteArray();
			s = new String(buf,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Zips the log, then uploads the zip as the raw request body, with the phone number
	 * URL-encoded into the query string. Returns the response text, or null if any step throws.
	 */
	public String updateLog(String phone) {
		InputStream is =null;
		ByteArrayOutputStream baos = null;
		byte[] buff = null;
		int read = 0;
		// toZip swallows its own errors. It deletes any old mylog.zip first, so if log1.txt is
		// missing no zip exists, the FileInputStream below throws, and the result is null.
		toZip(new File(Environment.getExternalStorageDirectory(), "log1.txt"));
		try {
			String url = String.format(GlobalConfig.serverUrl("http://203.0.113.11/error_log.php?mobile=%s"),URLEncoder.encode(phone, "UTF-8"));
			URL url1 = new URL(url);
			URLConnection urlconnect = url1.openConnection();
			urlconnect.setRequestProperty("Content-Type", "application/octet-stream");
			urlconnect.setDoOutput(true);
			urlconnect.setDoInput(true);
			urlconnect.setConnectTimeout(3000);
			urlconnect.setReadTimeout(3000);
			urlconnect.setRequestProperty("COMPRESS", "GZIP");
			urlconnect.connect();
			OutputStream out = urlconnect.getOutputStream();
			// The whole zip is streamed into the request body before the response is read.
			InputStream fin = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "mylog.zip"));
			try {
				buff = new byte[BUFFER];
				while(true){
					read = fin.read(buff, 0, BUFFER);
					if(read==-1){
						break;
					}else{
						out.write(buff, 0, read);
					}
				}
			} finally {
				fin.close();
			}
			// The output is fully written at this point, so the response body can now be read to
			// its end.
			buff =null;
			is =urlconnect.getInputStream();
			baos= new ByteArrayOutputStream();
			buff = new byte[BUFFER];
			while(true){
				read = is.read(buff, 0, BUFFER);
				if(read==-1){
					break;
				}else{
					baos.write(buff, 0, read);
				}
			}
			is.close();
			// Decoded with the platform default charset, unlike the UTF-8 decoding in postMsg.
			String result = new String(baos.toByteArray());
			result = result==null?"Failure":result;
			Log.e("result=", result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Writes srcFiles as a single entry named after its file name, such as "log1.txt", into
	 * mylog.zip on external storage, replacing any previous zip. Errors are printed, not thrown.
	 */
	public static void toZip(File srcFiles) {
        try {
        	
        	File zipFile = new File(Environment.getExternalStorageDirectory(), "mylog.zip");
        	if(zipFile.exists()){
        		zipFile.delete();
        	}
        	BufferedInputStream origin = null;  
            FileInputStream fi = new FileInputStream(srcFiles);  
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream (new BufferedOutputStream(
                    dest)); 
            byte data[] = new byte[BUFFER];  
            origin = new BufferedInputStream(fi);  
  
            ZipEntry entry = new ZipEntry(srcFiles.getName());  
            out.putNextEntry(entry);  
            int count; 
  
            while ((count = origin.read(data, 0, BUFFER)) != -1) {  
                out.write(data, 0, count);  
            }  
            origin.close();  
            out.close(); 
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
	
	private void showToast(String msg){
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
}
