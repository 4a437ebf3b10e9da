/*
 * Holds one display-ready row of the call detail list: the date header text, time, number,
 * duration, call type icon, background drawable, header visibility and the row's position within
 * its date group. CallDataTransation fills every field. It may later overwrite a row's line type
 * and background once it sees the next row, and the list adapter only reads the values.
 */
package com.chinamobile.icontacts.im.recent;

import android.graphics.drawable.Drawable;

/**
 *	通话详情listview一行数据的javabean，封装了一行数据. 
 */
public class CallAdapterData {
	/* 单行背景框 */
	private Drawable formatBg;
	/* 通话记录分组title样式,日期 */
	private String formatTitleDate;
	/* 时长：分and秒 */
	private String formatDuration;
	/* 通话时间 */
	private String formatTime;
	/* 通话的号码 */
	private String formatNumber;
	/* 通话类型：图标 */
	private Drawable formatCalltype;
	/* 记录分组的头是否显示,0是第一条，显示，8剩余的条，隐藏 */
	private int isDisplayTitleDate;

	/* 该行记录是通话记录分组中的，第一条，中间，还是最后一条 */
	private int lineType;

	public Drawable getFormatBg() {
		return formatBg;
	}

	public void setFormatBg(Drawable formatBg) {
		this.formatBg = formatBg;
	}

	/**
	 * One of CallDataTransation's FRIST_LINE, MIDDLE_LINE, LAST_LINE or SINGLE_LINR values;
	 * CallDataTransation always sets the background to match it.
	 */
	public int getLineType() {
		return lineType;
	}

	public void setLineType(int lineType) {
		this.lineType = lineType;
	}

	/**
	 * Returns a View visibility value, View.VISIBLE or View.GONE, ready to pass to setVisibility.
	 */
	public int isDisplayTitleDate() {
		return isDisplayTitleDate;
	}

	public void setDisplayTitleDate(int isDisplayTitleDate) {
		this.isDisplayTitleDate = isDisplayTitleDate;
	}

	public String getFormatTitleDate() {
		return formatTitleDate;
	}

	public void setFormatTitleDate(String formatTitleDate) {
		this.formatTitleDate = formatTitleDate;
	}

	public String getFormatDuration() {
		return formatDuration;
	}

	public void setFormatDuration(String formatDuration) {
		this.formatDuration = formatDuration;
	}

	public String getFormatTime() {
		return formatTime;
	}

	public void setFormatTime(String formatTime) {
		this.formatTime = formatTime;
	}

	public String getFormatNumber() {
		return formatNumber;
	}

	public void setFormatNumber(String formatNumber) {
		this.formatNumber = formatNumber;
	}

	public Drawable getFormatCalltype() {
		return formatCalltype;
	}

	public void setFormatCalltype(Drawable formatCalltype) {
		this.formatCalltype = formatCalltype;
	}

}
