/*
 * Starts and ends traced HTTP transactions. startHttpTx skips URIs whose hash is in
 * trace_ignore_url_set, else builds a TraceContext, takes a multi-trace id from the caller header
 * or a new one when mtrace is enabled, registers the context with TraceContextManager and runs the
 * start plugin. endHttpTx runs the end plugin and takes the response status when none is set;
 * endTx turns the context into a TxRecord that is sent and, when app_context_enabled, added to
 * per-context-path statistics.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.context.AppCtxStatCollector;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginHttpServiceEnd;
import valvadex.agent.plugin.PluginHttpServiceStart;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.service.TxRecord;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

public class TxTrace {
	public static TraceContext startHttpTx(Request req, Response res) {
		String uri = req.getRequestURI();
		int hash = HashUtil.hash(uri);
		// Ignored URIs get no context, and null is returned.
		if (Configure.getInstance().trace_ignore_url_set.contains(hash))
			return null;
		TraceContext ctx = new TraceContext();
		ctx.txid = TraceContext.newId();
		ctx.serviceName = uri;
		ctx.serviceHash = hash;
		ctx.httpMethod = req.getMethod();
		ctx.remoteIp = req.getRemoteAddr();
		ctx.startTime = DateUtil.nanoToMillis();
		ctx.thread = Thread.currentThread();
		ctx.req = req;
		ctx.res = res;
		String caller = req.getHeader(ConfMTrace._trace_mtrace_caller_key);
		if (caller != null)
			ctx.mtid = CastUtil.clong(caller.split(",")[0]);
		// mtid stays 0 when there is no caller header and mtrace is off.
		if (ctx.mtid == 0 && ConfMTrace.mtrace_enabled)
			ctx.mtid = TraceContext.newId();
		TraceContextManager.start(ctx);
		try {
			if (PluginHttpServiceStart.plugIn != null)
				PluginHttpServiceStart.plugIn.process(ctx, req, res);
		} catch (Throwable t) {
			Logger.println("HttpServiceStart", 10, t.toString());
		}
		return ctx;
	}

	public static void endHttpTx(TraceContext ctx, Throwable thr) {
		try {
			if (PluginHttpServiceEnd.plugIn != null)
				PluginHttpServiceEnd.plugIn.process(ctx, ctx.req, ctx.res);
		} catch (Throwable t) {
			Logger.println("HttpServiceEnd", 10, t.toString());
		}
		// A status already set on the context takes precedence over the response's.
		if (ctx.status == 0 && ctx.res != null)
			ctx.status = ctx.res.getStatus();
		endTx(ctx, thr);
	}

	public static void endTx(TraceContext ctx, Throwable thr) {
		// Nothing is recorded unless TraceContextManager.end returns true.
		if (!TraceContextManager.end(ctx))
			return;
		ctx.handleMethodErrorStack(thr);
		TxRecord r = new TxRecord();
		r.time = System.currentTimeMillis();
		r.txid = ctx.txid;
		r.service = ctx.serviceName;
		r.method = ctx.httpMethod;
		r.remote = ctx.remoteIp;
		r.elapsed = (int) (DateUtil.nanoToMillis() - ctx.startTime);
		r.error = ctx.error;
		r.status = ctx.status;
		// 2 within apdex_time, 1 up to four times it, 0 beyond; with 1200, 900 ms gives 2, 3000
		// gives 1 and 5000 gives 0.
		r.apdex = r.elapsed <= ConfTrace.apdex_time ? 2 : r.elapsed <= 4 * ConfTrace.apdex_time ? 1 : 0;
		r.mtid = ctx.mtid;
		r.sqlCount = ctx.sqlCount;
		r.sqlTime = ctx.sqlTime;
		r.httpcCount = ctx.httpcCount;
		r.httpcTime = ctx.httpcTime;
		// The record takes the context's own step list, not a copy.
		r.steps = ctx.steps;
		DataPackSender.send(r);
		if (Configure.getInstance().app_context_enabled)
			AppCtxStatCollector.getInstance().endTx(AppCtxStatCollector.getContextPath(ctx.serviceHash, ctx.serviceName), r);
	}
}
