/*
 * Multi-trace settings and header names copied from Configure by apply. mtrace_enabled makes
 * TxTrace give a new multi-trace id to a transaction without a caller header, and
 * _trace_mtrace_caller_key names the header that id is read from. The initialisers repeat the
 * defaults, so fields hold them before configuration loads.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfMTrace {
	public static boolean mtrace_enabled = false;
	public static boolean stat_mtrace_enabled = true;
	public static boolean mtid_mtrace_enabled = true;
	public static String _trace_mtrace_poid_key = "x-valvadex-poid";
	public static String _trace_mtrace_spec_key1 = "x-valvadex-spec1";
	public static String _trace_mtrace_caller_key = "x-valvadex-caller";

	public static void apply(Configure conf) {
		mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
		stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", true);
		mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
		_trace_mtrace_poid_key = conf.getValue("_trace_mtrace_poid_key", "x-valvadex-poid");
		_trace_mtrace_spec_key1 = conf.getValue("_trace_mtrace_spec_key1", "x-valvadex-spec1");
		_trace_mtrace_caller_key = conf.getValue("_trace_mtrace_caller_key", "x-valvadex-caller");
	}
}
