package valvadex.agent.context.vertx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valvadex.TestCollector;

class VertxCollectorsTest {
	/**
	 * Names the missing part in the failure message.
	 */
	static void has(String line, String... parts) {
		for (String s : parts)
			assertTrue(line.contains(s), s + " in " + line);
	}

	@Test
	void sendCountsSumsAndMaxima() throws Exception {
		TestCollector.apply();
		VertxStatRedisClientCollector redis = new VertxStatRedisClientCollector();
		// SET at 5 and 9 ms gives count 2, sum 14 and max 9. GET was only started, so it is listed
		// with zeros.
		redis.endTrace("SET", 5, null);
		redis.endTrace("SET", 9, new RuntimeException());
		redis.startTrace("GET", 0);
		redis.lastTime -= 2000;
		redis.process();
		has(TestCollector.next("vertx_redis_client"), "command=[SET, GET]", "redis_count=[2, 0]", "elapsed_time_sum=[14, 0]",
				"elapsed_time_max=[9, 0]");

		VertxSendRequestStatCollector send = new VertxSendRequestStatCollector();
		send.endTrace("pg", 4, new RuntimeException());
		send.lastTime -= 2000;
		send.process();
		has(TestCollector.next("vertx_send_request"), "address=[pg]", "trace_count=[1]", "trace_error=[1]", "elapsed_time_max=[4]");

		VertxReceiveRequestStatCollector receive = new VertxReceiveRequestStatCollector();
		receive.endTrace("bus", 3, null);
		// A null address is not counted, so only bus appears, with one trace.
		receive.endTrace(null, 3, null);
		receive.lastTime -= 2000;
		receive.process();
		has(TestCollector.next("vertx_receive_request"), "address=[bus]", "trace_count=[1]", "trace_error=[0]");
	}

	@Test
	void pathTrimmedByDepth() throws Exception {
		PathDefault p = new PathDefault();
		TestCollector.apply("vertx_context_path_set", "/a,/a/b");
		// With no depth set, only the first level /a is kept. Depth 2 keeps /a/b, and a path
		// matching no entry gives null.
		assertEquals("/a", p.path(0, "/a/b/c"));
		TestCollector.apply("vertx_context_path_set", "/a,/a/b", "vertx_context_path_depth", "2");
		assertEquals("/a/b", p.path(0, "/a/b/c"));
		assertEquals("/a/b", p.path(0, "/a/b"));
		assertEquals(null, p.path(0, "/c/d/e"));
	}
}
