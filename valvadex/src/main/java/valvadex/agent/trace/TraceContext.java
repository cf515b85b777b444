/*
 * Per-transaction trace state: identity, service, timing, SQL and HTTP-call tallies, and a list of
 * step strings, filled in while a request is traced.
 */
package valvadex.agent.trace;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import valvadex.agent.SecurityMaster;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

public class TraceContext {
	public long txid;
	public Thread thread;
	public Object option;
	public int status;
	public String sql;
	public Object rs_async_sql;
	public long mtid;
	public AtomicBoolean isSuspended = new AtomicBoolean();
	public String serviceName;
	public int serviceHash;
	public String httpMethod;
	public String remoteIp;
	public long startTime;
	public int error;
	public ListValue steps = new ListValue();
	public int sqlCount, sqlTime, httpcCount, httpcTime;
	public Request req;
	public Response res;
	private MapValue extra;

	public boolean isSuspended() {
		return isSuspended.get();
	}

	public void suspendTraceContext() {
		isSuspended.set(true);
	}

	/**
	 * Created on first use; synchronized so racing threads get the same map.
	 */
	public synchronized MapValue extraFields() {
		if (extra == null)
			extra = new MapValue();
		return extra;
	}

	public void handleMethodErrorStack(Throwable thr) {
		// Only the first error is kept; later ones are ignored.
		if (thr == null || error != 0)
			return;
		int h = HashUtil.hash(thr.toString());
		// Zero means "no error", so a hash of 0 is stored as 1 and still marks the trace as
		// failed.
		error = h == 0 ? 1 : h;
		steps.add("ERROR " + thr);
	}

	public static long newId() {
		// The range is 1 to Long.MAX_VALUE - 1, so an id is never zero or negative.
		return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
	}

	public static String transferPOID() {
		return SecurityMaster.getInstance().ONAME;
	}

	public String transferSPEC_URL1() {
		return String.valueOf(serviceHash);
	}

	public static long getNextCallerStepId() {
		return newId();
	}

	public String transferMTID_CALLERTX(long stepId) {
		// Format is mtid,txid,stepId; for example, mtid 7, txid 42 and step 99 give "7,42,99".
		return mtid + "," + txid + "," + stepId;
	}
}
