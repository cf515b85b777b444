/*
 * Holds an outgoing HTTP call's trace context, its call spec and its start time.
 */
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
	public TraceContext context;
	public HttpCallSpec spec;
	public long start;
}
