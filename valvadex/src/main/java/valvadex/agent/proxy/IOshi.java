/*
 * Source of host and process metrics: CPU, memory, swap, per-directory disk, per-pid CPU and RSS,
 * and network.
 */
package valvadex.agent.proxy;

import java.util.List;

import valvadex.lang.pack.TagCountPack;
import valvadex.oshi.Cpu;

public interface IOshi {
	int pid();

	Cpu getCpu();

	float mem();

	float swap();

	float disk(String dir);

	float procCpu(int pid);

	long procMemRss(int pid);

	List<TagCountPack> netstat();

	TagCountPack network();
}
