/*
 * Static holder for the current HttpServiceEnd plugin; null until one is stored.
 */
package valvadex.agent.plugin;

import valvadex.agent.plugin.x.HttpServiceEnd;

public class PluginHttpServiceEnd {
	public static HttpServiceEnd plugIn;
}
