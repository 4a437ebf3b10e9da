/*
 * Screen listing groups of duplicate contacts so that each group can be merged. Three maps and a
 * change flag arrive as serializable extras in the order createIntent writes them, and MapAdapter
 * shares those same maps and removes each merged key. After each merge the adapter's thread sends
 * message 1 to this activity's handler. When no groups remain, the handler offers to go back to
 * the main screen and mark contacts for upload. Otherwise it refreshes the adapter, which calls
 * notifyDataSet here to update the title and the count.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.IContactIMMain;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.model.RawContact;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class MergerRepeatActivity extends Activity implements DataSetnotify, View.OnClickListener {

    private Context mContext;
    private HashMap<String, List<RawContact>> mData1;
    private HashMap<String, RawContact> mData2;
    private HashMap<String, List<Long>> mData3;
    private ListView listView;
    private TextView mTitle;
    private Button return_button;
    private MapAdapter mAdapter;
    private Button form_repeat;
    private TextView view_group;
    /**
     * Read from the change extra; nothing shown here reads it after onCreate.
     */
    private boolean ischangeContact = false;
    private Handler handler;
    private ProgressDialog dialog;

    private AlertDialog.Builder builder;
    private AlertDialog alertdialog;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        sharedPreferences = getSharedPreferences(GlobalConfig.SETTING_NAME, MODE_PRIVATE);
        Intent intent = getIntent();
        mData1 = (HashMap<String, List<RawContact>>) intent.getSerializableExtra("data1");
        mData2 = (HashMap<String, RawContact>) intent.getSerializableExtra("data2");
        mData3 = (HashMap<String, List<Long>>) intent.getSerializableExtra("data3");
        // The change extra has to be present, since casting a missing value gives null and
        // unboxing it throws.
        ischangeContact = (Boolean) intent.getSerializableExtra("change");

        mContext = this;
        setContentView(R.layout.setting_repeat_contacts);
        listView = (ListView) findViewById(R.id.list);
        // A zero cache color hint keeps the list from drawing a solid color while it scrolls.
        listView.setCacheColorHint(0);
        listView.setClickable(false);
        listView.setFocusableInTouchMode(false);
        listView.setDivider(null);

        mAdapter = new MapAdapter(mContext, mData1, mData2, mData3, this);
        listView.setAdapter(mAdapter);
        return_button = (Button) findViewById(R.id.repeat_return);
        return_button.setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.setting_repeat_title);
        // The title count is the number of duplicate groups, which is the adapter's row count.
        mTitle.setText(String
                .format(getString(R.string.setting_repeat_title_name), mAdapter.getCount()));
        // The handler is made on the main thread, so handleMessage runs there and can touch views
        // even though merges post from worker threads.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    case 1:
                        // Every group has been merged, so the list is not refreshed; a dialog asks
                        // whether to upload contacts.
                        if (mData1.isEmpty()) {
                            Toast.makeText(mContext, R.string.setting_repeat_success,
                                    Toast.LENGTH_SHORT).show();
                            builder = new AlertDialog.Builder(mContext);
                            // Confirming closes this screen, starts the main activity with a
                            // change extra and stores is_uploads as true in the settings
                            // preferences.
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertdialog.dismiss();
                                            MergerRepeatActivity.this.finish();
                                            Intent intent = new Intent();
                                            intent.setClass(mContext, IContactIMMain.class);
                                            intent.putExtra("change", "change");
                                            startActivity(intent);
                                            sharedPreferences
                                                    .edit()
                                                    .putBoolean("is_uploads",
                                                            true).commit();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertdialog.dismiss();
                                            MergerRepeatActivity.this.finish();
                                        }
                                    }).setTitle("提示").setMessage("发现联系人变动，是否需要上传联系人？");
                            alertdialog = builder.create();
                            alertdialog.show();

                        } else {
                            // Groups remain: the adapter rebuilds its keys and, through
                            // notifyDataSet here, updates the title.
                            mAdapter.notifyDataSet();
                            view_group
                                    .setText(String.format(getString(R.string.repeat), mData1.size()));
                            Toast.makeText(mContext, R.string.setting_repeat_success,
                                    Toast.LENGTH_SHORT).show();

                        }

                        break;

                    default:
                        break;
                }
            }

        };

        // Set during onCreate, before the user can press any merge button.
        mAdapter.setHandler(handler);
        if (!mData2.isEmpty()) {
        }
        view_group = (TextView) findViewById(R.id.setting_groups_repeat_contacts);
        view_group.setText(String.format(getString(R.string.repeat), mData1.size()));

    }

    /**
     * obj has to hold at least four values: the map of contact lists, the map of single contacts,
     * the map of id lists and a Boolean change flag; fewer throws ArrayIndexOutOfBoundsException.
     */
    public static Intent createIntent(Context context, Serializable... obj) {
        Intent intent = new Intent(context, MergerRepeatActivity.class);

        intent.putExtra("data1", obj[0]);
        intent.putExtra("data2", obj[1]);
        intent.putExtra("data3", obj[2]);
        intent.putExtra("change", obj[3]);
        return intent;
    }

    /**
     * 监听合并后联系人数据的变化
     */
    @Override
    public void notifyDataSet() {
        if (!mData2.isEmpty()) {
        }
        // Both labels are recounted from the shared map and the adapter's rebuilt keys.
        view_group.setText(String.format(getString(R.string.repeat), mData1.size()));
        mTitle.setText(String.format(getString(R.string.setting_repeat_title_name),
                mAdapter.getCount()));
        if (mData1.isEmpty()) {
            // Result code 9 tells the caller that every duplicate group is gone.
            setResult(9);
            this.finish();
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.repeat_return:
                this.finish();
                break;


            default:
                break;
        }

    }
}
