/*
 * Prints agent messages to standard output with a VALVADEX prefix and an optional [id]. The
 * overloads taking seconds are throttled per id through checkOk, which shares one table of last
 * print times, so a repeating error prints at most once per interval.
 */
package valvadex.agent;

import java.util.HashMap;
import java.util.Map;

import valvadex.util.DateUtil;

public class Logger {
	private static final Map<String, Long> lastTimes = new HashMap<String, Long>();

	public static void println(String msg) {
		System.out.println("VALVADEX " + msg);
	}

	public static void println(String id, String msg) {
		println("[" + id + "] " + msg);
	}

	public static void println(String msg, Throwable t) {
		println(msg + " " + t);
	}

	public static void println(String id, int seconds, String msg) {
		if (checkOk(id, seconds))
			println(id, msg);
	}

	public static void println(String id, int seconds, String msg, Throwable t) {
		if (checkOk(id, seconds)) {
			println(id, msg);
			t.printStackTrace(System.out);
		}
	}

	public static void green(String msg) {
		// Wraps the message in terminal colour escape codes and resets the colour after it.
		println("\033[32m" + msg + "\033[0m");
	}

	public static void red(String msg) {
		println("\033[31m" + msg + "\033[0m");
	}

	/**
	 * True at most once per seconds for each id.
	 */
	public static synchronized boolean checkOk(String id, int seconds) {
		long now = DateUtil.nanoToMillis();
		Long last = lastTimes.get(id);
		// Example: seconds 10, last print at 5000 and a call at 12000 gives 7000 < 10000, so
		// false; ids are never removed from the table.
		if (last != null && now - last < seconds * 1000L)
			return false;
		// Only a permitted call records the time, so the window counts from the last print, not
		// the last attempt.
		lastTimes.put(id, now);
		return true;
	}
}
