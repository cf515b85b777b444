/*
 * Times outgoing HTTP calls for the transaction on the current thread. startHttpCall stores that
 * context, the spec and a start time in an HttpcContext and runs the start plugin; endHttpc runs
 * the end plugin, then trace records one HTTPC step and adds to the context's call count and time.
 * Plugin failures are logged at most once per 10 s and never stop the call.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.DateUtil;

public class TxHttpC {
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		HttpcContext hc = new HttpcContext();
		// Null when no transaction runs on this thread; trace then records nothing, but the
		// plugins still get the null context.
		hc.context = TraceContextManager.getLocalContext();
		hc.spec = spec;
		hc.start = DateUtil.nanoToMillis();
		try {
			if (PluginHttpCallStart.plugIn != null)
				PluginHttpCallStart.plugIn.process(hc.context, spec);
		} catch (Throwable t) {
			Logger.println("HttpCallStart", 10, t.toString());
		}
		return hc;
	}

	public static void endHttpc(HttpcContext hc, int status, String msg, Throwable thr) {
		try {
			if (PluginHttpCallEnd.plugIn != null)
				PluginHttpCallEnd.plugIn.process(hc.context, status);
		} catch (Throwable t) {
			Logger.println("HttpCallEnd", 10, t.toString());
		}
		// Elapsed is end minus start in ms; e.g. start 1000, end 1250 gives 250.
		trace(hc.context, hc.spec.host, hc.spec.port, hc.spec.url, (int) (DateUtil.nanoToMillis() - hc.start), status, msg, thr);
	}

	public static void trace(TraceContext ctx, String host, int port, String path, int elapsed, int status, String msg, Throwable thr) {
		if (ctx == null)
			return;
		// Example text: "api:8080/v1 500 timeout 250 ms".
		TxMessage.trace(ctx, "HTTPC", host + ":" + port + path + " " + status + (msg == null ? "" : " " + msg) + " " + elapsed + " ms");
		ctx.httpcCount++;
		ctx.httpcTime += elapsed;
		ctx.handleMethodErrorStack(thr);
	}
}
