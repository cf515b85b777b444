/*
 * Turns cumulative per-interface network counters into per-call deltas. The last counters for each
 * interface are kept in a static table shared by both process methods. Each delta is returned as a
 * new pack or written into a caller's map.
 */
package valvadex.xtra.oshi;

import oshi.hardware.NetworkIF;

import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;

public class NetstatMgr {

	// last seen counters per network interface name, used to compute deltas
	static StringKeyLinkedMap<INF> table = new StringKeyLinkedMap<INF>() {
		// Builds the empty record the table uses for an interface name it has not yet seen.
		protected INF create(String key) {
			return new INF();
		}
	}.setMax(1000);

	/**
	 * Returns null when deltaAndUpdate gives no delta, so callers must check before using the
	 * pack.
	 */
	public static TagCountPack process(NetworkIF inf) {
		INF old = table.intern(inf.getName());
		INF delta = old.deltaAndUpdate(inf);
		return delta == null ? null : delta.toTagCountPack(inf);
	}

	public static void process(MapValue value, NetworkIF inf) {
		INF old = table.intern(inf.getName());
		INF delta = old.deltaAndUpdate(inf);
		if (delta != null) {
			delta.append(value, inf);
		}
	}

}
