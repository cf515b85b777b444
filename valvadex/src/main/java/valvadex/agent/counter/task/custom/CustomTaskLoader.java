/*
 * Creates the classes named in counter_custom_tasks through a given class loader and adds them to
 * tasks, which CounterLoop runs each cycle.
 */
package valvadex.agent.counter.task.custom;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.util.StringUtil;

public class CustomTaskLoader {
	public static final List<ICounterTask> tasks = new CopyOnWriteArrayList<ICounterTask>();
	private static final Set<String> tried = new HashSet<String>();

	/**
	 * Each name in counter_custom_tasks is tried once; one that fails is logged and not retried.
	 */
	public static synchronized void load(ClassLoader loader) {
		// Names are split on commas and spaces.
		for (String name : StringUtil.tokenizer(Configure.getInstance().counter_custom_tasks, ", ")) {
			// add is false for a name seen before, loaded or failed, so each name is created at
			// most once however often load runs.
			if (!tried.add(name))
				continue;
			try {
				// The class needs a public no-argument constructor and must implement
				// ICounterTask; otherwise the error is logged.
				tasks.add((ICounterTask) Class.forName(name, true, loader).newInstance());
			} catch (Throwable t) {
				Logger.println("CustomTask", name + ": " + t);
			}
		}
	}
}
