/*
 * Lenient conversions: text is trimmed and parsed, and null or unparsable input gives 0; cint
 * truncates.
 */
package valvadex.util;

public class CastUtil {
	public static long clong(Object o) {
		try {
			return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static int cint(Object o) {
		return (int) clong(o);
	}
}
