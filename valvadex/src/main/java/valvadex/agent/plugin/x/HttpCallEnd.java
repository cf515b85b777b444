/*
 * Plugin base class; a loaded body gets the trace and response code.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.trace.TraceContext;

public abstract class HttpCallEnd {
	public abstract void process(TraceContext $ctx, int $resp);
}
