/*
 * Dotted text of an address's bytes, each shown unsigned, so byte -1 prints 255; null gives "".
 */
package valvadex.util;

public class IPUtil {
	public static String toString(byte[] ip) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; ip != null && i < ip.length; i++) {
			if (i > 0)
				sb.append('.');
			sb.append(ip[i] & 0xff);
		}
		return sb.toString();
	}
}
