/*
 * Converts between the ringtone value stored per contact and the platform ringtone picker. The
 * stored value decides what the picker shows as selected, the picked Uri is turned back into a
 * stored value, and saving goes through IContactIMAccessor one raw contact at a time.
 */
package com.chinamobile.icontacts.im.util;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;

import java.util.List;

/**
 * 联系人来电铃声：选择铃声的 Intent、读出铃声、保存到联系人。
 * 保存的值：null 为默认铃声，空串为静音，其他为铃声的 Uri。
 */
public class RingToneUtils {

	/**
	 * 系统铃声选择界面，显示"默认"和"静音"两项，并选中当前的铃声。
	 *
	 * @param currentRingtone 当前保存的值
	 */
	public static Intent createPickRingToneIntent(String currentRingtone) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		Uri existing;
		// A null value preselects Default, and an empty one gives no existing Uri, which the
		// picker shows as Silent. getPickedRingTone maps the two answers back the same way.
		if (currentRingtone == null) {
			existing = Settings.System.DEFAULT_RINGTONE_URI;
		} else if (currentRingtone.length() == 0) {
			existing = null;
		} else {
			existing = Uri.parse(currentRingtone);
		}
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
		return intent;
	}

	/**
	 * @return 铃声；uri 为空（静音）或读不出时为 null
	 */
	public static Ringtone getRingTone(Context context, Uri uri) {
		// The toString check catches a Uri parsed from an empty stored value, which means silent.
		if (uri == null || TextUtils.isEmpty(uri.toString())) {
			return null;
		}
		return RingtoneManager.getRingtone(context, uri);
	}

	/**
	 * 把选择界面返回的 Uri 换成要保存的值：null（选了静音）为空串，默认铃声为 null，其他为 Uri 字符串。
	 */
	public static String getPickedRingTone(Uri pickedUri) {
		if (pickedUri == null) {
			return "";
		}
		if (RingtoneManager.isDefault(pickedUri)) {
			return null;
		}
		return pickedUri.toString();
	}

	public static void saveRingToneData(String ringtone, int rawContactId) {
		IContactIMAccessor.getInstance().saveRingtone(rawContactId, ringtone);
	}

	/**
	 * 为多个联系人保存同一铃声，例如一个组的全部成员
	 */
	public static void saveRingToneData(String ringtone, List<Integer> rawContactIds) {
		// An empty list saves nothing, and each id is a separate save call.
		for (Integer rawContactId : rawContactIds) {
			saveRingToneData(ringtone, rawContactId);
		}
	}
}
