/*
 * PerfX system settings: off by default, with an interval of 10000, copied from Configure by
 * apply.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfPerfX {
	public static boolean perfx_system_enabled = false;
	public static long perfx_system_interval = 10000;

	public static void apply(Configure conf) {
		perfx_system_enabled = conf.getBoolean("perfx_system_enabled", false);
		perfx_system_interval = conf.getLong("perfx_system_interval", 10000);
	}
}
