package valvadex.perfx.sys.linux;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.sys.PerfXSystem;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class LinuxDiskIO {
	/**
	 * Per disk, the previous sample: time in ms, reads, writes, sectors read, sectors written, ms
	 * doing I/O.
	 */
	private static final Map<String, long[]> last = new HashMap<String, long[]>();

	/**
	 * The rows of /proc/diskstats with all 14 classic columns: major, minor, name, reads, reads
	 * merged, sectors read, ms reading, writes, writes merged, sectors written, ms writing, in
	 * progress, ms doing I/O, ...
	 */
	static List<String[]> stats() {
		List<String[]> rows = new ArrayList<String[]>();
		byte[] b = FileUtil.readAll(new File("/proc/diskstats"));
		for (String line : StringUtil.tokenizer(b == null ? null : new String(b), "\n")) {
			String[] t = StringUtil.tokenizer(line, " \t");
			if (t.length >= 14)
				rows.add(t);
		}
		return rows;
	}

	/**
	 * Per disk, the rates since the previous call: reads and writes per second, bytes per second
	 * (512-byte sectors), and busy = percent of the time with I/O in progress.
	 */
	public static void send(StringLinkedSet disks) {
		// A monotonic clock, so wall-clock changes don't distort the rates.
		long now = DateUtil.nanoToMillis();
		for (String[] t : stats()) {
			if (!disks.contains(t[2]))
				continue;
			// Columns t[3] reads, t[7] writes, t[5] sectors read, t[9] sectors written, t[12] ms
			// doing I/O.
			long[] cur = { now, CastUtil.clong(t[3]), CastUtil.clong(t[7]), CastUtil.clong(t[5]), CastUtil.clong(t[9]), CastUtil.clong(t[12]) };
			long[] old = last.put(t[2], cur);
			// The first sighting only records a baseline, and a zero interval is skipped to avoid
			// dividing by zero.
			if (old == null || now <= old[0])
				continue;
			float sec = (now - old[0]) / 1000f;
			TagCountPack p = new TagCountPack();
			p.category = "disk_io";
			p.time = System.currentTimeMillis();
			PerfXSystem.setTagAgentInfo(p);
			p.putTag("disk", t[2]);
			p.fields.put("reads", (cur[1] - old[1]) / sec);
			p.fields.put("writes", (cur[2] - old[2]) / sec);
			// Example: 2000 sectors over 2 s give 512000 bytes per second.
			p.fields.put("read_bytes", (cur[3] - old[3]) * 512 / sec);
			p.fields.put("write_bytes", (cur[4] - old[4]) * 512 / sec);
			// Busy ms per second divided by 10 is a percent. Example: 500 ms over 2 s gives 25.
			p.fields.put("busy", Math.min(100f, (cur[5] - old[5]) / sec / 10));
			DataPackSender.send(p);
		}
	}
}
