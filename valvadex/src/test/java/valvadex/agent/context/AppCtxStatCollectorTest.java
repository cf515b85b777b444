package valvadex.agent.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valvadex.TestCollector;
import valvadex.lang.service.TxRecord;

class AppCtxStatCollectorTest {
	/**
	 * The collector is reloaded after the settings are applied, so the parser and path set come
	 * from kv.
	 */
	static String path(String url, String... kv) throws Exception {
		TestCollector.apply(kv);
		AppCtxStatCollector.update();
		return AppCtxStatCollector.getContextPath(0, url);
	}

	@Test
	void countsPerPathIntoOnePack() throws Exception {
		assertEquals("/shop", path("/shop/cart/1", "app_context_enabled", "true", "app_context_parser", "default"));
		AppCtxStatCollector c = new AppCtxStatCollector();
		TxRecord ok = new TxRecord();
		ok.elapsed = 100;
		ok.apdex = 2;
		TxRecord err = new TxRecord();
		err.elapsed = 50;
		err.error = 7;
		c.endTx("/shop", ok);
		c.endTx("/shop", err);
		c.activeTx("/shop", 2);
		c.activeTx("/api", 0);
		// Moving lasttime 2000 ms back makes the interval look elapsed, so process emits the pack
		// now.
		c.lasttime -= 2000;
		c.process();
		String line = TestCollector.next("app_context_stat");
		// Each list has one entry per path, in order. /shop ended two transactions (100 + 50 = 150
		// ms, one error, one satisfied) and /api only reported active counts.
		for (String s : new String[] { "path=[/shop, /api]", "active_tx_count=[1, 1]", "active_tx_0=[0, 1]", "active_tx_8=[1, 0]",
				"tx_count=[2, 0]", "tx_error=[1, 0]", "tx_time_sum=[150, 0]", "tx_satisfied=[1, 0]", "tx_tolerated=[0, 0]" })
			assertTrue(line.contains(s), s + " in " + line);
	}

	@Test
	void parserChosenBySetting() throws Exception {
		assertEquals("/a/b", path("/a/b/c", "app_context_enabled", "true", "app_context_parser", "prefix", "app_context_path_set", "/a,/a/b"));
		String[] match = { "app_context_enabled", "true", "app_context_parser", "match", "app_context_path_set", "/x/*/y,/x/*" };
		assertEquals("/x/*/y", path("/x/1/y", match));
		assertEquals("/x/*", path("/x/1/z", match));
		assertEquals(null, path("/q/1", match));
		// An unknown parser name still trims by depth, here to two segments.
		assertEquals("/q/r", path("/q/r/s", "app_context_enabled", "true", "app_context_parser", "nonsense", "app_context_path_depth", "2"));
		assertEquals(null, path("/q", "app_context_enabled", "true", "app_context_parser", "default"));
	}
}
