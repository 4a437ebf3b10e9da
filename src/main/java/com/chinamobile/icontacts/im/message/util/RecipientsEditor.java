/*
 * Manages the recipient "chips" on the message compose screen: each added contact or typed number
 * becomes a TextView appended to a LinearLayout and is recorded under an integer key taken from a
 * running counter. The key ties together four stores: the chip view, the "name✈number" string, the
 * bare number, and an entry in sendPhoneList. Lookups such as getNumberList, getSendNunbers and
 * getNO139EmailContact split those strings back on the separator. Removal goes through
 * removeMapDataByKey, triggered from a chip's delete dialog. initVars must run before any add,
 * lookup or clear call, because it creates every collection.
 */
package com.chinamobile.icontacts.im.message.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.util.ContextAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecipientsEditor {
    // 设置是否是彩信
    private boolean isMms;
    /**
     * Values accepted as intTag by ifExist: NAME (0) files a known number under the single-contact
     * list, NUMBER (1) under the many-contact list.
     */
    private final int NAME = 0;
    private final int NUMBER = 1;
    // 联系人分割符
    private final String SEPARATOR = "✈";
    // 用于获取参数对象
    private LinearLayout lineLayout = null;
    private RelativeLayout relativeLayout = null;
    // 梦客发短信创建对象
    private Context mContext = null;
    /**
     * Chip view per key; its size is what isRemoveAll checks to decide that no recipients remain.
     */
    private Map<Integer, TextView> tvMap = null;
    // 联系人的DataObject
    public Map<Integer, String> doMap = null;
    /**
     * Key to bare number, used by getKey to map a number back to its chip key; uploadKeyMap can
     * rebuild it from doMap.
     */
    public Map<Integer, String> keyMap = null;
    // 联系人中有多个电话的联系人名字
    private ArrayList<String> removeStrList = null;
    // 自动添加联系人TextView的总数
    private int autoAddCount = 0;
    /**
     * Every "name✈number" string in the order it was added; removal deletes the first equal
     * string, so duplicates survive one at a time.
     */
    public List<String> sendPhoneList = null;
    // 存放合并后联系人的本地Raw_Contact_id的列表
    public List<Integer> rawContactIds = null;
    // 存放多个联系人可能包含单个联系人
    public List<String> mSingleContactsPhonesList = null;
    // 存放多个联系人可能包含多个联系人
    public List<String> mManyContactsPhonesList = null;
    /**
     * Together with isShow, gates the one-time insertion of mImag and mTxt in inputNumber;
     * inputNumber clears it after the first insertion, and setFlag(true) re-arms it.
     */
    boolean flag = true;
    boolean isShow = false;
    /**
     * Replaced by a fresh inflation on every inputNumber call, but only added to the layout when
     * the flag gate opens.
     */
    TextView mTxt;
    ImageView mImag;

    public RecipientsEditor(Context ctx) {
        this.mContext = ctx;
    }

    public void setMms(boolean mms) {
        isMms = mms;
    }

    public boolean isMms() {
        return isMms;
    }

    /**
     * Creates fresh collections and drops any earlier contents, so chips already in the layout
     * lose their backing data if this is called again.
     */
    public void initVars(LinearLayout line, RelativeLayout relativeLayout) {
        this.relativeLayout = relativeLayout;
        lineLayout = line;
        doMap = new HashMap<Integer, String>();
        tvMap = new HashMap<Integer, TextView>();
        keyMap = new HashMap<Integer, String>();
        sendPhoneList = new ArrayList<String>();
        removeStrList = new ArrayList<String>();
        rawContactIds = new ArrayList<Integer>();
        mSingleContactsPhonesList = new ArrayList<String>();
        mManyContactsPhonesList = new ArrayList<String>();
    }

    public Map<Integer, String> getDataObjectMap() {
        return doMap;
    }

    public ArrayList<String> getRemoveStrList() {
        return removeStrList;
    }

    /**
     * Resets the key counter to 0 and empties the view, data, raw-id and contact-phone stores;
     * keyMap, sendPhoneList and removeStrList are left as they are.
     */
    public void clearResource() {
        autoAddCount = 0;
        doMap.clear();
        tvMap.clear();
        rawContactIds.clear();
        mSingleContactsPhonesList.clear();
        mManyContactsPhonesList.clear();
    }

    /**
     * 通联系人选择页面选择完联系人后，选择的联系人按TextView显示在梦客发短信界面。
     *
     * @param mName   联系人名字
     * @param mNumber 联系人号码
     * @param intTag  区分是多个联系人中的单个联系人 还是 多个联系人中隐藏的联系人集合
     */
    public void selectContactTextView(String mName, String mNumber, int intTag) {
        // Only numbers accepted by MessageUtils.isPhone get a chip; otherwise nothing is recorded
        // and no key is used.
        if (MessageUtils.isPhone(mNumber)) {
            relativeLayout.setVisibility(View.VISIBLE);
            TextView mContactTextView = (TextView) View.inflate(mContext, R.layout.sms_add_textview, null);
            mContactTextView.setText(mName);
            // The listener receives autoAddCount before the increment below, so it matches the key
            // under which the maps store this chip.
            mContactTextView.setOnClickListener(new textViewListener(autoAddCount));
            lineLayout.addView(mContactTextView);
            String sendPhone = new StringBuilder(String.valueOf(mName)).append(SEPARATOR).append(mNumber).toString();
            doMap.put(autoAddCount, new StringBuilder(String.valueOf(mName)).append(SEPARATOR).append(mNumber).toString());
            sendPhoneList.add(sendPhone);
            tvMap.put(autoAddCount, mContactTextView);
            keyMap.put(autoAddCount, mNumber);
            autoAddCount++;
            // Runs last so the raw-id lookup only sees numbers that were actually accepted.
            ifExist(mNumber, intTag);
        }
    }

    /**
     * 根据传过来的格式化属性显示textView.
     *
     * @param strFormat 格式Name +"✈"+mobile
     * @param intTag    1:联系人集合 0:单个联系人
     * @return true:添加成功   false:添加失败
     */
    public boolean searchContactsTextView(String strFormat, int intTag) {
        boolean isSuccesss = false;
        String mName = null;
        String mNumber;
        // strFormat must contain the separator; without it strPhones has one element and indexing
        // [1] throws.
        String[] strPhones = strFormat.split(SEPARATOR);
        mNumber = strPhones[1].trim();
        if (MessageUtils.isPhone(mNumber)) {
            mName = strPhones[0].trim();
            relativeLayout.setVisibility(View.VISIBLE);
            // The key is captured and the counter advanced before inflation, so every store below
            // and the click listener share the same key; for example, with autoAddCount at 3 this
            // chip uses key 3 and the next one gets 4.
            final int key = autoAddCount;
            autoAddCount++;
            TextView mContactTextView = (TextView) View.inflate(mContext, R.layout.sms_add_textview, null);
            mContactTextView.setText(mName);
            mContactTextView.setOnClickListener(new textViewListener(key));
            lineLayout.addView(mContactTextView);
            String sendPhone = new StringBuilder(String.valueOf(mName)).append(SEPARATOR).append(mNumber).toString();
            doMap.put(key, new StringBuilder(String.valueOf(mName)).append(SEPARATOR).append(mNumber).toString());
            sendPhoneList.add(sendPhone);
            tvMap.put(key, mContactTextView);
            keyMap.put(key, mNumber);
            ifExist(mNumber, intTag);
            isSuccesss = true;
        }
        // False only when the number part fails isPhone; in that case no view or map entry is
        // created.
        return isSuccesss;
    }

    public void setShow(boolean isShow) {
        this.isShow = isShow;
    }

    public void setFlag(boolean isFlag) {
        this.flag = isFlag;
    }

    /**
     * 输入号码按TextView显示在梦客发短信界面。
     *
     * @param mNumber 号码
     * @param intTag  0:单个联系人 1:联系人集合
     */
    public void inputNumber(String mNumber, int intTag) {
        // For MMS the surrounding RelativeLayout is hidden, but the chip is still added to
        // lineLayout and recorded.
        if (isMms) {
            relativeLayout.setVisibility(View.GONE);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
        }
        final int key = autoAddCount;
        autoAddCount++;
        TextView mContactTextView = (TextView) View.inflate(mContext, R.layout.sms_add_textview, null);
        mTxt = (TextView) View.inflate(mContext, R.layout.sms_missend_textview, null);
        mImag = (ImageView) View.inflate(mContext, R.layout.sms_line_textview, null);
        // Falls back to the number itself as the label when no contact name is found, so the
        // stored string becomes "number✈number".
        String mName = Contact.getNameByNumber(mNumber);

        if (!TextUtils.isEmpty(mName)) {
            mContactTextView.setText(mName);
        } else {
            mName = mNumber;
            mContactTextView.setText(mName);
        }
        mContactTextView.setOnClickListener(new textViewListener(key));
        // Inserts the divider image and the notice text at most once until setFlag(true) is called
        // again; unlike the other add methods, this path applies no isPhone check.
        if (flag && isShow) {
            flag = false;
            if (mTxt.getVisibility() == View.GONE) {
                mTxt.setVisibility(View.VISIBLE);
            }
            lineLayout.addView(mImag);
            lineLayout.addView(mTxt);
        }
        lineLayout.addView(mContactTextView);
        String sendPhone = new StringBuilder(String.valueOf(mName)).append(SEPARATOR).append(mNumber).toString();
        sendPhoneList.add(sendPhone);
        doMap.put(key, new StringBuilder(String.valueOf(mName)).append(SEPARATOR).append(mNumber).toString());
        tvMap.put(key, mContactTextView);
        keyMap.put(key, mNumber);
        ifExist(mNumber, intTag);
    }

    /**
     * 在多个联系人中,处理只包含单个联系人的情况,将只包含单个联系人的卡片从ArrayList中先移除,然后自动拼到发件人文本框。
     *
     * @param contactRawIdList 联系人RawId集合
     * @param ssdoManyList     存放多个联系人中可能包含多个联系人的ArrayList
     * @param ssdoSingleList   存放多个联系人中可能包含单个联系人的ArrayList
     */
    public void handlerContactIdList(ArrayList<Integer> contactRawIdList, ArrayList<String> ssdoManyList, ArrayList<String> ssdoSingleList) {
        // removeStrList describes only the raw ids passed in the latest call; the two
        // caller-supplied lists are appended to and never cleared here.
        removeStrList.clear();
        int rawId = 0;
        int contactRawIdSize = contactRawIdList.size();
        for (int count = 0; count < contactRawIdSize; count++) {
            rawId = contactRawIdList.get(count);
            DetailContact mDetailContact = IContactIMAccessor.getInstance().getDetailContact(rawId);
            List<Address> addressList = mDetailContact.getAddressList();
            int countAdds = 0;
            String mName = mDetailContact.getName();
            String mStr = null;
            // A contact with several addresses contributes each phone-valid one to ssdoManyList;
            // mStr ends up holding the last valid one.
            if (addressList.size() > 1) {
                for (Address address : addressList) {
                    String mPhone = address.getValue();
                    if (MessageUtils.isPhone(mPhone)) {
                        countAdds++;
                        String sendPhone = new StringBuilder(String.valueOf(mName)).append(SEPARATOR).append(mPhone).toString();
                        mStr = sendPhone;
                        ssdoManyList.add(sendPhone);
                    }
                }
                // Exactly one valid phone among several addresses marks that entry for removal;
                // for example, addresses {phone, email} give countAdds 1, so the phone string is
                // recorded in removeStrList.
                if (countAdds == 1) {
                    removeStrList.add(mStr);
                }
            } else if (!addressList.isEmpty()) {
                Address address = addressList.get(0);
                String phoneNum = address.getValue();
                if (phoneNum != null) {
                    if (MessageUtils.isPhone(phoneNum)) {
                        ssdoSingleList.add(new StringBuilder(String.valueOf(mName)).append(SEPARATOR).append(phoneNum).toString());
                    }
                }
            }
        }
    }

    /**
     * 获取选中联系人的电话号码
     */
    public List<String> getNumberList() {
        // Returns trimmed numbers in HashMap iteration order, which is not necessarily the order
        // the chips were added.
        String[] nums = null;
        String number = null;
        List<String> mPhoneList = new ArrayList<String>();
        Set<Integer> mNKeySet = doMap.keySet();
        Iterator<Integer> iKey = mNKeySet.iterator();
        while (iKey.hasNext()) {
            int key = iKey.next();
            nums = doMap.get(key).split(SEPARATOR);
            number = nums[1].trim();
            mPhoneList.add(number);
        }
        return mPhoneList;
    }

    /**
     * 根据doMap重建keyMap中的key值
     */
    public void uploadKeyMap() {
        // Stores the second part without trimming, unlike getNumberList, so later getKey calls
        // must pass the number in the same form.
        String[] nums = null;
        String number = null;
        keyMap.clear();
        Set<Integer> mNKeySet = doMap.keySet();
        Iterator<Integer> iKey = mNKeySet.iterator();
        while (iKey.hasNext()) {
            int key = iKey.next();
            nums = doMap.get(key).split(SEPARATOR);
            number = nums[1];
            keyMap.put(key, number);
        }
    }

    /**
     * 根据号码获取对应的key值
     */
    public int getKey(String mPhone) {
        // Returns 0 when no number matches; if several keys hold the same number, the one met last
        // in iteration wins.
        int inKey = 0;
        Set<Map.Entry<Integer, String>> nEntryseSet = keyMap.entrySet();
        for (Map.Entry<Integer, String> nEntry : nEntryseSet) {
            String iphone = nEntry.getValue();
            if (mPhone.equals(iphone)) {
                inKey = nEntry.getKey();
            }
        }
        return inKey;
    }

    /**
     * 在删除TextView时，需要根据key值移除对应属性/TextView信息
     */
    public void removeMapDataByKey(int key, String mPhone) {
        // Removes the chip from the layout first, then every per-key record, so the view and data
        // stay in step.
        lineLayout.removeView(tvMap.get(key));
        tvMap.remove(key);
        String mSendPhone = doMap.remove(key);
        keyMap.remove(key);
        // doMap's removed string is used to find the matching sendPhoneList entry; a null (unknown
        // key) removes nothing.
        sendPhoneList.remove(mSendPhone);
        mSingleContactsPhonesList.remove(mPhone);
        int intExist = Contact.getRawIdByNumber(mPhone);
        if (intExist != 0) {
            // Boxing is required: passing the int directly would call List.remove(int index) and
            // drop an entry by position instead of by value.
            rawContactIds.remove(Integer.valueOf(intExist));
        }
    }

    public boolean isRemoveAll() {
        boolean isAll = false;
        int size = tvMap.size();
        if (size == 0) {
            isAll = true;
        }
        return isAll;
    }

    /**
     * 判断号码是否存在
     *
     * @param mPhone 将要添加的号码
     */
    private void ifExist(String mPhone, int intTag) {
        // A non-zero raw id means the number belongs to a stored contact; only then are the raw id
        // and the tag-specific list updated, and any tag other than 0 or 1 records the raw id
        // alone.
        int intExist = Contact.getRawIdByNumber(mPhone);
        if (intExist != 0) {
            rawContactIds.add(intExist);
            switch (intTag) {
                case NAME:
                    mSingleContactsPhonesList.add(mPhone);
                    break;
                case NUMBER:
                    mManyContactsPhonesList.add(mPhone);
                    break;
            }
        }
    }

    /**
     * Applies to every chip currently in tvMap, so taps that would open the delete dialog can be
     * switched on or off together.
     */
    public void setTextViewIsEnabled(boolean enabled) {
        Set<Integer> mNKeySet = tvMap.keySet();
        Iterator<Integer> iKey = mNKeySet.iterator();
        while (iKey.hasNext()) {
            int key = iKey.next();
            TextView textView = tvMap.get(key);
            textView.setEnabled(enabled);
        }
    }

    /**
     * 获取到所有选择的非移动号码联系人
     */
    public List<String> getNO139EmailContact() {
        // Collects whole "name✈number" strings, not bare numbers, so removeNO139EmailContact can
        // split them again; each match is also printed to standard output.
        String[] nums = null;
        String number = null;
        List<String> mPhoneList = new ArrayList<String>();
        Set<Integer> mNKeySet = doMap.keySet();
        Iterator<Integer> iKey = mNKeySet.iterator();
        while (iKey.hasNext()) {
            int key = iKey.next();
            String str = doMap.get(key);
            nums = str.split(SEPARATOR);
            number = nums[1].trim();
            if (!isMobileNumber(number)) {
                System.out.println("str:" + str);
                mPhoneList.add(str);
            }
        }
        return mPhoneList;
    }

    /**
     * 验证号码是否是手机号码
     */
    private boolean isMobileNumber(String mPhone) {
        // Checks only the first three of the first seven characters against the fourteen listed
        // prefixes; strings shorter than seven characters are rejected.
        boolean isExist = false;
        if (mPhone != null && mPhone.length() >= 7) {
            String mIphoneHeader = mPhone.substring(0, 7);
            if (mIphoneHeader.startsWith("134")
                    || mIphoneHeader.startsWith("135")
                    || mIphoneHeader.startsWith("136")
                    || mIphoneHeader.startsWith("137")
                    || mIphoneHeader.startsWith("138")
                    || mIphoneHeader.startsWith("139")
                    || mIphoneHeader.startsWith("159")
                    || mIphoneHeader.startsWith("158")
                    || mIphoneHeader.startsWith("150")
                    || mIphoneHeader.startsWith("157")
                    || mIphoneHeader.startsWith("151")
                    || mIphoneHeader.startsWith("188")
                    || mIphoneHeader.startsWith("152")
                    || mIphoneHeader.startsWith("189")) {
                isExist = true;
            }
        }
        return isExist;
    }

    /**
     * 检查号码是否为移动用户号码
     *
     * @param phoneNum 号码
     * @return true 移动用户
     */
    public boolean is139User(String phoneNum) {
        // Same prefix list as isMobileNumber, but it requires exactly 11 characters.
        if (phoneNum != null && phoneNum.length() == 11) {
            if (phoneNum.startsWith("134")
                    || phoneNum.startsWith("135")
                    || phoneNum.startsWith("136")
                    || phoneNum.startsWith("137")
                    || phoneNum.startsWith("138")
                    || phoneNum.startsWith("139")
                    || phoneNum.startsWith("159")
                    || phoneNum.startsWith("158")
                    || phoneNum.startsWith("150")
                    || phoneNum.startsWith("157")
                    || phoneNum.startsWith("151")
                    || phoneNum.startsWith("188")
                    || phoneNum.startsWith("152")
                    || phoneNum.startsWith("189")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取所有的手机号，以逗号分隔
     */
    public String getSendNunbers() {
        // Joins accepted numbers with commas and then drops the trailing comma; for example,
        // entries "A✈1340000" and "B✈0201234" give "1340000," and then "1340000", while no matches
        // give "".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sendPhoneList.size(); i++) {
            String[] nums = sendPhoneList.get(i).split(SEPARATOR);
            String number = nums[1].trim();
            if (isMobileNumber(number))
                sb.append(number + ",");
        }
        String result = "";
        if (sb.toString().length() > 1) {
            result = sb.toString().substring(0, sb.toString().length() - 1);
        }
        return result;
    }

    /**
     * 移除非移动号码联系人
     */
    public void removeNO139EmailContact(List<String> contacts) {
        String mphone;
        for (int i = 0; i < contacts.size(); i++) {
            // Uses the untrimmed number part, which matches keyMap entries as they were stored by
            // the add methods.
            mphone = contacts.get(i).split(SEPARATOR)[1];
            removeMapDataByKey(getKey(mphone), mphone);
        }
    }

    /**
     * 自动添加联系人监听事件
     */
    class textViewListener implements View.OnClickListener {
        /**
         * mName and mPhone are set on each click, before the dialog is shown, so the delete
         * callback uses the values from the latest tap.
         */
        private String mName;
        private String mPhone;
        private int key;

        public textViewListener(int key) {
            this.key = key;
        }

        @Override
        public void onClick(View v) {
            // The dialog has a single item, so position 0 is the delete action.
            DialogInterface.OnClickListener deleteTextViewListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // 根据key值移除对应属性/TextView信息
                            if (tvMap.get(key) != null) {
                                // Assumes mContext is a ComposeMessageActivity; its selection list
                                // is updated so the removed recipient is no longer marked as
                                // picked.
                                List<String> mSelectedData = ((ComposeMessageActivity) mContext).mSelectedData;
                                if (mSelectedData != null)
                                    mSelectedData.remove(new StringBuilder(String.valueOf(mName)).append(SEPARATOR).append(mPhone).toString());
                                removeMapDataByKey(key, mPhone);
                            }
                            // Clearing everything when no chips remain also resets
                            // autoAddCount, so key numbering starts from 0 again.
                            if (isRemoveAll()) {
                                // 清空所有发件人信息
                                clearResource();
                                ((ComposeMessageActivity) mContext).closeLinearLayoutView();
                            }
                            break;
                    }
                }
            };
            // Reads the chip's current data by key; the view carries only the display label, so
            // doMap is the source of the number.
            String[] nums = doMap.get(key).split(SEPARATOR);
            mName = nums[0].trim();
            mPhone = nums[1].trim();
            // A number with no contact id is shown as "陌生人" in the dialog, which also changes the
            // string removed from mSelectedData.
            if (Contact.getIdByNumber(nums[1].trim()) == 0) {
                mName = "陌生人";
            }
            // ContextAdapter supplies the single list row; picking it runs deleteTextViewListener
            // with which equal to 0.
            new AlertDialog.Builder(mContext).setAdapter(new ContextAdapter(mContext, new String[]{"删除收件人\n姓名\t:\t" + mName + "\n号码\t:\t" + mPhone}), deleteTextViewListener).show();
        }
    }
}
