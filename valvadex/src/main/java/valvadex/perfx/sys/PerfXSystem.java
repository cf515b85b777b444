/*
 * Runs a single daemon thread that periodically reports system disk metrics. Each cycle, when
 * collection is enabled, it sleeps the configured interval, fills in the host IP if it is still
 * unset, then sends Linux or Windows disk I/O and Linux inode usage according to per-metric config
 * switches. getInstance creates and starts the thread on first call. Any error in a cycle is
 * printed and the loop continues.
 */
package valvadex.perfx.sys;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfPerfX;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.sys.linux.LinuxDiskIO;
import valvadex.perfx.sys.linux.LinuxDiskInodeUsage;
import valvadex.perfx.sys.linux.LinuxDiskList;
import valvadex.perfx.sys.win.WinDiskIO;
import valvadex.util.IPUtil;
import valvadex.util.StringLinkedSet;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public
class PerfXSystem extends Thread{
	private static PerfXSystem instance;


	public static final synchronized PerfXSystem getInstance(){
		if(instance == null){
			instance = new PerfXSystem();
			instance.setName("PerfXSystem");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void run() {
		for (;;) {
			// While disabled, the flag is rechecked every 10 seconds instead of using the
			// interval.
			if(ConfPerfX.perfx_system_enabled==false){
				ThreadUtil.sleep(10000);
				continue;
			}
			ThreadUtil.sleep(ConfPerfX.perfx_system_interval);
			try {
				if ("0.0.0.0".equals(host)) {
					host = IPUtil.toString(SecurityMaster.getInstance().IP);
				}
				process();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	public String host = IPUtil.toString(SecurityMaster.getInstance().IP);

	Configure conf = Configure.getInstance();

	private void process() {

		if (conf.getBoolean("perfx_system_disk_io_enabled", true)) {
			if (SystemUtil.IS_LINUX) {
				StringLinkedSet disks = LinuxDiskList.getDisks();
				// Nothing is sent when no disks are found.
				if (disks.size() > 0)
					LinuxDiskIO.send(disks);
			} else if (SystemUtil.IS_WINDOWS) {
				WinDiskIO.send();
			}
		}
		if (conf.getBoolean("perfx_system_disk_inode_enabled", true)) {
			if (SystemUtil.IS_LINUX) {
				LinuxDiskInodeUsage.send();
			}
		}
	}
	public static void setTagAgentInfo(TagCountPack p) {
		SecurityMaster secu = SecurityMaster.getInstance();
		
		p.putTag("oname", secu.ONAME);
		// Calling getInstance here starts the collector thread if it is not already running.
		p.putTag("host_ip", getInstance().host);
		p.putTag("pid",  SysJMX.getProcessPID());
		
	}

}
