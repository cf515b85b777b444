/*
 * Static holder for the current HttpServiceStart plugin; null until one is stored.
 */
package valvadex.agent.plugin;

import valvadex.agent.plugin.x.HttpServiceStart;

public class PluginHttpServiceStart {
	public static HttpServiceStart plugIn;
}
