/*
 * Plugin base class; a loaded body becomes process(ctx, point) at a service's start.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.trace.TraceContext;

public abstract class AppServiceStart {
	public abstract void process(TraceContext $ctx, Object $point);
}
