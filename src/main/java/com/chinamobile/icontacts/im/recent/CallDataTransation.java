/*
 * Turns a call log cursor into a list of CallAdapterData rows for the detail list adapter.
 * transationData walks the cursor once, and for each record transation formats the date, time,
 * number, duration and type icon. It also compares the record's date header with the previous row,
 * held in lastCad, to decide header visibility and group position. A row's final position is only
 * known when the next row arrives, so computeLineType rewrites the previous row as it goes, and
 * one closing call settles the last row. Callers must run transationData before getCallRecentData.
 */
package com.chinamobile.icontacts.im.recent;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.CallLog.Calls;
import android.util.Log;
import android.view.View;

import com.chinamobile.icontacts.im.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallDataTransation {
	private static final String TAG = CallDataTransation.class.getSimpleName();
	/* 数据库拿到的通话记录游标 */
	private Cursor cur;
	/* 装配好的可以被adapter使用的数据 */
	private List<CallAdapterData> callAdapterDataList = new ArrayList<CallAdapterData>();
	Context mContext;
	public static final String TODAY = "今天";
	public static final String YESTODAY = "昨天";
	public static final String MINUTE = "分";
	public static final String SECOND = "秒";

	/**
	 * Set only at the end of transationData; getCallRecentData refuses to return the list before
	 * that.
	 */
	private boolean isTransation = false;

	/* 每个条目可能是4种样式 */
	public static final int FRIST_LINE = 0;
	public static final int MIDDLE_LINE = 1;
	public static final int LAST_LINE = 2;
	public static final int SINGLE_LINR = 3;

	/* 通话记录中的child去除第一条后，剩余的数量 */
	private int childLineCount = 0;
	private Drawable drawableFrist;
	private Drawable drawableMiddle;
	private Drawable drawableSingle;
	private Drawable drawableLast;
	private Drawable drawableIncoming;
	private Drawable drawableOutgoing;
	private Drawable drawableMissing;

	public CallDataTransation(Context context, Cursor cur) {
		this.cur = cur;

		this.mContext = context;
		initImage();
	}

	/** 加载自定义ImageBg */
	private void initImage() {
		drawableFrist = mContext.getResources().getDrawable(R.drawable.frist);
		drawableMiddle = mContext.getResources().getDrawable(R.drawable.middle);
		drawableSingle = mContext.getResources().getDrawable(R.drawable.single);
		drawableLast = mContext.getResources().getDrawable(R.drawable.last);
		drawableIncoming = mContext.getResources().getDrawable(
				R.drawable.ic_call_log_incoming_call);
		drawableMissing = mContext.getResources().getDrawable(
				R.drawable.ic_call_log_missed_call);
		drawableOutgoing = mContext.getResources().getDrawable(
				R.drawable.ic_call_log_outgoing_call);
	}

	/** 步骤一:必须先执行该方法--即要装配数据 */
	public void transationData() {
		if (cur != null && cur.moveToFirst()) {
			do {
				CallAdapterData callAdapterData = transation(cur);
				callAdapterDataList.add(callAdapterData);
			} while (cur.moveToNext());
		}
		// Closing pass with a null date: no header text equals null, so the last row ends its
		// group. It becomes SINGLE_LINR if it had no siblings and otherwise keeps LAST_LINE. With
		// an empty cursor lastCad is null and nothing changes.
		computeLineType(null);
		isTransation = true;
	}

	/** 转换游标当前所指的一条记录的数据 */
	public CallAdapterData transation(Cursor cur) {

		CallAdapterData cad = new CallAdapterData();

		Date date = new Date(cur.getLong(cur.getColumnIndex(Calls.DATE)));
		String fmDate = formatTitleDate(date);
		cad.setFormatTitleDate(fmDate);

		// isDisplay and computeLineType must both run before lastCad is replaced below, since each
		// compares against the previous row.
		int isDisplay = isDisplay(fmDate);
		cad.setDisplayTitleDate(isDisplay);

		String number = cur.getString(cur.getColumnIndex(Calls.NUMBER));
		cad.setFormatNumber(number);

		String fmTime = formatTime(date);
		cad.setFormatTime(fmTime);

		int type = cur.getInt(cur.getColumnIndex(Calls.TYPE));
		Drawable d = formatCalltype(type);
		cad.setFormatCalltype(d);

		int durationValue = cur.getInt(cur.getColumnIndex(Calls.DURATION));
		String fmDuration = formatDuration(durationValue);
		cad.setFormatDuration(fmDuration);

		int lineType = computeLineType(fmDate);
		cad.setLineType(lineType);
		cad.setFormatBg(formatBg(lineType));

		// Becomes the reference row for the next record's comparisons.
		lastCad = cad;
		return cad;

	}

	/**
	 * Maps a line type to its preloaded background; an unknown value yields null.
	 */
	private Drawable formatBg(int lineType) {
		Drawable formatBg = null;
		switch (lineType) {
		case FRIST_LINE:
			formatBg = drawableFrist;
			break;
		case MIDDLE_LINE:
			formatBg = drawableMiddle;
			break;
		case LAST_LINE:
			formatBg = drawableLast;
			break;
		case SINGLE_LINR:
			formatBg = drawableSingle;
			break;

		default:
			break;
		}
		return formatBg;
	}

	/** 通话记录中标记四种背景类型 */
	private int computeLineType(String fmDate) {
		// Returns a provisional type for the new row and fixes up the previous one. With headers
		// 今天, 今天, 今天, 昨天: row 1 gets FRIST_LINE. Row 2 matches, so the count becomes 1 and row 2
		// is LAST_LINE. Row 3 makes the count 2, turns row 2 into MIDDLE_LINE and is itself
		// LAST_LINE. Row 4 differs, so row 3 stays LAST_LINE, row 4 starts as FRIST_LINE and the
		// count resets. The closing null call then turns row 4 into SINGLE_LINR.
		int lineType = FRIST_LINE;
		if (lastCad != null) {
			if (lastCad.getFormatTitleDate().equals(fmDate)) {
				childLineCount++;
				Log.d(TAG, "^^^^^^^groundLine--->" + childLineCount);

				if (childLineCount == 1) {
					changeLineTypeAndBg(FRIST_LINE, lastCad);
				} else {
					changeLineTypeAndBg(MIDDLE_LINE, lastCad);
				}

				lineType = LAST_LINE;
			} else {
				// Only a group that never gained a second row is rewritten to the single-row
				// style.
				if (childLineCount == 0) {
					changeLineTypeAndBg(SINGLE_LINR, lastCad);
				}
				lineType = FRIST_LINE;
				childLineCount = 0;
			}
		}
		return lineType;
	}

	private void changeLineTypeAndBg(int newLineType, CallAdapterData c) {
		c.setLineType(newLineType);
		c.setFormatBg(formatBg(newLineType));
	}

	CallAdapterData lastCad;

	/**
	 * Splits seconds into whole minutes and a remainder, e.g. 125 gives 2分5秒 and 0 gives 0分0秒.
	 */
	private String formatDuration(Integer durationValue) {
		int minute = durationValue / 60;
		int second = durationValue % 60;
		String fmDuration = new StringBuilder().append(minute).append(MINUTE)
				.append(second).append(SECOND).toString();
		return fmDuration;
	}

	/**
	 * Voicemail and any unlisted type fall back to the incoming-call icon.
	 */
	private Drawable formatCalltype(Integer calltype) {
		Drawable d = null;
		switch (calltype) {
		case Calls.INCOMING_TYPE:
			d = drawableIncoming;
			break;
		case Calls.OUTGOING_TYPE:
			d = drawableOutgoing;
			break;
		case Calls.MISSED_TYPE:
			d = drawableMissing;
			break;
		case Calls.VOICEMAIL_TYPE:
			d = drawableIncoming;
			break;
		default:
			d = drawableIncoming;
		}
		return d;
	}

	private String formatMobileType(Integer type) {
		String s = "";
		switch (type) {
		case 1:
			s = " (移动电话1)";
			break;
		default:
			s = " (移动电话1)";
			break;
		}
		return s;
	}

	/**
	 * Two-digit 24-hour clock, e.g. 14:05.
	 */
	private String formatTime(Date date) {
		SimpleDateFormat simFormat = new SimpleDateFormat("HH:mm",
				Locale.CHINA);
		String time = simFormat.format(date);
		return time;
	}

	/** 该行的date时间与上一个数据的相等，则返回不显示GONE */
	private int isDisplay(String fmDate) {
		// The header therefore shows once per run of consecutive rows with identical date text.
		int result = 0;

		if (lastCad == null) {
			// 第一条必定显示
			result = View.VISIBLE;
		} else {
			if (lastCad.getFormatTitleDate().equals(fmDate)) {
				// 不显示
				result = View.GONE;
			} else {
				// 显示
				result = View.VISIBLE;
			}

		}

		return result;
	}

	/**
	 * 当天的：显示"今天"，昨天：显示"昨天"，<br>
	 * 与当天同一年非昨天||非当天：显示月+"-"+天<br>
	 * 与当天非同一年：显示完整yyyy-MM-dd
	 */
	private String formatTitleDate(Date d) {
		// Compares calendar fields in the default time zone rather than elapsed milliseconds, so a
		// call at 23:59 the previous day still reads 昨天. Grouping compares these strings, and
		// dates outside the current year carry the year, so they never collide with current-year
		// MM-dd labels.
		String date = "";

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(d.getTime());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);

		Calendar curCalendar = Calendar.getInstance();
		curCalendar.setTimeInMillis(System.currentTimeMillis());
		int curYear = curCalendar.get(Calendar.YEAR);
		int curMonth = curCalendar.get(Calendar.MONTH) + 1;
		int curDay = curCalendar.get(Calendar.DATE);

		// 前一天，跨月跨年时也正确
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTimeInMillis(System.currentTimeMillis());
		yesterday.add(Calendar.DATE, -1);

		if (year == curYear && month == curMonth && day == curDay) {
			date = "今天";
		} else if (year == yesterday.get(Calendar.YEAR) && month == yesterday.get(Calendar.MONTH) + 1
				&& day == yesterday.get(Calendar.DATE)) {
			date = "昨天";
		} else if (year == curYear) {
			SimpleDateFormat simFormat = new SimpleDateFormat("MM-dd",
					Locale.CHINA);
			date = simFormat.format(d);
		} else {
			SimpleDateFormat simFormat = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINA);
			date = simFormat.format(d);
		}

		return date;
	}

	/**
	 * 步骤二：执行步骤一后执行才可以装配数据,可以被adapter序号直接使用
	 */
	public List<CallAdapterData> getCallRecentData() {
		// Throws IllegalStateException when transationData has not run; returns the internal list
		// itself.
		if (!isTransation) {
			throw new IllegalStateException("not execute transation data's method");

		}
		return callAdapterDataList;
	}
}
