/*
 * Monotonic milliseconds from nanoTime, meant for intervals, not wall-clock time.
 */
package valvadex.util;

public class DateUtil {
	public static long nanoToMillis() {
		return System.nanoTime() / 1000000;
	}
}
