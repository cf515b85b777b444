/*
 * Checks on the loopback interface "lo" that NetstatMgr yields no pack and no fields on the first
 * sight of an interface, and that after more than a second the per-interface pack and the combined
 * map carry the same bytes_in rate. Needs a host with an interface named lo.
 */
package valvadex.xtra.oshi;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import oshi.hardware.NetworkIF;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;

class NetstatMgrTest {
	@Test
	void firstSightIsNullThenDeltaSharedWithinCycle() throws Exception {
		NetworkIF lo = null;
		for (NetworkIF inf : VmCpu.hw.getNetworkIFs(true))
			if (inf.getName().equals("lo"))
				lo = inf;
		assertNotNull(lo);
		assertNull(NetstatMgr.process(lo));
		MapValue first = new MapValue();
		NetstatMgr.process(first, lo);
		assertTrue(first.isEmpty());

		// Waits past INF.MIN_INTERVAL of 1000 ms so the next sample yields a delta.
		Thread.sleep(1100);
		TagCountPack p = NetstatMgr.process(lo);
		assertEquals("lo", p.tags.get("interface"));
		MapValue value = new MapValue();
		NetstatMgr.process(value, lo);
		assertEquals(p.fields.get("bytes_in"), value.get("lo.bytes_in"));
		assertTrue((Float) value.get("lo.bytes_in") >= 0);
	}
}
