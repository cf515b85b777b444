package valvadex.agent.plugin;

import valvadex.agent.plugin.x.TraceHelperEnd;

/**
 * Static holder for the current TraceHelperEnd plugin; null until one is stored.
 */
public class PluginTraceHelperEnd {
	public static TraceHelperEnd plugIn;
}
