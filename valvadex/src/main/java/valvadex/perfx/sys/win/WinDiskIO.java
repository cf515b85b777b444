/*
 * Sends one "disk_io" pack per file-system root, with its total space, usable space and percent
 * used.
 */
package valvadex.perfx.sys.win;

import java.io.File;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.sys.PerfXSystem;

public class WinDiskIO {
	/**
	 * Per drive, its size and space: Java has no Windows I/O rates without typeperf.
	 */
	public static void send() {
		for (File root : File.listRoots()) {
			long total = root.getTotalSpace();
			// Roots that report no size are skipped, which also keeps the division below nonzero.
			if (total <= 0)
				continue;
			TagCountPack p = new TagCountPack();
			p.category = "disk_io";
			p.time = System.currentTimeMillis();
			PerfXSystem.setTagAgentInfo(p);
			p.putTag("disk", root.getPath());
			p.fields.put("total", total);
			p.fields.put("usable", root.getUsableSpace());
			// Used counts all space that is not free; for example, total 100 GB with 25 GB free
			// gives 75.0.
			p.fields.put("used_pct", (total - root.getFreeSpace()) * 100f / total);
			DataPackSender.send(p);
		}
	}
}
