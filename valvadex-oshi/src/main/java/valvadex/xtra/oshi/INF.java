package valvadex.xtra.oshi;

import oshi.hardware.NetworkIF;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;

/**
 * An interface's counters; as a delta, the change over `time` ms, sent as rates per second.
 */
public class INF {
	static final String[] NAMES = { "bytes_in", "bytes_out", "packets_in", "packets_out", "errors_in", "errors_out", "drops_in" };
	/**
	 * netstat() and network() share NetstatMgr's table within one counter cycle: a call sooner than this
	 * after the last sample returns the last delta rather than a delta over a few milliseconds.
	 */
	static final long MIN_INTERVAL = 1000;

	long[] v;
	long time;
	private INF prev, delta;

	/**
	 * Returns null on the first call, since there is no earlier sample yet. A call sooner than
	 * MIN_INTERVAL after the kept sample returns the previous delta and keeps that sample, so the
	 * next delta still spans from it.
	 */
	INF deltaAndUpdate(NetworkIF inf) {
		inf.updateAttributes();
		INF now = new INF();
		now.v = new long[] { inf.getBytesRecv(), inf.getBytesSent(), inf.getPacketsRecv(), inf.getPacketsSent(),
				inf.getInErrors(), inf.getOutErrors(), inf.getInDrops() };
		now.time = inf.getTimeStamp();
		if (prev != null && now.time - prev.time < MIN_INTERVAL)
			return delta;
		if (prev != null) {
			delta = new INF();
			delta.time = now.time - prev.time;
			delta.v = new long[NAMES.length];
			for (int i = 0; i < NAMES.length; i++)
				delta.v[i] = now.v[i] - prev.v[i];
		}
		prev = now;
		return delta;
	}

	TagCountPack toTagCountPack(NetworkIF inf) {
		TagCountPack p = new TagCountPack();
		p.category = "netstat";
		p.putTag("interface", inf.getName());
		put(p.fields, "");
		return p;
	}

	void append(MapValue value, NetworkIF inf) {
		put(value, inf.getName() + ".");
	}

	private void put(MapValue m, String prefix) {
		// Gives rates per second: 5000 bytes over a 2000 ms delta gives 2500. A delta's time is at
		// least MIN_INTERVAL, so the divisor is never zero.
		for (int i = 0; i < NAMES.length; i++)
			m.put(prefix + NAMES[i], v[i] * 1000f / time);
	}
}
