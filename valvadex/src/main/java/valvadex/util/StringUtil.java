package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String[] tokenizer(String s, String delims) {
		List<String> list = new ArrayList<String>();
		if (s != null) {
			// Empty tokens are dropped: "a,,b" gives a and b; null gives an empty array.
			StringTokenizer st = new StringTokenizer(s, delims);
			while (st.hasMoreTokens())
				list.add(st.nextToken());
		}
		return list.toArray(new String[list.size()]);
	}
}
