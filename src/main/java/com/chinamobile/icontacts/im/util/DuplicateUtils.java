/*
 * String helpers for showing duplicates: truncating long text, joining phone numbers one per line,
 * and finding strings present in every given set.
 */
package com.chinamobile.icontacts.im.util;

import com.chinamobile.icontacts.im.model.PrefixPhoneNumber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DuplicateUtils {
	/**
	 * Returns data unchanged, including null, when it is at most leng characters. Otherwise it
	 * keeps the first leng characters and adds "...": "12345678901234" with 11 gives
	 * "12345678901...".
	 */
	public static String formatEllipsisText(String data,int leng) {
		String tmp;
		if (data != null && data.length() > leng){
			tmp = data.substring(0, leng);
			tmp += "...";
		}else
			tmp = data;
		return tmp;
	}

	public static String formatMultTextLineFeed(HashSet<PrefixPhoneNumber> values){
		StringBuffer build = new StringBuffer();
		int i = 0;
		if(values!=null){
			Iterator<PrefixPhoneNumber> its = values.iterator();
			while (its.hasNext()) {
				PrefixPhoneNumber ppn = its.next();
				// Each prefix+number is cut to 11 characters. Line order follows HashSet
				// iteration, so it is unspecified.
				build.append(formatEllipsisText(ppn.getPrefix()+ppn.getNumber(),11));
				// Compares the counter to the last index so that no newline follows the final
				// entry.
				if(i != values.size()-1){
					build.append("\n");
				}
				i++;
			}
		}
		return build.toString();
	}
	
	/**
	 * Returns the elements of data[0] that every other set also contains. The result is empty if
	 * any set is null or if only one set is given.
	 */
	public static List<String>  findSameTextMultSet(HashSet<String>[] data){
		ArrayList<String> al = new ArrayList<String>();
		for(int i = 0; i < data.length; i++){
			if(data[i] == null){
				return al;
			}
		}
		
		if(data.length == 1)
			return al;
		HashSet<String> hs = data[0];
		boolean b= false;
		Iterator<String> it = hs.iterator();
		for (int i = 0; i < hs.size(); i++) {
			b =true;
			String element = (String) it.next();
			for(int j = data.length-1; j > 0; j--){
				
				if(!data[j].contains(element)){
					b = false;
					break;
				}
			}
			if(b == true)
				al.add(element);
		}
		return al;
	}
}
