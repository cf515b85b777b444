/*
 * Records one SQL execution as an SQL step on a transaction and adds to its SQL count and time.
 */
package valvadex.agent.api.trace;

import valvadex.agent.pii.PiiMask;
import valvadex.agent.trace.TraceContext;
import valvadex.util.HashUtil;

public class TxSql {
	public static void sql(TraceContext ctx, String dbhost, String sql, String param, int elapsed, Throwable thr) {
		if (ctx == null)
			return;
		// Parameters pass through PiiMask keyed by the statement's hash before being written; a
		// null result leaves out the bracketed part.
		param = PiiMask.parseSqlP1(HashUtil.hash(sql), param);
		TxMessage.trace(ctx, "SQL", dbhost + " " + sql + (param == null ? "" : " [" + param + "]") + " " + elapsed + " ms");
		ctx.sqlCount++;
		ctx.sqlTime += elapsed;
		ctx.handleMethodErrorStack(thr);
	}
}
