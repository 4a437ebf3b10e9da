/*
 * Turns the server's JSON text into a JSONObject and then into plain Java maps and lists; decode
 * and toJava call each other to walk nested objects and arrays to any depth.
 */
package cn.evledex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把服务返回的 JSON 转成 Java 的 Map。
 */
public class JsonParser {

	/**
	 * @throws JSONException 文本不是一个 JSON 对象
	 */
	public static JSONObject convertToJson(String jsonString) throws JSONException {
		// Leading and trailing whitespace is trimmed first; a null string throws
		// NullPointerException.
		return new JSONObject(jsonString.trim());
	}

	/**
	 * 把 json 的每个字段放进 map：int 范围内的整数为 Integer（更大的为 Long），其他数为 Double，
	 * 字符串为 String，布尔为 Boolean，对象为 Map，数组为 List，null 为 null。
	 * 
	 * @return 传入的 map
	 */
	public static Map<String, Object> decode(Map<String, Object> map, JSONObject json) {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toJava(json.opt(key)));
		}
		return map;
	}

	private static Object toJava(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			// Nested objects become new HashMaps, so their key order is not kept.
			return decode(new HashMap<String, Object>(), (JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.opt(i)));
			}
			return list;
		}
		// Whole numbers in int range become Integer: 3.0 gives 3, while 3.5 and 1e10 stay Double,
		// and a long such as 5000000000, above Integer.MAX_VALUE, stays Long.
		if (value instanceof Long) {
			long l = (Long) value;
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
				return Integer.valueOf((int) l);
			}
		} else if (value instanceof Double) {
			double d = (Double) value;
			if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
				return Integer.valueOf((int) d);
			}
		}
		return value;
	}
}
