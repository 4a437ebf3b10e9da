/*
 * Shows a list of strings as a multi-choice AlertDialog and hands the chosen original strings back
 * through an OnOkClickListener. The constructor turns each item into display text and configures a
 * shared AlertDialog.Builder. A format pattern, if one is given, first keeps only some
 * separator-delimited fields of each item. The dialog is created from that builder on the first
 * show call and then reused, so builder changes such as titles or preselection reach it only if
 * made before that first show. On OK, checked positions are mapped by index back to the unfiltered
 * data list.
 */
package com.chinamobile.icontacts.im.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.chinamobile.icontacts.im.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MultiSelectionDialog extends BaseDialog {

	private final String TAG = MultiSelectionDialog.class.getSimpleName();

	private Context mContext = null;
	private List<String> mDataList = null;
	private OnOkClickListener mListener;
	private AlertDialog mDialog = null;
	private String[] mDisplaydata = null;// 展示的数据数组
	private boolean[] mSelectedArray = null;
	private AlertDialog.Builder builder;
	private String mRegular;// 正则表达式
	private String[] mPatternArray;// 正则表达式分割数组
	private String mStringPattern;// 字符串分隔样式
	/**
	 * Replaced by a space in display text only; strings returned to the listener keep it.
	 */
	public static final String SUPER_SEPARATOR = "✈";
	/**
	 * Pattern token for a field that is shown; HIDDEN marks a field that is dropped from display.
	 */
	public static final String DISPLAY = "#";
	public static final String HIDDEN = "?";
	public static final int CLICK_OK = 0;
	public static final int CLICK_CANCEL = 1;
	/**
	 * Clicks are not tracked here; the checked state is read from the dialog's ListView when OK is
	 * pressed.
	 */
	private DialogInterface.OnMultiChoiceClickListener checkedListener = new DialogInterface.OnMultiChoiceClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {

		}
	};

	/**
	 * Cancel passes a null list with CLICK_CANCEL, so listeners must check the click flag before
	 * touching the list.
	 */
	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (mListener != null) {
				mListener.onOkClick(null, CLICK_CANCEL);
			}

		}
	};

	private android.content.DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final OnOkClickListener okClickListener = mListener;
			if (okClickListener != null) {
				// Checked positions line up with mDisplaydata, which was built one-to-one from
				// mDataList, so getSelectedData can map them back by index.
				SparseBooleanArray array = mDialog.getListView().getCheckedItemPositions();
				okClickListener.onOkClick(getSelectedData(array), CLICK_OK);// 回调调用者的listener,并把选中项返回
			}
		}
	};

	/**
	 * 多选对话框
	 * 
	 * @param context 上下文
	 * @param data 数据，每一条数据最好符合固定长度
	 */
	public MultiSelectionDialog(Context context, List<String> data) {
		this.mContext = context;
		mDataList = data;
		initVars();
		initDialog();
	}

	/**
	 * 多选对话框 //定义字符串封装格式使用#标识展示数据 ？标识不展示数据，第二个字符为分隔符
	 */
	public MultiSelectionDialog(Context context, List<String> data, String pattern) {
		this.mContext = context;
		mDataList = data;
		initVars();
		// The pattern must be parsed before initDialog, because convertToArrayData reads
		// mStringPattern and mRegular; an invalid pattern makes this constructor throw
		// IllegalArgumentException.
		initFormatPattern(pattern);
		initDialog();
	}

	public void setOnOkClickListener(OnOkClickListener listener) {
		this.mListener = listener;
	}

	@Override
	public void initVars() {
	}

	@Override
	public void show(int resId) {
		// Sets the title on the builder, which affects the dialog only if createDialogIfNeed has
		// not created it yet.
		builder.setTitle(mContext.getString(resId));
		createDialogIfNeed();
		mDialog.show();
	}

	@Override
	public void show(String msg) {
		builder.setTitle(msg);
		createDialogIfNeed();
		mDialog.show();
	}

	@Override
	public void show() {
		createDialogIfNeed();
		mDialog.show();
	}

	@Override
	public void hide() {
		// Requires an earlier show call, since mDialog stays null until then.
		mDialog.dismiss();
	}

	@Override
	public void initDialog() {
		// Null data gives a null array here.
		mDisplaydata = convertToArrayData(mDataList);
		builder = new AlertDialog.Builder(mContext);
		// Default title, which the show(int) and show(String) overloads replace before the first
		// creation.
		builder.setTitle(R.string.msg_select_phone);
		// mSelectedArray is still null at this point, so every item starts unchecked unless
		// setItemsSelected runs later.
		builder.setMultiChoiceItems(mDisplaydata, mSelectedArray, checkedListener);

		builder.setPositiveButton(mContext.getString(R.string.multi_selection_dialog_ok), okListener);
		builder.setNegativeButton(mContext.getString(R.string.multi_selection_dialog_cancel), cancelListener);
	}

	private String[] convertToArrayData(List<String> data) {
		String[] convData = null;
		if (data != null) {
			convData = new String[data.size()];
			for (int i = 0; i < data.size(); i++) {
				// With no pattern, an item "A✈B" is displayed as "A B".
				convData[i] = patternFilter(data.get(i)).replace(SUPER_SEPARATOR, " ");
			}
		} else {
			return convData;
		}
		return convData;
	}

	/**
	 * Keeps only the fields marked DISPLAY. For example, pattern "#,?,#" gives mRegular "," and
	 * mPatternArray ["#","?","#"], so "Ann,x,123" becomes "Ann,123". Any item whose field count
	 * differs from the pattern is returned unchanged. String.split drops trailing empty fields, so
	 * "Ann,x," yields two fields and is also left as is.
	 */
	private String patternFilter(String string) {
		if (!TextUtils.isEmpty(mStringPattern)) {// 根据formatPattern，过滤显示数据
			// mRegular is one character, matched literally when items split.
			String[] tempArray = string.split(Pattern.quote(mRegular));

			// On a field-count mismatch the item is shown unfiltered rather than cut.
			if (mPatternArray.length == tempArray.length) {
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < mPatternArray.length; i++) {
					if (mPatternArray[i].equals(DISPLAY)) {// 需要显示
						Log.e(TAG, "tempArray[" + i + "]:" + tempArray[i]);
						builder.append(tempArray[i]);
						builder.append(mRegular);
					} else if (mPatternArray[i].equals(HIDDEN)) {// 不显示的data
					}
				}

				// 去掉末尾多余的分隔符
				string = builder.length() == 0 ? "" : builder.toString().substring(0, builder.length() - mRegular.length());
			} else {
				return string;
			}
		} else {
			return string;
		}
		return string;
	}

	/**
	 * A null array gives null. Otherwise the result is a new list of every mDataList entry whose
	 * index is checked; unlisted indexes read as false.
	 */
	public List<String> getSelectedData(SparseBooleanArray array) {
		List<String> selectedData = null;
		if (array != null) {
			selectedData = new ArrayList<String>();
			for (int i = 0; i < mDataList.size(); i++) {
				if (array.get(i)) {
					selectedData.add(mDataList.get(i));
				}
			}
		} else {
			return selectedData;
		}
		return selectedData;
	}

	/**
	 * Stores and parses the pattern only if it validates, and throws otherwise, so a dialog is
	 * never built with a half-set pattern.
	 */
	private void initFormatPattern(String pattern) {
		if (validatePattrtn(pattern)) {
			mStringPattern = pattern;
			parserFormatPattern(mStringPattern);
		} else {
			throw new IllegalArgumentException("定义字符串封装格式不正确");
		}
	}

	/**
	 * Needs at least three characters and at least one # or ?; for example "#" fails because it is
	 * too short.
	 */
	private boolean validatePattrtn(String pattern) {
		if (TextUtils.isEmpty(pattern) || pattern.length() < 3) {
			return false;
		}
		if (!pattern.contains(DISPLAY) && !pattern.contains(HIDDEN)) {
			return false;
		}
		return true;
	}

	private void parserFormatPattern(String pattern) {
		// The second character is the separator, e.g. "|" for "#|?". Pattern.quote makes
		// characters such as "." or "|" split literally.
		mRegular = pattern.substring(1, 2);// 获取正则表达式
		mPatternArray = pattern.split(Pattern.quote(mRegular));

		// Rejects a pattern with fewer than two fields; "###" splits on "#" into an empty array,
		// since trailing empty strings are dropped, and so throws.
		if (mPatternArray.length < 2) {
			throw new IllegalArgumentException("定义字符串封装格式不正确");
		}
	}

	/**
	 * 设置条目为选中状态
	 */
	public void setItemsSelected(List<String> selectedList) {
		// Each string marks the first data item that contains it as a substring, and strings that
		// match nothing are skipped. A null or empty list clears mSelectedArray without touching
		// the builder.
		if (selectedList != null && selectedList.size() > 0) {
			// Needs non-null data, since mDisplaydata is null when the constructor got a null
			// list.
			mSelectedArray = new boolean[mDisplaydata.length];
			for (int i = 0; i < selectedList.size(); i++) {
				int p = isContain(selectedList.get(i));
				if (p != -1) {
					mSelectedArray[p] = true;
				}
			}
			builder.setMultiChoiceItems(mDisplaydata, mSelectedArray, checkedListener);
		} else {
			mSelectedArray = null;
		}
	}

	/**
	 * Substring match, so "123" matches an item such as "Ann,12345"; returns -1 when nothing
	 * matches.
	 */
	private int isContain(String str){
		for(int i = 0;i<mDataList.size();i++){
			if(mDataList.get(i).contains(str)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Creates the dialog once; later calls reuse it, so builder settings made after this point do
	 * not apply.
	 */
	private void createDialogIfNeed() {
		if (mDialog == null) {
			mDialog = builder.create();
		}
	}

	/**
	 * dataList holds the selected originals for CLICK_OK and is null for CLICK_CANCEL.
	 */
	public interface OnOkClickListener {
		public void onOkClick(List<String> dataList, int WhichClick);
	}
}
