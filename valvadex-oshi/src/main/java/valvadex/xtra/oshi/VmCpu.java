/*
 * Reads host and process metrics through OSHI from one shared SystemInfo. update() turns the
 * change in system CPU ticks since its previous call into percentages kept in static fields, so
 * callers read cpu, usr and the rest after calling it; the first call measures from zero, since
 * ticks starts all zero. procCpu keeps the last sampled process, so each call measures load since
 * the previous call for the same pid. netstat and network hand each network interface to
 * NetstatMgr and gather what it yields.
 */
package valvadex.xtra.oshi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.CentralProcessor.TickType;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.hardware.VirtualMemory;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import valvadex.lang.pack.TagCountPack;

public class VmCpu {
	static final SystemInfo si = new SystemInfo();
	static final HardwareAbstractionLayer hw = si.getHardware();
	static final CentralProcessor processor = hw.getProcessor();
	static final OperatingSystem os = si.getOperatingSystem();

	public static float cpu, sys, usr, wait, irq, nice, steal, idle;
	static long[] ticks = new long[TickType.values().length];
	static OSProcess lastProc;

	/**
	 * Each call uses up the tick delta since the previous call; when total is zero or less the
	 * fields keep their last values. Example: 1000 ticks with 850 idle and 50 iowait gives idle
	 * 85, wait 5, cpu 10.
	 */
	public static synchronized void update() {
		long[] t = processor.getSystemCpuLoadTicks();
		long[] d = new long[t.length];
		long total = 0;
		// d holds the per-type tick deltas and total their sum, the denominator of every
		// percentage below.
		for (int i = 0; i < t.length; i++)
			total += d[i] = t[i] - ticks[i];
		ticks = t;
		if (total <= 0)
			return;
		usr = pct(d, total, TickType.USER);
		nice = pct(d, total, TickType.NICE);
		sys = pct(d, total, TickType.SYSTEM);
		idle = pct(d, total, TickType.IDLE);
		wait = pct(d, total, TickType.IOWAIT);
		irq = pct(d, total, TickType.IRQ) + pct(d, total, TickType.SOFTIRQ);
		steal = pct(d, total, TickType.STEAL);
		// cpu counts as busy everything except idle and iowait time.
		cpu = 100 - idle - wait;
	}

	private static float pct(long[] d, long total, TickType t) {
		return 100f * d[t.getIndex()] / total;
	}

	public static int pid() {
		return os.getProcessId();
	}

	public static float mem() {
		GlobalMemory m = hw.getMemory();
		// Used memory is what is not available; e.g. 16 GB total with 4 GB available gives 75.
		return 100f * (m.getTotal() - m.getAvailable()) / m.getTotal();
	}

	public static float swap() {
		VirtualMemory v = hw.getMemory().getVirtualMemory();
		return v.getSwapTotal() == 0 ? 0 : 100f * v.getSwapUsed() / v.getSwapTotal();
	}

	public static float disk(String dir) {
		File f = new File(dir);
		// The denominator is used plus usable space, not total space; e.g. total 100, free 20,
		// usable 15 gives used 80, all 95, about 84.2.
		long used = f.getTotalSpace() - f.getFreeSpace(), all = used + f.getUsableSpace();
		return all == 0 ? 0 : 100f * used / all;
	}

	public static synchronized float procCpu(int pid) {
		OSProcess p = os.getProcess(pid);
		// Zero on the first call or when pid differs from the last sampled one; dividing by the
		// logical processor count makes 100 mean all cores busy.
		float v = p == null || lastProc == null || lastProc.getProcessID() != pid ? 0
				: (float) (100 * p.getProcessCpuLoadBetweenTicks(lastProc) / processor.getLogicalProcessorCount());
		lastProc = p;
		return v;
	}

	public static long procMemRss(int pid) {
		OSProcess p = os.getProcess(pid);
		return p == null ? 0 : p.getResidentSetSize();
	}

	public static List<TagCountPack> netstat() {
		List<TagCountPack> list = new ArrayList<TagCountPack>();
		for (NetworkIF inf : hw.getNetworkIFs()) {
			TagCountPack p = NetstatMgr.process(inf);
			// A null pack, as on the first sight of an interface, is skipped.
			if (p != null)
				list.add(p);
		}
		return list;
	}

	public static TagCountPack network() {
		TagCountPack p = new TagCountPack();
		p.category = "network";
		for (NetworkIF inf : hw.getNetworkIFs())
			NetstatMgr.process(p.fields, inf);
		// Null when no interface added a field, as on the first sample.
		return p.fields.isEmpty() ? null : p;
	}
}
