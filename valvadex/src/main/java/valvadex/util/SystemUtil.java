package valvadex.util;

public class SystemUtil {
	/**
	 * Lowercased once so the checks ignore case; both flags can be false.
	 */
	static final String OS = System.getProperty("os.name", "").toLowerCase();
	public static final boolean IS_LINUX = OS.contains("linux");
	public static final boolean IS_WINDOWS = OS.contains("windows");
}
