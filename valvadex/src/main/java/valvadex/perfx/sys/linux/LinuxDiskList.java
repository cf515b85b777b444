package valvadex.perfx.sys.linux;

import java.io.File;

import valvadex.util.StringLinkedSet;

public class LinuxDiskList {
	/**
	 * Whole disks: the /proc/diskstats names that are also in /sys/block (partitions are not),
	 * without loop and RAM devices.
	 */
	public static StringLinkedSet getDisks() {
		StringLinkedSet disks = new StringLinkedSet();
		for (String[] t : LinuxDiskIO.stats()) {
			// matches needs the whole name, so the .* lets names like loop0 or zram0 match.
			if (!t[2].matches("(loop|ram|zram).*") && new File("/sys/block", t[2]).exists())
				disks.put(t[2]);
		}
		return disks;
	}
}
