/*
 * Dialog-styled activity that shows details of an available update from VersionManager and lets
 * the user start the download. onCreate binds the views and listeners and stores false under
 * "ifDeenNoticed" in the settings preferences. onStart fills in the title and notes each time the
 * activity becomes visible. The upgrade button starts a download only when external storage is
 * available, and both buttons close the dialog.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.LogCat;
import com.chinamobile.icontacts.im.util.VersionManager;

import java.util.List;

/**
 * 版本更新提示框
 * @ClassName: UpgradeNoticeDialog 
 */
public class UpgradeNoticeDialog extends Activity implements View.OnClickListener{
	private String TAG = UpgradeNoticeDialog.class.getSimpleName();

	public static final String NO = "NO";
	private TextView mVersionTitle,mFirstContent,mFirstOtherContent,mOtherContent; // 版本文字号
	private Button mBtnUpgrade, mBtnUnUpgrade; // 升级和不升级按钮
	private Context mContext;
	/**
	 * The first entry is shown as a headline; the remaining entries become a numbered list.
	 */
	private List<String> mUpdateContent; // 更新内容
	private VersionManager versionManager ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_notice_dialog);
		getWindow().setBackgroundDrawableResource(R.drawable.upgrade_notice_bg);
		initVar(this);
		initView();
		addListener();
		SharedPreferences sPreferences = getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
		// commit writes the preference synchronously before onCreate returns.
		sPreferences.edit().putBoolean("ifDeenNoticed", false).commit();
	}

	/**
	 * 初始化显示数据
	 * @Title: initData 
	 */
	private void initData() {
		versionManager.getUpgradeInfoText();
		mUpdateContent = versionManager.getUpgradeInfoText();
		mVersionTitle.setText(getString(R.string.version_title_text, versionManager.getUpdateVersion()));
		
		if(mUpdateContent!=null){
			// A new builder is made on each call, so a repeated onStart replaces the list text
			// instead of appending to it.
			StringBuilder builder = new StringBuilder();
			for(int i = 0;i < mUpdateContent.size();i++){
				int num = i;
				if(i == 0){
					try {
						if(!TextUtils.isEmpty(mUpdateContent.get(i))){
							// For example, "New UI_Faster sync" gives the headline "New UI" and
							// the second line "Faster sync". Parts past the second are ignored,
							// and without an underscore only the headline is set.
							String[] title = mUpdateContent.get(i).split("_");
							if(title.length<2){
								mFirstContent.setText(title[0]);
								
							}else{
								mFirstContent.setText(title[0]);
								mFirstOtherContent.setText(title[1]);
							}
						}else{
							// An empty first note hides both the image and the headline layout.
							this.findViewById(R.id.upgrade_imageview).setVisibility(View.GONE);
							this.findViewById(R.id.first_update_content_layout).setVisibility(View.GONE);
						}
					} catch (Exception e) {
						LogCat.getInstance().log(e);
					}
					
				}else{
					// If the first note is non-empty it counts as item 1, so i=1 is shown as "2、";
					// if it is empty, i=1 is shown as "1、". A blank line follows each item.
					if(!TextUtils.isEmpty(mUpdateContent.get(0))){
						num = i + 1;
					}
					builder.append(num + "、").append(mUpdateContent.get(i)).append("\n\n");
					mOtherContent.setText(builder.toString());
				}
				
			}
		}
		
	}

	/**
	 * 初始化相关变量
	 * @Title: initVar 
	 */
	private void initVar(Context context) {
		mContext = context;
		versionManager = VersionManager.getInstance(context);
	}

	/**
	 * 初始化控件
	 * @Title: initView 
	 */
	private void initView() {
		mVersionTitle = (TextView) findViewById(R.id.version_title);
		mFirstContent = (TextView) findViewById(R.id.first_update_content);
		mFirstOtherContent = (TextView) findViewById(R.id.first_other_update_content);
		mOtherContent = (TextView) findViewById(R.id.other_update_content);
		mBtnUpgrade = (Button) findViewById(R.id.btn_upgrade);
		mBtnUnUpgrade = (Button) findViewById(R.id.btn_unupgrade);
	}
	
	/**
	 * 初始化事件监听
	 * @Title: addListener 
	 */
	private void addListener() {
		mBtnUpgrade.setOnClickListener(this);
		mBtnUnUpgrade.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_upgrade:
			// The dialog closes after upgrade whether the download started or only the storage
			// toast was shown.
			upgrade();
			finish();
			break;

		case R.id.btn_unupgrade:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 应用升级
	 * @Title: upgrade 
	 */
	private void upgrade() {
		// Without external storage, only a long toast is shown and no download starts.
		if(!ApplicationUtils.isExternalStorageAvailable()){
			Toast.makeText(mContext, getString(R.string.upgrade_sdcard_tips), Toast.LENGTH_LONG).show();
		}else{
			versionManager.downloadNewestVersionApkAndInstall();
			Toast.makeText(mContext, getString(R.string.upgrade_downloading_text), Toast.LENGTH_LONG).show();
		}
	}
	
	public static Intent createIntent(Context context){
		Intent upgradeIntent = new Intent(context,UpgradeNoticeDialog.class);
		return upgradeIntent;
	}

}
