package valvadex.perfx.sys.linux;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valvadex.TestCollector;
import valvadex.util.StringLinkedSet;
import valvadex.util.SysJMX;

class LinuxDiskIOTest {
	@Test
	void diskIoAndInodePacks() throws Exception {
		TestCollector.apply();
		StringLinkedSet disks = LinuxDiskList.getDisks();
		// Needs a Linux host with at least one disk. Every pack is checked for this process's pid.
		assertTrue(disks.size() > 0);
		LinuxDiskIO.send(disks);
		Thread.sleep(50);
		LinuxDiskIO.send(disks);
		String line = TestCollector.next("category=disk_io");
		assertTrue(line.contains("pid=" + SysJMX.getProcessPID()) && line.contains("oname=") && line.contains("busy="), line);
		LinuxDiskInodeUsage.send();
		line = TestCollector.next("category=disk_inode");
		assertTrue(line.contains("pid=" + SysJMX.getProcessPID()) && line.contains("mount=/") && line.contains("percent="), line);
	}
}
