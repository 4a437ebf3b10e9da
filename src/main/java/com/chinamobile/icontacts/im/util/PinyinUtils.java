/*
 * Turns text into one syllable per character and builds three forms from that array: the joined
 * full spelling, the first letter of each syllable, and dial-pad digits for each letter. The
 * output format is set once in the lazily created singleton and reused by every call. Because each
 * character yields exactly one syllable, an index into the array equals a character index in the
 * input.
 */
package com.chinamobile.icontacts.im.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import com.chinamobile.icontacts.im.model.ContactsSource;
import com.chinamobile.icontacts.im.model.PingYin;

/**
 * 汉字转拼音，供联系人排序、索引和检索使用。转换交给 pinyin4j。
 * 每个字符一段：汉字取第一个读音（大写、无声调，ü 写作 V），其他字符取其大写，
 * 例如 "张三" 得到 ZHANG、SAN，"Tom" 得到 T、O、M。
 */
public class PinyinUtils {

	/** 拨号键盘上字母 A 到 Z 所在的数字键 */
	private static final String DIAL_KEYS = "22233344455566677778889999";

	private static PinyinUtils sInstance;

	private final HanyuPinyinOutputFormat mFormat;

	private PinyinUtils() {
		mFormat = new HanyuPinyinOutputFormat();
		mFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized PinyinUtils getInstance() {
		if (sInstance == null) {
			sInstance = new PinyinUtils();
		}
		return sInstance;
	}

	/**
	 * 姓名的拼音对象：每字一段的拼音数组、全拼（"ZHANGSAN"）和首字母（"ZS"）。
	 */
	public PingYin getPinyinObject(String name) {
		String[] syllables = toSyllables(name);
		PingYin pingYin = new PingYin();
		pingYin.setNameArray(syllables);
		pingYin.setPingyinString(join(syllables));
		pingYin.setSamplePingyin(initials(syllables));
		return pingYin;
	}

	/**
	 * 全拼，例如 "张三" 得到 "ZHANGSAN"，"zs" 得到 "ZS"；用来与 PingYin 的全拼和首字母比较。
	 */
	public String getPinyins(String text) {
		return join(toSyllables(text));
	}

	/**
	 * 为拨号盘检索填写联系人的拼音：pinyin 为全拼字母（"ZHANGSAN"，用于显示）；
	 * sortkey 为各段拼音在拨号键上的数字，以 "_" 分隔（"94264_726"）；sortkey1 为各段首字母的数字（"97"）。
	 * 数字与字母一一对应，所以在数字串中找到的位置就是全拼中的位置。
	 */
	public void getPinyins(ContactsSource source) {
		// A null name leaves pinyin and both sort keys unset.
		if (source.getName() == null) {
			return;
		}
		String[] syllables = toSyllables(source.getName());
		StringBuilder sortkey = new StringBuilder();
		for (int i = 0; i < syllables.length; i++) {
			if (i > 0) {
				sortkey.append('_');
			}
			// Underscores between syllables keep one syllable's digits from running into the next.
			sortkey.append(toDialKeys(syllables[i]));
		}
		source.setPinyin(join(syllables));
		source.setSortkey(sortkey.toString());
		source.setSortkey1(toDialKeys(initials(syllables)));
	}

	private String[] toSyllables(String text) {
		// Sized by char count, and text must not be null; a character outside the BMP arrives as
		// two surrogate chars and yields two entries.
		String[] syllables = new String[text.length()];
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String syllable = null;
			try {
				// 多音字取第一个读音；非汉字得到 null
				String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
				if (readings != null && readings.length > 0) {
					syllable = readings[0];
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				LogCat.getInstance().log(e);
			}
			if (syllable == null || syllable.length() == 0) {
				// Fallback for non-Chinese characters: 'a' gives "A", '3' gives "3", and a space
				// stays a space and still counts as a syllable.
				syllable = String.valueOf(Character.toUpperCase(c));
			}
			syllables[i] = syllable;
		}
		return syllables;
	}

	private static String join(String[] syllables) {
		StringBuilder sb = new StringBuilder();
		for (String syllable : syllables) {
			sb.append(syllable);
		}
		return sb.toString();
	}

	private static String initials(String[] syllables) {
		StringBuilder sb = new StringBuilder(syllables.length);
		for (String syllable : syllables) {
			// toSyllables never leaves an empty syllable, so charAt(0) always finds a character.
			sb.append(syllable.charAt(0));
		}
		return sb.toString();
	}

	/**
	 * 字母换成拨号键上的数字，其他字符不变，例如 "ZS1" 得到 "971"。
	 */
	private static String toDialKeys(String letters) {
		StringBuilder sb = new StringBuilder(letters.length());
		for (int i = 0; i < letters.length(); i++) {
			char c = Character.toUpperCase(letters.charAt(i));
			// c - 'A' indexes DIAL_KEYS, so 'A' is 0 and gives '2', and 'Z' is 25 and gives the
			// last '9'; non-ASCII letters such as 'Ü' pass through unchanged.
			sb.append(c >= 'A' && c <= 'Z' ? DIAL_KEYS.charAt(c - 'A') : c);
		}
		return sb.toString();
	}
}
