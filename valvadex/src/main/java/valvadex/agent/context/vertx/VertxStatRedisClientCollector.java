/*
 * Counts Vert.x Redis client commands per command name and sends them as one "vertx_redis_client"
 * TagCountPack per tick. startTrace registers a command name, and endTrace adds to its count,
 * elapsed sum, running maximum and error count. A daemon thread waits on lock until trigger
 * records the tick time and wakes it to run process. process reads the table and replaces it while
 * holding the same instance monitor as the trace methods.
 */
package valvadex.agent.context.vertx;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.lang.TagCountRecType;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;

public class VertxStatRedisClientCollector extends Thread {
	private static VertxStatRedisClientCollector instance;

	/**
	 * Starts the single daemon thread the first time it is asked for; the static synchronization
	 * keeps racing first callers to one thread.
	 */
	public synchronized static VertxStatRedisClientCollector getInstance() {
		if (instance == null) {
			instance = new VertxStatRedisClientCollector();
			instance.setDaemon(true);
			instance.setName("VertxRedisClient");
			instance.start();
		}
		return instance;
	}

	private Object lock = new Object();

	public void run() {
		while (true) {
			try {
				synchronized (lock) {
					try {
						lock.wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				process();

			} catch (Throwable t) {
				Logger.println("VertxRedisClient", t.toString());
			}
		}
	}

	long workTime;

	public void trigger(long time) {
		this.workTime = time;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	static Configure conf = Configure.getInstance();

	static class VertxStatRedisClient {
		int cnt;
		int err;
		long elapsedTimeSum;
		long elapsedTimeMax;
	}

	StringKeyLinkedMap<VertxStatRedisClient> vertxRedisClientTable = resetTable();

	long lastTime = DateUtil.nanoToMillis();

	protected synchronized void process() {
		long now = DateUtil.nanoToMillis();
		// Elapsed seconds since the last pack, used as the TPS divisor.
		double interval = (now - lastTime) / 1000.0d;
		// A run within one second of the last pack sends nothing and keeps the counts for the next
		// pack.
		if (interval <= 1.0d) {
			return;
		}
		lastTime = now;
		TagCountPack p = new TagCountPack();
		p.category = "vertx_redis_client";
		p.tags.put("!rectype", TagCountRecType.FOLD_WITH_ID);
		p.time = workTime;

		ListValue idLv = p.fields.newList("@id");
		ListValue commLv = p.fields.newList("command");
		ListValue tpsLv = p.fields.newList("tps");
		ListValue cntLv = p.fields.newList("redis_count");
		ListValue timeSumLv = p.fields.newList("elapsed_time_sum");
		ListValue timeMaxLv = p.fields.newList("elapsed_time_max");

		// The key array is taken before the loop. A tick with no commands still sends a pack whose
		// lists are empty.
		String[] keys = vertxRedisClientTable.keyArray();

		for (int i = 0; i < keys.length; i++) {
			String name = keys[i];
			VertxStatRedisClient vertxStat = vertxRedisClientTable.get(name);
			if (vertxStat == null)
				vertxStat = new VertxStatRedisClient();

			idLv.add(HashUtil.hash(name));
			commLv.add(name);
			// e.g. 100 commands over 2.5 s report a TPS of 40.0.
			tpsLv.add((float) (vertxStat.cnt / interval));
			cntLv.add(vertxStat.cnt);
			timeSumLv.add(vertxStat.elapsedTimeSum);
			timeMaxLv.add(vertxStat.elapsedTimeMax);
		}
		// Swapping in a new table clears counts, sums and maxima for the next interval; an empty
		// table is not replaced.
		if (vertxRedisClientTable.size() > 0) {
			vertxRedisClientTable = resetTable();
		}
		if (conf.debug_vertx_context_enabled) {
			Logger.println("VertxRedisClient=" + p);
		}
		DataPackSender.send(p);
	}

	private StringKeyLinkedMap<VertxStatRedisClient> resetTable() {
		return new StringKeyLinkedMap<VertxStatRedisClient>(191, 1.0f) {
			protected VertxStatRedisClient create(String key) {
				return new VertxStatRedisClient();
			}
		};
	}

	public synchronized void endTrace(String contextName, int elapsed, Throwable failure) {
		if (contextName == null) {
			return;
		}

		VertxStatRedisClient p = vertxRedisClientTable.intern(contextName);
		processVertxStat(p, elapsed, failure);
	}

	private void processVertxStat(VertxStatRedisClient p, int elapsed, Throwable failure) {
		p.cnt++;
		p.elapsedTimeSum += elapsed;
		// The maximum starts at 0 in each new table, e.g. elapsed 3, 15, 9 leaves 15.
		if (p.elapsedTimeMax < elapsed) {
			p.elapsedTimeMax = elapsed;
		}

		if (failure != null) {
			p.err++;
		}
	}

	/**
	 * Interning the command name makes it appear in the next pack, with zero counts if no endTrace
	 * for it arrives first.
	 */
	public synchronized void startTrace(String contextName, long startTime) {
		vertxRedisClientTable.intern(contextName);
	}
}
