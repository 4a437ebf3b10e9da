/*
 * Singleton that runs the main screen's startup work. It records the app version in
 * SharedPreferences, shows the first-run guide, removes an older launcher package and checks for
 * upgrades. checkUpgrade works on a background thread and posts to upgradeHandler, which opens
 * either the upgrade notice or an install dialog on the handler's thread. initVersion sets
 * is_first_action, which firstOperateAction later reads and clears, so running initVersion first
 * makes a version change show the guide again.
 */
package com.chinamobile.icontacts.im.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.chinamobile.icontacts.im.IContactLeader;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.setting.UpgradeNoticeDialog;

import java.util.List;

public class IContactIMMainManager {
	private VersionManager versionManager;
	private Dialog installTipsDislog;
	private Context mContext;
	private static IContactIMMainManager instance;
	private SharedPreferences sharedPreferences;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * created the singleton. Message 0 opens the upgrade notice activity and message 1 builds and
	 * shows the install dialog.
	 */
	private Handler upgradeHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					createUpgradeTipsDislog();
					break;
				case 1:
					createInstallTipsDislog();
					// installTipsDislog is only assigned by createInstallTipsDislog, so it has to
					// be built before show is called.
					installTipsDislog.show();
					break;
			}
		};
	};

	/**
	 * Each later call only replaces mContext; the preferences obtained by the first call are kept.
	 * Dialogs and activity starts then use the most recently passed context.
	 */
	public static synchronized IContactIMMainManager getInstance(Context context) {
		if (instance == null)
			instance = new IContactIMMainManager(context);
		else
			instance.mContext = context;
		return instance;
	}
	
	private IContactIMMainManager(Context context) {
		mContext = context;
		sharedPreferences = mContext.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
	}
	
	
	/**
	 * Compares the numeric version string resource with the stored "version", which defaults to
	 * 0.0 so a fresh install counts as new. For example, stored 2.1 and resource "2.2" run the
	 * block, while equal values do nothing.
	 */
	public void initVersion() {
		float old_version = sharedPreferences.getFloat("version", 0.0f);
		float new_version = Float.valueOf(mContext.getString(R.string.iContact_version));
		if (new_version > old_version) {
			if(!ApplicationUtils.isOphone()){
				ApplicationUtils.addShortcut(mContext,mContext.getPackageName());
			}
			// The group visibility update runs on its own thread and is not awaited before the
			// preferences are committed.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					IContactIMAccessor.getInstance().updateGroupVisibility(true);
				}
			}).start();
			sharedPreferences.edit()
				.putFloat("version", new_version)
				.putBoolean("is_first_action", true)
				.putInt(GlobalConfig.LAST_TABLE, 1).commit();
			// Removes the locally kept upgrade apk once the new version is running. Any failure,
			// such as a missing file, is ignored.
			try {
			    VersionManager.getInstance(mContext).getLocalApkFile().delete();
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * The flag defaults to true, so the guide also shows when nothing is stored. mContext must be
	 * an Activity because of the cast.
	 */
	public void firstOperateAction() {
		boolean isFirstAction = sharedPreferences.getBoolean("is_first_action", true);
		if (isFirstAction) {
			((Activity) mContext).startActivityForResult(new Intent(mContext, IContactLeader.class), 1);
			sharedPreferences.edit()
				.putBoolean("is_first_action", false)
				.putLong("last_sync_time", System.currentTimeMillis())
				.putLong("lastUpdateTime", System.currentTimeMillis())
				.commit();
		}
	}
	
	/**
	 * Scans launcher activities and starts an uninstall request for each one whose package matches
	 * the old package name.
	 */
	public void uninstallOldIContactImIfNeed() {
		Intent mainIntent =new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> mApps = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
        int size = mApps.size();
        for(int i=0; i<size; i++) {
        	if(mApps.get(i).activityInfo.packageName.equals("com.chinamobile.icontact.im.UI.Activity")) {
        		Uri packageURI = Uri.parse("package:com.chinamobile.icontact.im.UI.Activity");
        		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        		mContext.startActivity(uninstallIntent);
        	}
        }
	}
	
	/**
	 * Also assigns versionManager, which the install dialog's buttons later use, so this must run
	 * before message 1 is handled.
	 */
	public void checkUpgrade() {
		versionManager = VersionManager.getInstance(mContext);
		versionManager.checkApkFile();
		if (versionManager.isUpgradeVersionNow()) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String state = versionManager.checkVersion();
					// Only "OLD_VERSION" leads to a prompt. After 2.5 seconds, a local apk whose
					// version equals the newest known version triggers the install dialog (message
					// 1); otherwise the upgrade notice opens (message 0).
					if (state.equals("OLD_VERSION")) {
						try {
							Thread.sleep(2500);
							String apkVersion = versionManager.getApkFileVersionCode();
							if (apkVersion.equals(versionManager.getNewestVersionLocal())) {
								upgradeHandler.sendEmptyMessage(1);
							} else {
								upgradeHandler.sendEmptyMessage(0);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			thread.start();
		}
	}
	
	private void createUpgradeTipsDislog() {
		mContext.startActivity(UpgradeNoticeDialog.createIntent(mContext));
	}

	/**
	 * The positive button installs the local apk, the neutral button downloads the newest apk and
	 * shows a toast, and the negative button only closes the dialog.
	 */
	private void createInstallTipsDislog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.upgrade_title1));
		builder.setMessage(mContext.getString(R.string.upgrade_text1));
		builder.setPositiveButton(mContext.getString(R.string.upgrade_btn_text1), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						versionManager.installApk(versionManager
								.getLocalApkFile());
					}
				});
		builder.setNeutralButton(mContext.getString(R.string.upgrade_btn_text2), 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				versionManager.downloadNewestVersionApkAndInstall();
				Toast.makeText(mContext, mContext.getString(R.string.upgrade_downloading_text),Toast.LENGTH_LONG).show();
			}
		});
		builder.setNegativeButton(mContext.getString(R.string.upgrade_btn_text3), null);
		installTipsDislog = builder.create();
	}
}
