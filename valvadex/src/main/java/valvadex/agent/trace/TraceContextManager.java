/*
 * Tracks traces in two ways: a concurrent map of running contexts keyed by txid, for lookup from
 * any thread, and a thread-local holding the current thread's context. start sets both and end
 * clears both; attach and detach change only the thread-local.
 */
package valvadex.agent.trace;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
	private static final Map<Long, TraceContext> running = new ConcurrentHashMap<Long, TraceContext>();
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getContext(long txid) {
		return running.get(txid);
	}

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.remove();
	}

	public static void start(TraceContext ctx) {
		running.put(ctx.txid, ctx);
		local.set(ctx);
	}

	/**
	 * False when ctx was not running (already ended).
	 */
	public static boolean end(TraceContext ctx) {
		local.remove();
		// remove returns null on a second call, so only one caller ending a context gets true.
		return running.remove(ctx.txid) != null;
	}

	public static Collection<TraceContext> getContexts() {
		return running.values();
	}
}
