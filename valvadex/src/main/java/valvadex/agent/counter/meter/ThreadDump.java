/*
 * Builds a text dump of every live thread's name, state and stack and sends it as one tagged pack,
 * throttled through Logger.checkOk.
 */
package valvadex.agent.counter.meter;

import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.sys.PerfXSystem;

public class ThreadDump {
	/**
	 * Sends one "thread_dump" pack with the stacks of all threads, at most once per 10 s.
	 */
	public static void trigger() {
		if (!Logger.checkOk("ThreadDump", 10))
			return;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			// Each thread is written as its quoted name and state, then one "at" line per frame
			// and a blank line.
			sb.append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append('\n');
			for (StackTraceElement s : e.getValue())
				sb.append("\tat ").append(s).append('\n');
			sb.append('\n');
		}
		TagCountPack p = new TagCountPack();
		p.category = "thread_dump";
		p.time = System.currentTimeMillis();
		PerfXSystem.setTagAgentInfo(p);
		p.fields.put("dump", sb.toString());
		DataPackSender.send(p);
	}
}
