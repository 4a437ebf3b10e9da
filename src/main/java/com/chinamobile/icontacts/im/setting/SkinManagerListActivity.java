/*
 * Lists skin packages. The adapter is bound once in onCreate, and each onResume reloads the list
 * from the SkinManager singleton into it, so changes made on other screens appear on return.
 * createIntent builds the explicit intent that opens this screen.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.model.SkinPackageInfo;
import com.chinamobile.icontacts.im.setting.adapter.SkinManagerListAdapter;
import com.chinamobile.icontacts.im.util.SkinManager;

import java.util.List;

/**
 * 皮肤管理列表
 */
public class SkinManagerListActivity extends Activity {
    private final String TAG = SkinManagerListActivity.class.getSimpleName();
    private ListView mListView;
    private Context mContext;
    private SkinManager mSkinManager;
    private List<SkinPackageInfo> mSkinList;
    private SkinManagerListAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skin_manager_activity);
        
        // Must run first, because the adapter is built with mContext and onResume uses
        // mSkinManager.
        initVar(this);
        
        mListView = (ListView) findViewById(R.id.skin_list);
        mAdapter = new SkinManagerListAdapter(mContext);
        mListView.setAdapter(mAdapter);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The list is fetched on every resume, not only at creation, and then replaces the
        // adapter's data.
        mSkinList = mSkinManager.getSkinList(true);
        mAdapter.setDataList(mSkinList);
    }
    
    
    private void initVar(Context context) {
        mContext = context;
        mSkinManager = SkinManager.getInstance();
    }
    
    public  static Intent createIntent(Context context) {
        Intent intent = new Intent(context , SkinManagerListActivity.class);
        return intent;
    } 

}
