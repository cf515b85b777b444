/*
 * Plugin base class; a loaded body gets the trace and the call spec.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.trace.TraceContext;

public abstract class HttpCallStart {
	public abstract void process(TraceContext $ctx, HttpCallSpec $req);
}
