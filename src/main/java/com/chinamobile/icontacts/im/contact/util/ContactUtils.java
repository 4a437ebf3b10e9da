/*
 * Static helpers for contact lists: classifying characters as Chinese, English or other; mapping
 * "other" initials to the "#" index key; ordering contacts for display with "#" last; and building
 * a text card from a contact's phones and emails.
 */
package com.chinamobile.icontacts.im.contact.util;

import android.text.TextUtils;

import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.ContactName;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.model.Email;
import com.chinamobile.icontacts.im.model.SimpleContact;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public final class ContactUtils {
	public static final boolean DEBUG  = false;
	private static String TAG = ContactUtils.class.getSimpleName();
	public static final int FIRST_WORD_IS_ENGLISH = 0;
	public static final int FIRST_WORD_IS_CHINESE = 1;
	public static final int FIRST_WORD_IS_OTHER = 2;
	public static final String INDEX_OTHER_KEY_WORD = "#";
	
	/**
	 * Only the "other" type is changed. Chinese and English index keys stay as they were set.
	 */
	public static void updateIndexKey(SimpleContact contact){
		if(contact.getPingyin().getFirstWordType() == ContactUtils.FIRST_WORD_IS_OTHER){
			contact.getPingyin().setIndexKey(INDEX_OTHER_KEY_WORD);
		}
	}
	
	/**
	 * Chinese is checked before English. For example, 'b' gives 0, and '3' or '#' gives 2.
	 */
	public static int getFirstWordType(char c){
		return isChinese(c)?FIRST_WORD_IS_CHINESE:(isEnglish(c)?FIRST_WORD_IS_ENGLISH:FIRST_WORD_IS_OTHER);		
	}
	
	public static boolean isEnglish(char c){
		// Only ASCII letters count. Accented or full-width letters are classed as other.
		if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')){
			return true;
		}
		return false;
	}
	
	/**
	 * Throws for an empty string as well as null, so callers must check first.
	 */
	public static boolean isContainEnglish(String str){
		if(!TextUtils.isEmpty(str)){
			for (int i = 0; i < str.length(); i++) {
				if(isEnglish(str.charAt(i))){
					return true;
				}
			}
		}else{
			throw new NullPointerException("string is null");
		}
		return false;
	}
	
	 /* 
     * 判断字符是否为汉字
     */
	public static boolean isChinese(char c){
		// Only three CJK blocks count. Other extension blocks and CJK punctuation return false,
		// and a single surrogate char never matches.
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) {
            return true;
        }
        return false;		
	}
	
	/**
	 * Like isContainEnglish, it throws on an empty string. searchContact only calls it after its
	 * own empty check.
	 */
	public static boolean isContainChinese(String str){
		if(!TextUtils.isEmpty(str)){
			for (int i = 0; i < str.length(); i++) {
				if(isChinese(str.charAt(i))){
					return true;
				}
			}
		}else{
			throw new NullPointerException("string is null");
		}
		return false;
	}
	
	/**
	 * Compares ContactName values; ContactList sorts SimpleContact lists with it.
	 */
	public static final class ContactComparator implements Comparator<ContactName>, Serializable{	
		private static final long serialVersionUID = 1L;
		private final static int EQUALS = 0;
		private final static int BIGGER = 1;
		private final static int SMALLER = -1;
		@Override
		public int compare(ContactName c1, ContactName c2) {
			int word = 0;
			// "#" keys sort after every other key and are equal among themselves. For example, "Z"
			// comes before "#" even though '#' is lower in char order.
			if("#".equals(c1.getPingyin().getIndexKey()) && c2.getPingyin().getIndexKey().equals("#")){
				word = EQUALS;
			}else if("#".equals(c1.getPingyin().getIndexKey()) && !"#".equals(c2.getPingyin().getIndexKey())){
				word = BIGGER;
			}else if(!"#".equals(c1.getPingyin().getIndexKey()) && "#".equals(c2.getPingyin().getIndexKey())){
				word = SMALLER;
			}else{
				// A case-sensitive string comparison of the index keys decides the order first.
				int res = c1.getPingyin().getIndexKey().compareTo(c2.getPingyin().getIndexKey());				
				if(res != 0){
					word = res;
				}else{
					// On equal keys, the lower first-word type comes first: English (0), then
					// Chinese (1), then other (2).
					if(c1.getPingyin().getFirstWordType() > c2.getPingyin().getFirstWordType()){
						word = BIGGER;
					}else if(c1.getPingyin().getFirstWordType() == c2.getPingyin().getFirstWordType()){
						// Then the first name-array element is compared, then the first char of
						// the display name by code-unit difference.
						word = c1.getPingyin().getNameArray()[0].compareTo(c2.getPingyin().getNameArray()[0]);				
						if(word == 0){
							word = c1.getName().charAt(0) - c2.getName().charAt(0);
							if(word == 0){
								// Then names with one element sort before longer ones, and two
								// longer names are compared by their second element.
								if(c1.getPingyin().getNameArray().length < 2 && c2.getPingyin().getNameArray().length >= 2){
									word = SMALLER;
								}else if(c1.getPingyin().getNameArray().length >= 2 && c2.getPingyin().getNameArray().length < 2){
									word = BIGGER;
								}else if(c1.getPingyin().getNameArray().length < 2 && c2.getPingyin().getNameArray().length < 2){
									word = EQUALS;
								}else{
									word = c1.getPingyin().getNameArray()[1].compareTo(c2.getPingyin().getNameArray()[1]);
								}
							}
						}
					}else{
						word = SMALLER;
					}
				}
			}							
			return word;
		}
		
	}	
	
	/**
	 * A null name, phone list or email list is skipped. Each entry is written as a label, the
	 * value and ";". A StringBuilder is returned so callers can append more.
	 */
	public static StringBuilder createContactCard(DetailContact addressContact){				
		StringBuilder card = new StringBuilder();
		String name = addressContact.getName();
		List<Address> mobiles = addressContact.getAddressList();
		List<Email> emails = addressContact.getEmailList();
		if(name != null)
			card.append("姓名：").append(name).append(";");
		if(mobiles != null)
			for (int i = 0; i < mobiles.size(); i++) {
				int type = mobiles.get(i).getType();
				// Only phone types 0 to 7 are written. Any other type is dropped silently.
				switch (type) {
				case 0:
					card.append("自定义电话：").append(mobiles.get(i).getValue()).append(";");
					break;
				case 1:
					card.append("住宅电话：").append(mobiles.get(i).getValue()).append(";");
					break;
				case 2:
					card.append("移动电话：").append(mobiles.get(i).getValue()).append(";");
					break;
				case 3:
					card.append("单位电话：").append(mobiles.get(i).getValue()).append(";");
					break;
				case 4:
					card.append("单位传真：").append(mobiles.get(i).getValue()).append(";");
					break;
				case 5:
					card.append("住宅传真：").append(mobiles.get(i).getValue()).append(";");
					break;
				case 6:
					card.append("寻呼机：").append(mobiles.get(i).getValue()).append(";");
					break;
				case 7:
					card.append("其他电话：").append(mobiles.get(i).getValue()).append(";");
					break;
				default:
					break;
				}
			}
		if(emails != null)
			for (int i = 0; i < emails.size(); i++) {
				int type = emails.get(i).getType();	
				// Only email types 0 to 3 are written. Any other type is dropped.
				switch (type) {
					case 0:
						card.append("自定义邮箱：").append(emails.get(i).getValue()).append(";");
						break;
					case 1:
						card.append("住宅邮箱：").append(emails.get(i).getValue()).append(";");
						break;
					case 2:
						card.append("工作邮箱：").append(emails.get(i).getValue()).append(";");
						break;
					case 3:
						card.append("其他邮箱：").append(emails.get(i).getValue()).append(";");
						break;
					default:
						break;
				}
			}
		return card;

	}
	
	

}
