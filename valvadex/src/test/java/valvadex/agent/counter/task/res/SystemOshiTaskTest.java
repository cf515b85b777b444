package valvadex.agent.counter.task.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import valvadex.TestCollector;
import valvadex.agent.proxy.IOshi;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.oshi.Cpu;
import valvadex.util.SysJMX;

class SystemOshiTaskTest {
	@Test
	void procCpuFromProcStat() {
		int pid = SysJMX.getProcessPID();
		// The first reading for a pid has no earlier sample and gives 0.
		assertEquals(0f, SystemOshiTask.getProcCpu(pid));
		long end = System.currentTimeMillis() + 500;
		// A 500 ms busy loop should push the next reading above 5 %. x goes into the message, so
		// the loop result is used.
		double x = 0;
		while (System.currentTimeMillis() < end)
			x += Math.sqrt(x + 1);
		float cpu = SystemOshiTask.getProcCpu(pid);
		assertTrue(cpu > 5 && cpu <= 100, cpu + " " + x);
		// An unknown pid gives 0.
		assertEquals(0f, SystemOshiTask.getProcCpu(-1));
	}

	/** Host figures as OshiMain would give them: 70 % CPU, 85 % disk. */
	static class Host implements IOshi {
		public int pid() { return 1; }
		public Cpu getCpu() { Cpu c = new Cpu(); c.total = 70; return c; }
		public float mem() { return 10; }
		public float swap() { return 0; }
		public float disk(String dir) { return 85; }
		public float procCpu(int pid) { return 1; }
		public long procMemRss(int pid) { return 1; }
		public List<TagCountPack> netstat() { return null; }
		public TagCountPack network() { return null; }
	}

	@Test
	void cpuAndDiskAlertsAndThreadDump() throws Exception {
		// 70 % CPU is past both the 50 % event and the 60 % dump thresholds, and 85 % disk is past
		// 80 %. Duration 0 lets the CPU event fire on the first reading.
		TestCollector.apply("cpu_event_enabled", "true", "cpu_event_percent", "50", "cpu_event_duration", "0", "disk_event_enabled", "true",
				"disk_event_percent", "80", "thread_dump_enabled", "true", "thread_dump_cpu", "60");
		SystemOshiTask task = new SystemOshiTask();
		// Swaps the private oshi source for Host so the readings are fixed.
		Field f = SystemOshiTask.class.getDeclaredField("oshi");
		f.setAccessible(true);
		f.set(task, new Host());
		CounterPack1 p = new CounterPack1();
		task.process(p);
		assertEquals(70f, p.cpu);
		assertEquals(85f, p.disk);
		assertTrue(TestCollector.next("event").contains("alert=cpu"));
		assertTrue(TestCollector.next("event").contains("alert=disk"));
		assertNotNull(TestCollector.next("thread_dump"));
	}
}
