/*
 * Finds links in up to three passes, one per enabled mask bit. Each pass records the start, end
 * and URL of every accepted regex match. The matches are then sorted and overlaps pruned before
 * SubURLSpans replace the text's old URLSpans. Map addresses are never searched, whatever the mask
 * holds.
 */
package com.chinamobile.icontacts.im.util;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 给短信内容中的网址、邮箱和电话号码加上链接。与 android.text.util.Linkify 相同的识别方式，
 * 但链接用 SubURLSpan，点击电话号码时弹出呼叫、发短信、存为联系人的菜单。
 */
public class LinkifyUtil {

	/**
	 * @param mask Linkify.WEB_URLS、EMAIL_ADDRESSES、PHONE_NUMBERS 的组合；地图地址（MAP_ADDRESSES）不识别
	 * @return 是否加上了链接
	 */
	public static boolean addSuperLinks(Context context, Spannable text, int mask) {
		// A zero mask returns early and leaves existing links in place.
		if (mask == 0) {
			return false;
		}
		// 原有的链接先去掉
		URLSpan[] old = text.getSpans(0, text.length(), URLSpan.class);
		// Old spans are removed even when no new link is found, so a false return after this point
		// leaves the text with no URLSpans.
		for (int i = old.length - 1; i >= 0; i--) {
			text.removeSpan(old[i]);
		}

		ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
		if ((mask & Linkify.WEB_URLS) != 0) {
			// sUrlMatchFilter rejects a match that directly follows '@', so the domain part of an
			// email is not linked as a web address.
			gatherLinks(links, text, Patterns.WEB_URL, new String[] { "http://", "https://", "rtsp://" },
					Linkify.sUrlMatchFilter, null);
		}
		if ((mask & Linkify.EMAIL_ADDRESSES) != 0) {
			gatherLinks(links, text, Patterns.EMAIL_ADDRESS, new String[] { "mailto:" }, null, null);
		}
		if ((mask & Linkify.PHONE_NUMBERS) != 0) {
			// The transform filter keeps only digits and '+', so "+86 10-1234 5678" becomes
			// "tel:+861012345678".
			gatherLinks(links, text, Patterns.PHONE, new String[] { "tel:" },
					Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
		}
		pruneOverlaps(links);
		if (links.isEmpty()) {
			return false;
		}
		for (LinkSpec link : links) {
			text.setSpan(new SubURLSpan(context, link.url), link.start, link.end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return true;
	}

	private static void gatherLinks(ArrayList<LinkSpec> links, Spannable s, Pattern pattern,
			String[] schemes, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
		Matcher m = pattern.matcher(s);
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			if (matchFilter == null || matchFilter.acceptMatch(s, start, end)) {
				LinkSpec spec = new LinkSpec();
				spec.url = makeUrl(m.group(0), schemes, m, transformFilter);
				spec.start = start;
				spec.end = end;
				links.add(spec);
			}
		}
	}

	/**
	 * 已带协议头的统一为小写协议头，否则加上第一个协议头；例如 "www.a.com" 得到 "http://www.a.com"。
	 */
	private static String makeUrl(String url, String[] schemes, Matcher m, Linkify.TransformFilter filter) {
		if (filter != null) {
			url = filter.transformUrl(m, url);
		}
		for (String scheme : schemes) {
			if (url.regionMatches(true, 0, scheme, 0, scheme.length())) {
				if (!url.regionMatches(false, 0, scheme, 0, scheme.length())) {
					url = scheme + url.substring(scheme.length());
				}
				return url;
			}
		}
		// When no scheme matched, the first one in the array is the default.
		return schemes[0] + url;
	}

	/**
	 * 按起点排序后去掉重叠的链接：重叠时保留较长的一个，一样长保留先出现的。
	 */
	private static void pruneOverlaps(ArrayList<LinkSpec> links) {
		Collections.sort(links, new Comparator<LinkSpec>() {
			@Override
			public int compare(LinkSpec a, LinkSpec b) {
				if (a.start != b.start) {
					return a.start < b.start ? -1 : 1;
				}
				// 起点相同，长的在前
				return a.end == b.end ? 0 : (a.end > b.end ? -1 : 1);
			}
		});
		int i = 0;
		while (i < links.size() - 1) {
			LinkSpec a = links.get(i);
			LinkSpec b = links.get(i + 1);
			// Sorting means only neighbours can overlap; after a removal the same index is checked
			// again against the new neighbour.
			if (b.start < a.end) {
				// For a=[0,10) and b=[5,20), b ends later and is longer, so a is dropped; for
				// a=[0,10) and b=[5,8), b lies inside a, so b is dropped.
				if (b.end <= a.end || (a.end - a.start) >= (b.end - b.start)) {
					links.remove(i + 1);
				} else {
					links.remove(i);
				}
			} else {
				i++;
			}
		}
	}
}
