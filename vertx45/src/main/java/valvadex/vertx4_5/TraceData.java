package valvadex.vertx4_5;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.trace.TraceContext;

/**
 * State passed from a request callback to its response callback. status decides how the response
 * is recorded, and no status means nothing is recorded.
 */
class TraceData {
	enum Status {
		SQL, MESSAGE, CALL, TRACE_WEB
	}

	static class Step {
		Map<String, String> tags = new HashMap<>();
		Object data;
		long stime;
	}

	static class VertxStat {
		String name;
		boolean traceVertxStat;
	}

	TraceContext ctx;
	long stime;
	Status status;
	Step step = new Step();
	VertxStat vertxStat = new VertxStat();
}
