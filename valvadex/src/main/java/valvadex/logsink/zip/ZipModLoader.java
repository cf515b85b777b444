package valvadex.logsink.zip;

import valvadex.agent.Logger;

/**
 * Stand-in. The log-sink pipeline and its zip module (which would compress log-sink output) are
 * not part of this program; this class only keeps PluginLoadThread's call to load() working, and
 * says once that no zip module is present.
 */
public class ZipModLoader {
	private static boolean told;

	public static void load() {
		// After the first call told is set, so later calls log nothing.
		if (!told)
			Logger.println("ZipModLoader", "no log-sink zip module in this agent");
		told = true;
	}
}
