/*
 * Plugin base class; a loaded body becomes process(ctx, rtn) at a service's end.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.trace.TraceContext;

public abstract class AppServiceEnd {
	public abstract void process(TraceContext $ctx, Object $rtn);
}
