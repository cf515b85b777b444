/*
 * Two hook switches copied from Configure by apply, both true by default and when unset.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfHook {
	public static boolean hook_http_default_enabled = true;
	public static boolean hook_db_native_enabled = true;

	public static void apply(Configure conf) {
		hook_http_default_enabled = conf.getBoolean("hook_http_default_enabled", true);
		hook_db_native_enabled = conf.getBoolean("hook_db_native_enabled", true);
	}
}
