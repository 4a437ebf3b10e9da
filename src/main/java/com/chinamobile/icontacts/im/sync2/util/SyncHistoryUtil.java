/*
 * Turns a sync result message of newline-separated "key:value" lines into a ContentValues row,
 * inserts that row through the sync history content provider, and reads all history rows back,
 * newest first, as HistoryInfo objects. CreateMap builds the values and saveHistoryInfo stores
 * them. parsedate queries only the PROJECTION columns and maps each row, so keys CreateMap stores
 * outside that list, such as errorCode or serverbefore, are saved but never read back here.
 */
package com.chinamobile.icontacts.im.sync2.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.chinamobile.icontacts.im.provider.IContacts;
import com.chinamobile.icontacts.im.sync2.model.HistoryInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class SyncHistoryUtil {
	/**
	 * Columns parsedate requests; its getColumnIndex lookups use these same names, so a column
	 * added here also needs a matching lookup and setter call there.
	 */
	private static String[] PROJECTION = {
		"action", 
		"result",
		"errorMsg",
		"serverAddIds",
        "serverUpdateIds",
        "serverDeleteIds",
        "serverskip",
		"locadd",
		"locreplace",
		"locdelete",
		"created"
		};
	
	/**
	 * Precompiled once and shared: newlinePattern splits the message into lines and colonPattern
	 * splits each line into key and value.
	 */
	private static Pattern colonPattern = Pattern.compile(":");
	private static Pattern newlinePattern = Pattern.compile("\n");
	
	/**
	 * Returns null when msg is null; otherwise every recognised key becomes a column. Local keys
	 * are renamed (add to locadd, replace to locreplace, delete to locdelete), while server keys
	 * keep their names. For example, "add:3\ndelete:1" gives locadd "3" and locdelete "1", and
	 * unknown keys are ignored.
	 */
	public static ContentValues CreateMap(String msg, int syncAction, int action){
		ContentValues result_value = null;
		String[] items;
		int result = 0 ;

		if(msg != null){
			 result_value = new ContentValues();
			for (String token : newlinePattern.split(msg)) {
	            // Only items[1] is stored, so text after a second colon is dropped: "errorMsg:a:b"
	            // stores "a".
	            items = colonPattern.split(token);
	            // Skips lines with no colon, and also "add:" with an empty value, because split
	            // removes trailing empty strings and leaves a single item.
	            if (items.length > 1) {
	                if (items[0].equals("add"))
	                	result_value.put("locadd", items[1]);
	                else if (items[0].equals("replace"))
	                	result_value.put("locreplace", items[1]);
	                else if (items[0].equals("delete"))
	                	result_value.put("locdelete", items[1]);
	                else if(items[0].equals("serverskip"))
	                	result_value.put("serverskip", items[1]);
	                else if(items[0].equals("serverskip"))
	                	result_value.put("serverskip", items[1]);
	                else if(items[0].equals("serverNotSync"))
	                	result_value.put("serverNotSync", items[1]);
	                else if(items[0].equals("serverAddIds"))
	                	result_value.put("serverAddIds", items[1]);
	                else if(items[0].equals("serverUpdateIds"))
	                	result_value.put("serverUpdateIds", items[1]);
	                else if(items[0].equals("serverDeleteIds"))
	                	result_value.put("serverDeleteIds", items[1]);	
	                else if(items[0].equals("errorCode"))
	                	result_value.put("errorCode", items[1]);
	                else if(items[0].equals("errorMsg"))
	                	result_value.put("errorMsg", items[1]);
	                else if(items[0].equals("serverbefore"))
	                	result_value.put("serverbefore", items[1]);
	                else if(items[0].equals("serverafter"))
	                	result_value.put("serverafter", items[1]);
	                else if(items[0].equals("serverequal"))
	                	result_value.put("serverequal", items[1]);
	                else if(items[0].equals("serverseccess"))
	                	result_value.put("serverseccess", items[1]);
	                else if(items[0].equals("serverfail"))
	                	result_value.put("serverfail", items[1]);
	                
	            }
	        }
			// The stored action is syncAction, while the result flag comes from the separate
			// action argument.
			result_value.put("action", syncAction);
			result_value.put("created", new Date().getTime());
			// result is 1 only when action equals 14, and 0 for every other value.
			if(action == 14)
				result = 1;
			else
				result = 0;
			
			result_value.put("result", result);
		}
		return result_value;
	}
	
	/**
	 * Any exception from the insert is printed and swallowed, so the caller cannot tell whether
	 * the row was stored.
	 */
	public static void saveHistoryInfo(ContentValues values, Context mContext){
		try {
			mContext.getContentResolver().insert(IContacts.SyncHistory.CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rows come newest first by created. If an exception occurs, the rows collected so far are
	 * still returned, possibly as an empty list, and the finally block closes the cursor in every
	 * case.
	 */
	public static List<HistoryInfo> parsedate(Context mContext){
		List<HistoryInfo> history_array = new ArrayList<HistoryInfo>();
		Cursor cr = null;
		try {
			cr = mContext.getContentResolver().query(IContacts.SyncHistory.CONTENT_URI, PROJECTION, null, null, "created DESC");
			int ActionColum = cr.getColumnIndex("action");
			int ResultColum = cr.getColumnIndex("result");
			int MessageColum = cr.getColumnIndex("errorMsg");
			int ServerAddIdsColum = cr.getColumnIndex("serverAddIds");
			int ServerUpdateIdsColum = cr.getColumnIndex("serverUpdateIds");
			int ServerDeleteColum = cr.getColumnIndex("serverDeleteIds");
			int ServerskipColum = cr.getColumnIndex("serverskip");
			int AddColum = cr.getColumnIndex("locadd");
			int ReplaceColum = cr.getColumnIndex("locreplace");
			int DeleteColum = cr.getColumnIndex("locdelete");
			int DateColum = cr.getColumnIndex("created");
			if(cr != null){					
				if(cr.moveToFirst()){
					do{
						HistoryInfo info = new HistoryInfo();
						info.setAction(cr.getInt(ActionColum));
						info.setResult(cr.getInt(ResultColum));
						info.setMessage(cr.getString(MessageColum));
						info.setServerAddIds(cr.getInt(ServerAddIdsColum));
						info.setServerUpdateIds(cr.getInt(ServerUpdateIdsColum));
						info.setServerDeleteIds(cr.getInt(ServerDeleteColum));
						info.setServerskip(cr.getInt(ServerskipColum));
						info.setAdd(cr.getInt(AddColum));
						info.setReplace(cr.getInt(ReplaceColum));
						info.setDelete(cr.getInt(DeleteColum));
						long sync_date = cr.getLong(DateColum);
						Date data = new Date(sync_date);
						// Formats the stored millisecond timestamp in the device's default time
						// zone, creating a new formatter for each row.
						SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						info.setDate(dateformat1.format(data));
						history_array.add(info);
					}while(cr.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cr != null){
				cr.close();
			}
		}
		return history_array;
	}
}
