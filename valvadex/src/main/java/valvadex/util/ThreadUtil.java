package valvadex.util;

public class ThreadUtil {
	public static void sleep(long ms) {
		try {
			// An interrupt ends the sleep early and is not rethrown.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
