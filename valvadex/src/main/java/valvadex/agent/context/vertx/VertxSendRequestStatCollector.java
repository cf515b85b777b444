/*
 * Counts sent Vert.x requests per address and sends them as one "vertx_send_request" TagCountPack
 * per tick. startTrace registers an address, and endTrace adds to its count, elapsed sum, running
 * maximum and error count. A daemon thread waits on lock until trigger stores the tick time and
 * wakes it to run process. process reads the table and swaps it for a new one under the instance
 * monitor that the trace methods share.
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

public class VertxSendRequestStatCollector extends Thread {
	private static VertxSendRequestStatCollector instance;

	/**
	 * Builds and starts the one daemon thread on first use; the static synchronization prevents a
	 * second thread when first callers race.
	 */
	public synchronized static VertxSendRequestStatCollector getInstance() {
		if (instance == null) {
			instance = new VertxSendRequestStatCollector();
			instance.setDaemon(true);
			instance.setName("VertxSendRequest");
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
				Logger.println("VertxSendRequest", t.toString());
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

	static class VertxStat {
		int cnt;
		int err;
		long elapsedTimeSum;
		long elapsedTimeMax;
	}

	StringKeyLinkedMap<VertxStat> vertxSendRequestTable = resetTable();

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
		p.category = "vertx_send_request";
		p.tags.put("!rectype", TagCountRecType.FOLD_WITH_ID);
		p.time = workTime;

		ListValue idLv = p.fields.newList("@id");
		ListValue addrLv = p.fields.newList("address");
		ListValue tpsLv = p.fields.newList("tps");
		ListValue cntLv = p.fields.newList("trace_count");
		ListValue errLv = p.fields.newList("trace_error");
		ListValue timeSumLv = p.fields.newList("elapsed_time_sum");
		ListValue timeMaxLv = p.fields.newList("elapsed_time_max");

		// Keys are read as an array before the loop. Even with no keys, a pack with empty lists is
		// still sent.
		String[] keys = vertxSendRequestTable.keyArray();

		for (int i = 0; i < keys.length; i++) {
			String name = keys[i];
			VertxStat vertxStat = vertxSendRequestTable.get(name);
			if (vertxStat == null)
				vertxStat = new VertxStat();

			idLv.add(HashUtil.hash(name));
			addrLv.add(name);
			// Rate over the elapsed seconds, e.g. 12 traces in 4.0 s report 3.0.
			tpsLv.add((float) (vertxStat.cnt / interval));
			cntLv.add(vertxStat.cnt);
			errLv.add(vertxStat.err);
			timeSumLv.add(vertxStat.elapsedTimeSum);
			timeMaxLv.add(vertxStat.elapsedTimeMax);
		}
		// A fresh table zeroes counts, sums and maxima for the next interval; an empty table is
		// left in place.
		if (vertxSendRequestTable.size() > 0) {
			vertxSendRequestTable = resetTable();
		}
		if(conf.debug_vertx_context_enabled) {
			Logger.println("VertxSendRequest=" + p);
		}
		DataPackSender.send(p);
	}

	private StringKeyLinkedMap<VertxStat> resetTable() {
		return new StringKeyLinkedMap<VertxStat>(191, 1.0f) {
			protected VertxStat create(String key) {
				return new VertxStat();
			}
		};
	}

	public synchronized void endTrace(String contextName, int elapsed, Throwable failure) {
		if (contextName == null) {
			return;
		}

		VertxStat p = vertxSendRequestTable.intern(contextName);
		processVertxStat(p, elapsed,failure);
	}

	private void processVertxStat(VertxStat p, int elapsed, Throwable failure) {
		p.cnt++;
		p.elapsedTimeSum +=  elapsed;
		// The maximum resets to 0 with each new table, e.g. elapsed 8, then 20, then 5 leaves 20.
		if (p.elapsedTimeMax < elapsed) {
			p.elapsedTimeMax = elapsed;
		}

		if (failure != null) {
			p.err++;
		}

	}

	/**
	 * The interned address is reported in the next pack even if its trace never ends, in which
	 * case its counts are zero.
	 */
	public synchronized void startTrace(String contextName, long startTime) {
		vertxSendRequestTable.intern(contextName);
	}

}
