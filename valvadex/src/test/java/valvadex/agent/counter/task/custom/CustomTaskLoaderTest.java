package valvadex.agent.counter.task.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valvadex.TestCollector;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

class CustomTaskLoaderTest {
	public static class Task implements ICounterTask {
		public void process(CounterPack1 p) {
		}
	}

	@Test
	void loadsEachNamedTaskOnceAndSkipsBadNames() throws Exception {
		// The unknown class is skipped, and loading twice still leaves one Task, so a loaded name
		// is not added again.
		TestCollector.apply("counter_custom_tasks", "no.such.Task, " + Task.class.getName());
		CustomTaskLoader.load(getClass().getClassLoader());
		CustomTaskLoader.load(getClass().getClassLoader());
		assertEquals(1, CustomTaskLoader.tasks.size());
		assertTrue(CustomTaskLoader.tasks.get(0) instanceof Task);
	}
}
