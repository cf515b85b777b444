/*
 * A daemon thread that every 5 s builds one CounterPack1, lets the OSHI system task and each
 * custom task fill it, runs the extra-counter plugin and sends it. When app_context_enabled, it
 * also reports each active transaction's age bucket to AppCtxStatCollector, then triggers the
 * app-context and Vert.x stat collectors with the same timestamp. A failing task is logged and
 * skipped, so the others still run.
 */
package valvadex.agent.counter;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.context.AppCtxStatCollector;
import valvadex.agent.context.vertx.VertxReceiveRequestStatCollector;
import valvadex.agent.context.vertx.VertxSendRequestStatCollector;
import valvadex.agent.context.vertx.VertxStatRedisClientCollector;
import valvadex.agent.counter.task.custom.CustomTaskLoader;
import valvadex.agent.counter.task.res.SystemOshiTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginExtraCounter;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class CounterLoop extends Thread {
	private static CounterLoop instance;

	public static synchronized CounterLoop getInstance() {
		if (instance == null) {
			instance = new CounterLoop();
			instance.setName("CounterLoop");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void run() {
		ICounterTask sys = new SystemOshiTask();
		for (;;) {
			// The sleep comes first, so the first pack goes out about 5 s after start.
			ThreadUtil.sleep(5000);
			long now = System.currentTimeMillis();
			CounterPack1 p = new CounterPack1();
			p.time = now;
			process(sys, p);
			// tasks is a CopyOnWriteArrayList, so CustomTaskLoader may add to it during this loop.
			for (ICounterTask t : CustomTaskLoader.tasks)
				process(t, p);
			try {
				if (PluginExtraCounter.plugIn != null)
					PluginExtraCounter.plugIn.process(p);
				DataPackSender.send(p);
				if (Configure.getInstance().app_context_enabled) {
					AppCtxStatCollector app = AppCtxStatCollector.getInstance();
					for (TraceContext ctx : TraceContextManager.getContexts()) {
						long elapsed = DateUtil.nanoToMillis() - ctx.startTime;
						// Buckets: under 3000 ms gives 0, under 8000 gives 1, else 2; e.g. 5000 ms
						// gives 1.
						app.activeTx(AppCtxStatCollector.getContextPath(ctx.serviceHash, ctx.serviceName), elapsed < 3000 ? 0 : elapsed < 8000 ? 1 : 2);
					}
				}
			} catch (Throwable t) {
				Logger.println("CounterLoop", 10, t.toString());
			}
			// The collectors are triggered every cycle, whether or not sending succeeded.
			AppCtxStatCollector.getInstance().trigger(now);
			VertxSendRequestStatCollector.getInstance().trigger(now);
			VertxReceiveRequestStatCollector.getInstance().trigger(now);
			VertxStatRedisClientCollector.getInstance().trigger(now);
		}
	}

	private static void process(ICounterTask task, CounterPack1 p) {
		try {
			task.process(p);
		} catch (Throwable t) {
			Logger.println("CounterLoop", 10, task.getClass().getName() + ": " + t);
		}
	}
}
