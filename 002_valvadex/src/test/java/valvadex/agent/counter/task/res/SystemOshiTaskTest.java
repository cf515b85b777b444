package valvadex.agent.counter.task.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valvadex.util.SysJMX;

class SystemOshiTaskTest {
	@Test
	void procCpuFromProcStat() {
		int pid = SysJMX.getProcessPID();
		assertEquals(0f, SystemOshiTask.getProcCpu(pid));
		long end = System.currentTimeMillis() + 500;
		double x = 0;
		while (System.currentTimeMillis() < end)
			x += Math.sqrt(x + 1);
		float cpu = SystemOshiTask.getProcCpu(pid);
		assertTrue(cpu > 5 && cpu <= 100, cpu + " " + x);
		assertEquals(0f, SystemOshiTask.getProcCpu(-1));
	}
}
