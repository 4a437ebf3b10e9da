/*
 * Holds the emoticon setup as one lazily created shared instance. It has eighteen text keys, a
 * grid column count and a static map from key to Face. The map starts empty, and it can only be
 * filled through the live reference returned by getFacesMap. FaceUtils reads that same map to turn
 * keys into images, so whatever callers put there decides which keys get drawn.
 */
package com.chinamobile.icontacts.im.message.util;

import com.chinamobile.icontacts.im.message.model.Face;

import java.util.HashMap;
import java.util.Map;

public class FaceConfig {
	    public static final String face_01_key = ":)";
	    public static final String face_02_key = "*_*";
	    public static final String face_03_key = "@_@";
	    public static final String face_04_key = ":(";
	    public static final String face_05_key = "><";
	    public static final String face_06_key = ":X";
	    public static final String face_07_key =":P";
	    public static final String face_08_key = ")_(";
	    public static final String face_09_key = "XoX";
	    public static final String face_10_key = "8o";
	    public static final String face_11_key = ":D";
	    public static final String face_12_key = "T_T";
	    public static final String face_13_key = "&_&";
	    public static final String face_14_key = "'-_-";
	    public static final String face_15_key = ":-*";
	    public static final String face_16_key = "T_o";
	    public static final String face_17_key = ">b<";
	    public static final String face_18_key = "$_$";

	        
	    /**
	     * Static, so every caller shares one map; getFacesCount is simply its current size.
	     */
	    private static Map<String, Face> facesMap = new HashMap<String, Face>();
	    
	    private static FaceConfig facesConfig = null;
	    
	    /**
	     * Starts at 7; setCols changes it on the single shared instance, so the change is seen by
	     * every caller.
	     */
	    private int cols = 7;
	    
	    private FaceConfig() {
	    }
	    
	    public int getCols() {
			return cols;
		}

		public void setCols(int cols) {
			this.cols = cols;
		}

	    /**
	     * Synchronized, so two threads calling it first at the same moment cannot build two
	     * separate instances.
	     */
	    public static synchronized FaceConfig getInstance(){
	        if(facesConfig == null){
	            facesConfig = new FaceConfig();
	        }

	        	return facesConfig;

	    }

		public Map<String, Face> getFacesMap() {
			return facesMap;
		}

	    public int getFacesCount(){
	    	return facesMap.size();
	    }
}
