/*
 * Shows emoticon keys as inline images by laying an ImageSpan of the key's Face drawable over the
 * key's characters. insertFace adds one face at a cursor position, while matchFace scans a whole
 * message for every key in FaceConfig's map.
 */
package com.chinamobile.icontacts.im.message.util;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.chinamobile.icontacts.im.message.model.Face;

import java.util.Iterator;

public class FaceUtils {
	
	
    /**
     * The text keeps the key characters and the span covers exactly them. For example, ':)'
     * inserted at 4 is spanned over 4 to 6. Bounds are set to the drawable's minimum size because
     * ImageSpan draws inside the drawable's bounds.
     */
    public static Spannable insertFace(Face face, Spannable spannable, int selection){
    	String keyFace = face.getKey();
    	Drawable draFace = face.getDrawable();
    	draFace.setBounds(0, 0, draFace.getMinimumWidth(), draFace.getMinimumHeight());
    	SpannableStringBuilder spannableString = new SpannableStringBuilder(spannable);
    	spannableString.insert(selection, keyFace);
        ImageSpan span = new ImageSpan(draFace, ImageSpan.ALIGN_BOTTOM);
        spannableString.setSpan(span, selection, selection + keyFace.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Returns null, not an empty Spannable, for null or empty input.
     */
    public static Spannable matchFace(String msg){
    	SpannableString spannable = null;
    	if(TextUtils.isEmpty(msg)){
    		return spannable;
    	}
    	spannable = new SpannableString(msg);
        Iterator<String> iter = FaceConfig.getInstance().getFacesMap()
                .keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            findKeySetFace(key, msg, spannable);
        }
        return spannable;
    }
    
    /**
     * Spans each non-overlapping match, resuming the search at the end of the last one. For 'T_T'
     * in 'aT_TT_T', the spans cover 1 to 4 and 4 to 7. The key always comes from the map's key
     * set, so the lookup finds its Face.
     */
    private static void findKeySetFace(String key, String str, SpannableString ss){
    	int start = 0;
    	int end = 0;
    	int index = str.indexOf(key);
    	while(index != -1){
        	start = index;
        	end = start + key.length();
        	index = end;
        	Face face = FaceConfig.getInstance().getFacesMap().get(key);
        	Drawable draFace = face.getDrawable();
        	draFace.setBounds(0, 0, draFace.getMinimumWidth(), draFace.getMinimumHeight());
        	ImageSpan span = new ImageSpan(draFace, ImageSpan.ALIGN_BOTTOM);
            ss.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		index = str.indexOf(key, end);
    	}
    }
}
