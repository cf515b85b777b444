/*
 * Implements the agent's IOshi interface by delegating each metric to static VmCpu calls. getCpu
 * refreshes VmCpu's shared fields and then copies the CPU breakdown into a new Cpu object.
 */
package valvadex.xtra.oshi;

import java.util.List;

import valvadex.agent.proxy.IOshi;
import valvadex.lang.pack.TagCountPack;
import valvadex.oshi.Cpu;

public class OshiMain implements IOshi {

	public OshiMain() {
		// Takes a VmCpu sample as soon as the object is built.
		VmCpu.update();
	}

	public int pid() {
		return VmCpu.pid();
	}

	public Cpu getCpu() {
		// Refreshes the shared VmCpu fields first, so the values copied below come from this
		// call's sample.
		VmCpu.update();

		Cpu cpu = new Cpu();
		cpu.total = VmCpu.cpu;
		cpu.sys = VmCpu.sys;
		cpu.user = VmCpu.usr;
		cpu.wait = VmCpu.wait;
		cpu.irq = VmCpu.irq;
		cpu.nice = VmCpu.nice;
		// VmCpu's steal value goes into the Cpu field named stolen.
		cpu.stolen = VmCpu.steal;
		cpu.idle = VmCpu.idle;

		return cpu;
	}

	public float mem() {
		return VmCpu.mem();
	}

	public float swap() {
		return VmCpu.swap();
	}

	public float disk(String dir) {
		return VmCpu.disk(dir);
	}

	public float procCpu(int pid) {
		return VmCpu.procCpu(pid);
	}

	public long procMemRss(int pid) {
		return VmCpu.procMemRss(pid);
	}

	public List<TagCountPack> netstat() {
		return VmCpu.netstat();
	}

	public TagCountPack network() {
		return VmCpu.network();
	}

}
