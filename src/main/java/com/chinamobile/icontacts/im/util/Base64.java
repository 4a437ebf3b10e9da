package com.chinamobile.icontacts.im.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 编码。encode 用本包 Shared 中的字符表，encodeToString 交给 android.util.Base64。
 */
public class Base64 {

	/**
	 * 把字符串的 UTF-8 字节编码为 Base64，末尾按需补 '='；例如 "ab" 得到 "YWI="。null 得到空串。
	 */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder((bytes.length + 2) / 3 * 4);
		for (int i = 0; i < bytes.length; i += 3) {
			int remain = bytes.length - i;
			int group = (bytes[i] & 0xff) << 16;
			if (remain > 1) {
				group |= (bytes[i + 1] & 0xff) << 8;
			}
			if (remain > 2) {
				group |= bytes[i + 2] & 0xff;
			}
			// 每 3 个字节分成 4 组 6 位
			sb.append(Shared.chars.charAt((group >> 18) & 0x3f));
			sb.append(Shared.chars.charAt((group >> 12) & 0x3f));
			sb.append(remain > 1 ? Shared.chars.charAt((group >> 6) & 0x3f) : Shared.pad);
			sb.append(remain > 2 ? Shared.chars.charAt(group & 0x3f) : Shared.pad);
		}
		return sb.toString();
	}

	/**
	 * @param flags android.util.Base64 的标志，例如 2 (NO_WRAP) 不换行
	 */
	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}
}
