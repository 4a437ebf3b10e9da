/*
 * Finds installed skin packages, remembers which one the user applied and tells registered
 * listeners when it changes. A skin is any installed package whose name contains the theme prefix;
 * it is opened with createPackageContext and its name and thumbnail are read from that package's
 * resources using this app's R ids, so a skin must define resources under the same ids. The
 * applied skin's package name is stored in the shared settings file and read back by
 * getThemeSkinInfo when nothing has been applied in this process. If no skin is stored or it
 * cannot be opened, the app's own context serves as the default skin.
 */
package com.chinamobile.icontacts.im.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.model.SkinPackageInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * the singleton management the application skin theme util
 * 
 * 
 */
public class SkinManager {
    
    private final String TAG = SkinManager.class.getSimpleName();
    
    private static final String SKIN_KEY = "SKIN_KEY";
    
    private static final String THEME_PACKAGE = "com.chinamobile.icontacts.im.skin";
    
    /**
     * Each init call builds a fresh instance, dropping the registered listeners and the skin
     * applied so far.
     */
    private static SkinManager mSkinManager = null;
    
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    
    private SkinPackageInfo mCurrentSkinPackageInfo;
    
    /**
     * Guarded by synchronizing on the set itself; being a set, a listener added twice is held
     * once.
     */
    private final HashSet<OnSkinChangeListener> mListeners;
    
    private SkinManager(Context context) {
        mContext = context;
        
        mListeners = new HashSet<OnSkinChangeListener>();
        mSharedPreferences = context.getSharedPreferences(GlobalConfig.SETTING_NAME,0);
    }

    public static void init(Context context) {
        mSkinManager = new SkinManager(context);
    }

    public static synchronized SkinManager getInstance() {
        return mSkinManager;
    }
    
    /**
     * save the apply skin theme to the shared preferences
     * 
     * @param skin
     */
    private void saveApplyTheme(SkinPackageInfo skin) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Only the package name is kept; for the default skin this is the app's own package, which
        // getThemeSkinInfo later reopens and names DEFAULT_NAME.
        editor.putString(SKIN_KEY, skin.getSkinContext().getPackageName());
        editor.commit();
    }
    
    /**
     * get the skin list
     * @param getDefaultSkin is get the default skin
     * @return
     */
    public ArrayList<SkinPackageInfo> getSkinList(boolean getDefaultSkin) {
        ArrayList<SkinPackageInfo> skinList = new ArrayList<SkinPackageInfo>();
        // Flag 0 asks for no extra package details, since only package names are used.
        List<PackageInfo> packs = mContext.getPackageManager().getInstalledPackages(0);
        if (getDefaultSkin) {
            skinList.add(getDefaultSkinInfo());
        }
        for (PackageInfo p: packs) {
            // A substring test, so for example com.chinamobile.icontacts.im.skin.seablue matches.
            if (p.packageName.contains(THEME_PACKAGE)) {
                SkinPackageInfo skin = new SkinPackageInfo();
                try {
                    skin.setSkinContext(mContext.createPackageContext(p.packageName, Context.CONTEXT_IGNORE_SECURITY));
                    skin.setSkinName(skin.getSkinContext().getResources().getString(R.string.a_skin_name));
                    skin.setThumbnail(skin.getSkinContext().getResources().getDrawable(R.drawable.a_skin_thumbnail));
                    skinList.add(skin);
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                    LogCat.getInstance().log(e);
                }
            }
        }
        
        return skinList;
    }
    
    /**
     * Built on this app's own context, so the same a_skin_name and a_skin_thumbnail ids resolve to
     * the built-in resources.
     */
    private SkinPackageInfo getDefaultSkinInfo(){
    	SkinPackageInfo defaultSkin = new SkinPackageInfo();
        defaultSkin.setSkinContext(mContext);
        defaultSkin.setSkinName(mContext.getString(R.string.a_skin_name));
        defaultSkin.setThumbnail(mContext.getResources().getDrawable(R.drawable.a_skin_thumbnail));
        return defaultSkin;
    }
    
    /**
     * get the current apply theme information
     * 
     * @return
     */
    public SkinPackageInfo getThemeSkinInfo() {
        
        SkinPackageInfo skin = null;
        // A skin applied in this process takes precedence over the stored package name.
        if (mCurrentSkinPackageInfo != null) {
            skin = mCurrentSkinPackageInfo;
        } else {
	        String packagename = mSharedPreferences.getString(SKIN_KEY, null);
	        if (packagename != null) {
		        try {
		            Context skinContext = mContext.createPackageContext(packagename, Context.CONTEXT_IGNORE_SECURITY);
		            // record the current skin theme
		            
		            skin = new SkinPackageInfo();
		            skin.setSkinContext(skinContext);
		            // The name comes from SkinTheme rather than the skin's resources, and this
		            // path sets no thumbnail.
		            skin.setSkinName(SkinTheme.getSkinName(packagename));
	            
		            // The rebuilt skin is not kept in mCurrentSkinPackageInfo, so until
		            // applySkinTheme runs each call opens the package context again.
		            return skin;
		        } catch (NameNotFoundException e) {
                    e.printStackTrace();
                    LogCat.getInstance().log(e);
	        	} 
	        }
	        
	        // Reached when nothing is stored or the stored package can no longer be opened.
	        skin = getDefaultSkinInfo();
        }
        
        return skin;
    }
    
    /**
     * apply the selected skin theme
     * 
     * @param skin
     */
    public void applySkinTheme(SkinPackageInfo skin) {
        
        // A null skin or one without a context is ignored: nothing is saved and no listener is
        // called.
        if (skin != null && skin.getSkinContext() != null) {
            
            // Listeners run before the choice is saved and recorded, so a listener calling
            // getThemeSkinInfo here still gets the previous skin.
            callbackSkinChanged(skin);
            
            saveApplyTheme(skin);
            
            mCurrentSkinPackageInfo = skin;
        }
        
    }
    
    public void addSkinChangeListener(OnSkinChangeListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeSkinChangeListener(OnSkinChangeListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }
    
    /**
     * 
     * callback the skin is changed
     * 
     * @param skin
     */
    private void callbackSkinChanged(SkinPackageInfo skin) {

        HashSet<OnSkinChangeListener> iterator;
        synchronized (mListeners) {
            // Walking a copy taken under the lock lets listeners add or remove themselves during
            // the callback without a ConcurrentModificationException, and the lock is not held
            // while they run.
            iterator = (HashSet<OnSkinChangeListener>) mListeners.clone();
        }

        for (OnSkinChangeListener l : iterator) {
            l.onSkinChanged(skin);
        }
    }
    
    /**
     * the notification of skin change
     * 
     *
     */
    public interface OnSkinChangeListener {
        
        void onSkinChanged(SkinPackageInfo skin);
        
    }
    
    /**
     * the application skin theme
     * 
     *
     */
    public static class SkinTheme {
        
        public static final String DEFAULT_NAME = "默认";
        
        public static final String SEA_BLUE_NAME = "蓝色海洋";
        public static final String SEA_BLUE_PACKAGE = "com.chinamobile.icontacts.im.skin.seablue";
        
        public static String getSkinName(String skinPackage) {
        	String skinname = DEFAULT_NAME;
        	// Matches ignoring case; any other package, including this app's own, gets the default
        	// name. A null argument throws here.
        	if (skinPackage.equalsIgnoreCase(SEA_BLUE_PACKAGE)) {
        		skinname = SEA_BLUE_NAME;
        	} 
        	return skinname;
        }
    }
}
