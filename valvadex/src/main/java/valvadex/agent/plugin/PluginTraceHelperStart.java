package valvadex.agent.plugin;

import valvadex.agent.plugin.x.TraceHelperStart;

/**
 * Static holder for the current TraceHelperStart plugin; null until one is stored.
 */
public class PluginTraceHelperStart {
	public static TraceHelperStart plugIn;
}
