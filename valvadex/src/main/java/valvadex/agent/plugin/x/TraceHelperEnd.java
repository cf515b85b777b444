/*
 * Plugin base class; a loaded body becomes process(ctx, point) for helper ends.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.trace.TraceContext;

public abstract class TraceHelperEnd {
	public abstract void process(TraceContext $ctx, Object $point);
}
