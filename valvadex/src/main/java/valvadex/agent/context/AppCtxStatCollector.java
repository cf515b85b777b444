/*
 * Aggregates per-context transaction statistics and sends them as one "app_context_stat"
 * TagCountPack per tick. activeTx and endTx feed two tables: actTable holds active-transaction
 * buckets and appCtxTable holds finished transactions. Both methods hold the instance monitor,
 * which process also holds while it reads and resets the tables. A daemon thread waits on lock
 * until trigger stores the tick time and wakes it. The static parser chosen by update maps URLs to
 * paths in getContextPath and also names the pack's parser tag.
 */
package valvadex.agent.context;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.lang.TagCountRecType;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

public class AppCtxStatCollector extends Thread {
	private static AppCtxStatCollector instance;

	/**
	 * Creates and starts the single collector thread on the first call; the static synchronization
	 * keeps two first callers from starting two threads.
	 */
	public synchronized static AppCtxStatCollector getInstance() {
		if (instance == null) {
			instance = new AppCtxStatCollector();
			instance.setDaemon(true);
			instance.setName("AppCtxCnt");
			instance.start();
		}
		return instance;
	}

	private Object lock = new Object();

	public void run() {
		// Selects the parser before the first wait, so the first pack's parser tag already follows
		// configuration.
		update();
		while (true) {
			try {
				synchronized (lock) {
					try {
						lock.wait();
					} catch (Exception ignore) {

					}
				}
				process();
			} catch (Throwable t) {
				Logger.println("AppCtxStat", t.toString());
			}
		}
	}

	long workTime;

	/**
	 * workTime is set before the wake-up so process stamps the pack with this tick's time.
	 */
	public void trigger(long time) {
		this.workTime = time;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	static Configure conf = Configure.getInstance();

	/**
	 * appCtxTable entries use the transaction fields; actTable entries use only the three active
	 * buckets.
	 */
	static class Perf {
		int cnt;
		int err;
		long timeSum;
		int tolerated;
		int satisfied;

		int act0;
		int act3;
		int act8;

		int actx() {
			return act0 + act3 + act8;
		}
	}

	StringKeyLinkedMap<Perf> appCtxTable = resetTable();
	StringKeyLinkedMap<Perf> actTable = resetTable();

	long lasttime = DateUtil.nanoToMillis();

	protected synchronized void process() {
		long now = DateUtil.nanoToMillis();
		// Seconds since the previous pack, e.g. 5000 ms elapsed gives 5.0; it is also the TPS
		// divisor below.
		double interval = (now - lasttime) / 1000.0d;
		// Runs within one second of the last pack are skipped: the transaction counts roll into the
		// next pack, the active counts are taken again.
		if (interval <= 1.0d) {
			actTable.clear();
			return;
		}
		lasttime = now;
		List<String> pathList = new ArrayList<String>();
		// Configured paths fix the rows, and each one is reported, with zeros where no data
		// arrived. Otherwise the rows are this interval's appCtxTable keys followed by the keys
		// that appear only in actTable.
		if (conf.app_context_path_set.size() > 0) {
			StringEnumer en = conf.app_context_path_set.elements();
			while (en.hasMoreElements())
				pathList.add(en.nextString());
		} else {
			// Nothing is sent in this case, although lasttime has already advanced.
			if (appCtxTable.size() + actTable.size() == 0)
				return;
			StringEnumer en = appCtxTable.keys();
			while (en.hasMoreElements())
				pathList.add(en.nextString());
			en = actTable.keys();
			while (en.hasMoreElements()) {
				String k = en.nextString();
				if (appCtxTable.containsKey(k))
					continue;
				pathList.add(k);
			}
		}
		TagCountPack p = new TagCountPack();
		p.category = "app_context_stat";
		p.time = workTime;
		p.putTag("parser", appCtxParser.name());
		p.tags.put("!rectype", TagCountRecType.FOLD_WITH_ID);
		ListValue idLv = p.fields.newList("@id");
		ListValue pathLv = p.fields.newList("path");

		ListValue actxLv = p.fields.newList("active_tx_count");
		ListValue act0Lv = p.fields.newList("active_tx_0");
		ListValue act3Lv = p.fields.newList("active_tx_3");
		ListValue act8Lv = p.fields.newList("active_tx_8");

		ListValue tpsLv = p.fields.newList("tps");
		ListValue cntLv = p.fields.newList("tx_count");
		ListValue errLv = p.fields.newList("tx_error");
		ListValue timLv = p.fields.newList("tx_time_sum");
		ListValue cntToleLv = p.fields.newList("tx_tolerated");
		ListValue cntSatisLv = p.fields.newList("tx_satisfied");

		// Index i of every list refers to the same path; TPS is the finished count over the
		// interval, e.g. 50 transactions in 5.0 s gives 10.0.
		for (String path : pathList) {
			idLv.add(HashUtil.hash(path));
			pathLv.add(path);
			Perf pf = actTable.get(path);
			if (pf == null)
				pf = new Perf();
			actxLv.add(pf.actx());
			act0Lv.add(pf.act0);
			act3Lv.add(pf.act3);
			act8Lv.add(pf.act8);

			Perf contextStat = appCtxTable.get(path);
			if (contextStat == null)
				contextStat = new Perf();
			tpsLv.add((float) (contextStat.cnt / interval));
			cntLv.add(contextStat.cnt);
			errLv.add(contextStat.err);
			timLv.add(contextStat.timeSum);
			cntToleLv.add(contextStat.tolerated);
			cntSatisLv.add(contextStat.satisfied);
		}
		// Active counts are cleared after every pack; the transaction table is replaced only when
		// it holds entries.
		actTable.clear();
		if (appCtxTable.size() > 0)
			appCtxTable = resetTable();
		DataPackSender.send(p);
	}

	private StringKeyLinkedMap<Perf> resetTable() {
		return new StringKeyLinkedMap<Perf>(191, 1.0f) {
			protected Perf create(String key) {
				return new Perf();
			}
		};
	}

	/**
	 * divAct 1 counts toward act3, 2 toward act8, and any other value toward act0.
	 */
	public synchronized void activeTx(String contextName, int divAct) {
		if (contextName == null) {
			return;
		}
		Perf p = actTable.intern(contextName);
		switch (divAct) {
		case 1:
			p.act3++;
			break;
		case 2:
			p.act8++;
			break;
		default:
			p.act0++;
		}

	}

	/**
	 * A failed transaction adds to err but not to tolerated or satisfied; apdex values other than
	 * 1 and 2 add only to cnt and timeSum.
	 */
	public synchronized void endTx(String contextName, TxRecord tx) {
		if (contextName == null)
			return;
		Perf p = appCtxTable.intern(contextName);
		p.cnt++;
		p.timeSum += tx.elapsed;

		if (tx.error != 0) {
			p.err++;
		} else {
			switch (tx.apdex) {
			case 1:
				p.tolerated++;
				break;
			case 2:
				p.satisfied++;
				break;
			}
		}
	}

	/**
	 * The initial name is a class name, so the first enabled update builds and logs a parser
	 * unless the configured value is that same class name.
	 */
	private static String appCtxName = PathDefault.class.getName();
	private static IContextPath appCtxParser = new PathDefault();

	public static String getContextPath(int hash, String url) {
		return appCtxParser.path(hash, url);
	}

	/**
	 * Has no effect while app_context_enabled is off. An unchanged name keeps the current parser,
	 * an unknown name falls back to PathDefault, and the parser's own update runs on every enabled
	 * call.
	 */
	public static void update() {
		try {
			if (conf.app_context_enabled) {
				String newParser = conf.app_context_parser;
				if (appCtxName.equals(newParser)) {
					// do nothing
				} else {
					try {
						appCtxName = newParser;

						if ("default".equals(newParser)) {
							appCtxParser = new PathDefault();
						} else if ("prefix".equals(newParser)) {
							appCtxParser = new PathPrefix();
						} else if ("match".equals(newParser)) {
							appCtxParser = new PathMatch();
						} else {
							appCtxParser = new PathDefault();
						}
						Logger.green(
								"AppCtxStatCollector: context-parser=" + appCtxParser.getClass().getName());
					} catch (Exception e) {
						appCtxParser = new PathDefault();
						Logger.red("AppCtxStatCollector: " + e.toString());
					}
				}
				appCtxParser.update();

			}
		} catch (Throwable t) {
			Logger.red("AppCtxStatCollector: " + t.toString());
		}
	}

}
