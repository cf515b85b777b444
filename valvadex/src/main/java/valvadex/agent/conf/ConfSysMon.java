/*
 * System monitoring settings copied from Configure by apply, each falling back to its initialiser
 * value. They cover a CPU correction factor, thresholds for CPU and disk events, and the switches
 * and interval of the OSHI disk, netstat, network and process metrics.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfSysMon {
	public static float correction_factor_cpu = 1;
	public static boolean cpu_event_enabled = false;
	public static float cpu_event_percent = 90;
	public static long cpu_event_duration = 300000;
	public static boolean disk_event_enabled = false;
	public static float disk_event_percent = 90;
	public static boolean oshi_disk_enabled = true;
	public static long oshi_disk_interval = 60000;
	public static String oshi_disk_path = "/";
	public static boolean oshi_netstat_enabled = true;
	public static boolean oshi_network_enabled = true;
	public static boolean oshi_proc_cpu_from_sysfile = false;
	public static boolean oshi_proc_mem_enabled = true;

	public static void apply(Configure conf) {
		// getFloat falls back to the default on a missing or unparsable value such as "90%".
		correction_factor_cpu = conf.getFloat("correction_factor_cpu", 1);
		cpu_event_enabled = conf.getBoolean("cpu_event_enabled", false);
		cpu_event_percent = conf.getFloat("cpu_event_percent", 90);
		cpu_event_duration = conf.getLong("cpu_event_duration", 300000);
		disk_event_enabled = conf.getBoolean("disk_event_enabled", false);
		disk_event_percent = conf.getFloat("disk_event_percent", 90);
		oshi_disk_enabled = conf.getBoolean("oshi_disk_enabled", true);
		oshi_disk_interval = conf.getLong("oshi_disk_interval", 60000);
		oshi_disk_path = conf.getValue("oshi_disk_path", "/");
		oshi_netstat_enabled = conf.getBoolean("oshi_netstat_enabled", true);
		oshi_network_enabled = conf.getBoolean("oshi_network_enabled", true);
		oshi_proc_cpu_from_sysfile = conf.getBoolean("oshi_proc_cpu_from_sysfile", false);
		oshi_proc_mem_enabled = conf.getBoolean("oshi_proc_mem_enabled", true);
	}
}
