/*
 * Static helpers for the messaging screens: comparing and normalising phone numbers, re-decoding
 * MMS text read from a cursor, formatting message times, splitting SMS text, ordering MMS parts
 * and messages, decoding a size-limited thumbnail from a content URI, and building camera-capture
 * intents. The class keeps no state beyond constants, and the private constructor blocks
 * instantiation. Most string helpers do not guard against null, so callers pass non-null values
 * unless a method states otherwise.
 */
package com.chinamobile.icontacts.im.message.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.message.mms.TempFileProvider;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.chinamobile.icontacts.im.message.model.Message;
import android.provider.Telephony;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.LogCat;
import com.chinamobile.icontacts.im.util.Patterns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

public class MessageUtils {

	public static final String CHINAMOBILE_PHONE = "10658103243015";
	public static final String SMS_139_NUMBER = "10658139";
	public static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 50;
	public static final int IMAGE_COMPRESSION_QUALITY = 100;

	private static final String TAG = MessageUtils.class.getSimpleName();

	private MessageUtils() {

	}

	/**
	 * Returns false for null or any address containing '@', so email-style MMS addresses never
	 * match; otherwise PhoneNumberUtils.compare decides, which compares loosely rather than as
	 * exact strings.
	 */
	public static boolean isLocalNumber(Context mContext, String number) {
		if (number == null || number.indexOf('@') >= 0)
			return false;
		return PhoneNumberUtils.compare(number, getLocalNumber(mContext));
	}

	/**
	 * Reads the line-1 number from TelephonyManager on every call; it can be null or empty when
	 * the SIM does not provide it.
	 */
	public static String getLocalNumber(Context mContext) {
		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getLine1Number();
	}

	/**
	 * snippet and snippetCs are column indexes into the cursor's current row, holding the text and
	 * its charset code.
	 */
	public static String extractEncStrFromCursor(Cursor c, int snippet,
			int snippetCs) {
		String body = c.getString(snippet);
		int charset = c.getInt(snippetCs);
		// An empty or null column becomes a fixed placeholder label, so callers never receive an
		// empty body.
		if (TextUtils.isEmpty(body)) {
			body = "[无主题]";
		} else if (charset == 106) {
			if (ApplicationUtils.getMobileModel().contains("9308")) {
				body = new EncodedStringValue(charset, getBytes(body, "utf-8"))
						.getString();
			} else {
				body = new EncodedStringValue(charset, getBytes(body))
						.getString();
			}
		}
		return body;
	}

	/**
	 * Encodes one byte per char through ISO-8859-1, and unmappable chars above 255 become '?'. The
	 * catch yields an empty array rather than null.
	 */
	public static byte[] getBytes(String data) {
		byte[] bytes = null;

		try {
			bytes = data.getBytes("iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "ISO_8859_1 must be supported!", e);
			LogCat.getInstance().log(e);

			bytes = new byte[0];
		}

		return bytes;
	}
	
	/**
	 * Same as getBytes(String) but with a caller-chosen charset name. An unsupported name logs the
	 * exception and returns an empty array, so callers never see null.
	 */
	public static byte[] getBytes(String data,String type) {
		byte[] bytes = null;

		try {
			bytes = data.getBytes(type);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "ISO_8859_1 must be supported!", e);
			LogCat.getInstance().log(e);

			bytes = new byte[0];
		}

		return bytes;
	}

	public static boolean isAlias(String numberOrEmail) {
		return true;
	}

	/**
	 * Returns the address only when Telephony.Mms.isEmailAddress accepts it; phone numbers and
	 * anything else yield null, so callers must null-check.
	 */
	public static String parseMmsAddress(String address) {
		if (!Telephony.Mms.isEmailAddress(address)) {
			return null;
		}

		return address;
	}

	/**
	 * Both phone checks use matches(), so the whole string must fit the pattern, not just a
	 * substring.
	 */
	public static boolean isPhone(String str) {
		Matcher match = Patterns.PHONE.matcher(str);
		return match.matches();
	}
	
	public static boolean isSimplePhone(String str) {
		Matcher match = Patterns.SIMPLE_PHONE.matcher(str);
		return match.matches();
	}

	/**
	 * Chooses the format by comparing the date's year, month and day with today in the default
	 * time zone. The same day gives "HH:mm", another day in the current year gives "MM/dd HH:mm",
	 * and any other year gives "yyyy/MM/dd HH:mm".
	 */
	public static String getFormatDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		Calendar curCalendar = Calendar.getInstance();
		int curyear = curCalendar.get(Calendar.YEAR);
		int curmonth = curCalendar.get(Calendar.MONTH) + 1;
		int curday = curCalendar.get(Calendar.DAY_OF_MONTH);
		String dateStr;
		if (year != curyear || month != curmonth || day != curday) {
			if (year == curyear) {
				SimpleDateFormat simFormat = new SimpleDateFormat("MM/dd HH:mm",
						Locale.CHINA);
				dateStr = simFormat.format(date);
			} else {
				SimpleDateFormat simFormat = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm", Locale.CHINA);
				dateStr = simFormat.format(date);
			}
		} else {
			SimpleDateFormat simFormat = new SimpleDateFormat("HH:mm",
					Locale.CHINA);
			dateStr = simFormat.format(date);
		}
		return dateStr;
	}

	/**
	 * 过滤12520的号码
	 */
	public static String addressFilter(String number) {
		// Strips the prefix once and only at the start, e.g. "1252013900000000" becomes
		// "13900000000"; other numbers are returned as given.
		String m = "12520";
		if (number.startsWith(m)) {
			number = number.substring(m.length(), number.length());
		}
		return number;
	}
	
	/**
	 * Never returns null, since null becomes "". Hyphens are removed first. Then at most one rule
	 * applies, in order: drop "+86", else drop "12520", else drop "12593", else keep only the last
	 * 11 characters of a longer string. For example, "+86-139-0000-0000" becomes "13900000000",
	 * and "0086" followed by eleven digits loses its first four characters.
	 */
	public static String numberFilter(String number){
		String tempNumber;
		if(number == null){
			tempNumber = "";
		}else{
			tempNumber = number.replaceAll("-", "");
			if (tempNumber.startsWith("+86")){
				tempNumber = tempNumber.substring("+86".length());
			}else if(tempNumber.startsWith("12520")){
				tempNumber = tempNumber.substring("12520".length());
			}else if(tempNumber.startsWith("12593")){
				tempNumber = tempNumber.substring("12593".length());
			}else if (tempNumber.length() > 11){
				tempNumber = tempNumber.substring(tempNumber.length() - 11, tempNumber.length());
				}
			}
		return tempNumber;
		}

	/**
	 * 将sms分隔
	 */
	public static List<String> divideMessage(String text) {
		// Splits by the platform SmsManager rules, which depend on the characters used; short text
		// yields a single-element list.
		android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
		return sms.divideMessage(text);
	}

	/**
	 * 判断是否是139邮箱号码
	 */
	public static boolean is139MailMessage(String number) {
		// Only a prefix test against SMS_139_NUMBER; a null number throws.
		return number.startsWith(SMS_139_NUMBER);
	}

	public boolean isFetionWay(Context context, String number) {
		return false;
	}
	
	/**
	 * Scales by display density, e.g. 10 dip on a screen with density 2.0 gives 20.0 px.
	 */
	public static float dipToPx(Context context, int dip){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * Sort the parts of a multimedia message.
	 * 
	 * @param pduBody
	 *            The body of the multimedia message.
	 * @return A list of sorted parts.
	 */
	public static List<PduPart> getSortedPartsFromBody(PduBody pduBody) {
		List<PduPart> parts = new ArrayList<PduPart>();

		for (int i = 0, size = pduBody.getPartsNum(); i < size; i++) {
			parts.add(pduBody.getPart(i));
		}

		Collections.sort(parts, new PduPartComparator());

		return parts;
	}

	/**
	 * Duplicates collapse, and list order is lost because a HashSet is returned.
	 */
	public static Set<String> numberListToSet(List<String> list) {
		Set<String> recipients = new HashSet<String>();
		for (int i = 0; i < list.size(); i++) {
			recipients.add(list.get(i));
		}
		return recipients;
	}

	/**
	 * Comparator for sorting PDU parts
	 */
	public static final class PduPartComparator implements
			Comparator<PduPart>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(PduPart part1, PduPart part2) {
			return 0;
		}
	}

	public static final class MessageComparator implements Comparator<Message>,
			Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Message m1, Message m2) {
			// Ascending by getDate(), so a sort puts the earliest message first.
			return m1.getDate().compareTo(m2.getDate());
		}
	}

	/**
	 * Width and height come from UriImage before any decoding. The sample size then doubles until
	 * both dimensions fit within thumbnailBoundsLimit, so it is always a power of two.
	 */
	public static Bitmap createThumbnailBitmap(int thumbnailBoundsLimit, Uri uri,
			Context mContext) {
		UriImage uriImage = new UriImage(mContext, uri);
		int originalWidth = uriImage.getWidth();
		int originalHeight = uriImage.getHeight();

		// Compute best sample size for the requested thumbnail size.
		int sampleSize = 1;
		// Example: a 1000x600 image with a limit of 200 tries 1, 2 and 4, then stops at 8, giving
		// a decoded size near 125x75.
		while ((originalWidth / sampleSize) > thumbnailBoundsLimit
				|| (originalHeight / sampleSize) > thumbnailBoundsLimit) {
			sampleSize *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bm = null;
		InputStream is = null;
		try {
			is = mContext.getContentResolver().openInputStream(uri);
			// If the stream reports more than 5 MB available, the image is not decoded at all; a
			// bundled drawable is returned instead, with its density set to 9999.
			if (is.available() > (5 * 1024 * 1024)) {
				bm = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.ic_gallery_video_overlay);
				bm.setDensity(9999);
			} else {
				bm = BitmapFactory.decodeStream(is, null, options);
			}

		} catch (FileNotFoundException e) {
			// A missing URI or read error returns null. An OutOfMemoryError is rethrown after the
			// finally block closes the stream.
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException e) {
				}
			}
		}
		return bm;
	}
	
	/**
	 * Always builds an image-capture intent; the mode only decides where the camera writes. Mode 2
	 * with an Activity context creates "photograph.jpg" in the app cache directory and passes its
	 * file URI; an existing file is reused, since createNewFile then returns false. Mode 3 targets
	 * the MMS scrap-space content URI, and mode 4 uses the temp file provider's URI. Mode 2 with
	 * another context, or any other mode, adds no output extra.
	 */
	public static Intent createMmsIntent(int mode, Context context){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		switch (mode) {
		case 2:
			if(context instanceof Activity){
				File photo = new File(context.getCacheDir()+"/photograph.jpg");
				try {
					boolean iscreated = photo.createNewFile();
					System.out.println("take photo temp file is "+iscreated);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Uri photoUri = Uri.fromFile(photo);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			}
			break;
		case 3:
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://mms/scrapSpace"));
			break;
			
		case 4:
			intent.putExtra(MediaStore.EXTRA_OUTPUT, TempFileProvider.SCRAP_CONTENT_URI);
			break;
		}
		return intent;
	}
}
