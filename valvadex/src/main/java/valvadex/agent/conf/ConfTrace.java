/*
 * Trace settings; apdex_time is the limit in ms that TxTrace uses to rate each transaction, 1200
 * by default.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfTrace {
	public static boolean trace_sql_param_enabled = false;
	public static int apdex_time = 1200;

	public static void apply(Configure conf) {
		trace_sql_param_enabled = conf.getBoolean("trace_sql_param_enabled", false);
		apdex_time = conf.getInt("apdex_time", 1200);
	}
}
