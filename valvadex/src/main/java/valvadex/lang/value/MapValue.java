/*
 * Insertion-ordered map with lenient getters: a missing or wrong-typed value gives 0, null or
 * false. For example, getInt on the String "12" returns 0.
 */
package valvadex.lang.value;

import java.util.LinkedHashMap;

public class MapValue extends LinkedHashMap<String, Object> {
	public int getInt(String key) {
		Object v = get(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public String getText(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public boolean getBoolean(String key) {
		Object v = get(key);
		return v instanceof Boolean ? (Boolean) v : false;
	}

	/**
	 * Replaces any value already stored under key.
	 */
	public ListValue newList(String key) {
		ListValue list = new ListValue();
		put(key, list);
		return list;
	}
}
