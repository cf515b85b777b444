/*
 * String hash that maps null to 0.
 */
package valvadex.util;

public class HashUtil {
	public static int hash(String s) {
		return s == null ? 0 : s.hashCode();
	}
}
