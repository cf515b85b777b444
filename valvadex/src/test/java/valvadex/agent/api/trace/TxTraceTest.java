package valvadex.agent.api.trace;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import valvadex.TestCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class TxTraceTest {
	static Request req(String uri, String caller) {
		return new Request() {
			public String getRequestURI() {
				return uri;
			}

			public String getMethod() {
				return "GET";
			}

			public String getRemoteAddr() {
				return "127.0.0.1";
			}

			public String getHeader(String name) {
				return "x-valvadex-caller".equals(name) ? caller : null;
			}
		};
	}

	@Test
	void httpTxReachesCollector() throws Exception {
		// /health is ignored, so starting a transaction for it gives null.
		TestCollector.apply("trace_ignore_url_set", "/health");
		assertNull(TxTrace.startHttpTx(req("/health", null), null));
		// The caller header "77,5,9" follows the mtid,txid,step form, so mtid becomes 77.
		TraceContext ctx = TxTrace.startHttpTx(req("/order", "77,5,9"), () -> 200);
		assertEquals(77, ctx.mtid);
		assertSame(ctx, TraceContextManager.getContext(ctx.txid));
		TxSql.sql(ctx, "db", "select 1", null, 3, null);
		TxTrace.endHttpTx(ctx, null);
		// Ending removes the context from the running map.
		assertNull(TraceContextManager.getContext(ctx.txid));

		// Matched by txid, because other tests share the collector.
		String line = TestCollector.next("txid=" + ctx.txid);
		assertTrue(line.startsWith("TxRecord"), line);
		for (String f : new String[] { "status=200", "apdex=2", "error=0", "mtid=77", "sqlCount=1" })
			assertTrue(line.contains(" " + f + " "), line);
	}
}
