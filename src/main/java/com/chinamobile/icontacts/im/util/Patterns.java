/*
 * Regular expressions shared by the link finder and the phone checks. SIMPLE_PHONE allows no
 * spaces or separators, so "138 0013" fails a full match.
 */
package com.chinamobile.icontacts.im.util;

import java.util.regex.Pattern;

/**
 * 识别电话号码、网址和邮箱的正则表达式。前三个取自 android.util.Patterns。
 */
public class Patterns {

	/** 电话号码，可带国家码、区号和分隔符，例如 "+86 10-1234 5678" */
	public static final Pattern PHONE = android.util.Patterns.PHONE;

	public static final Pattern WEB_URL = android.util.Patterns.WEB_URL;

	public static final Pattern EMAIL_ADDRESS = android.util.Patterns.EMAIL_ADDRESS;

	/** 只由数字组成、可以 '+' 开头的号码，例如 "13800138000"、"+8613800138000" */
	public static final Pattern SIMPLE_PHONE = Pattern.compile("\\+?[0-9]+");
}
