/*
 * Plugin base class; a loaded body gets the trace, the request and the response when a service
 * starts.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.trace.TraceContext;

public abstract class HttpServiceStart {
	public abstract void process(TraceContext $ctx, Request $req, Response $res);
}
