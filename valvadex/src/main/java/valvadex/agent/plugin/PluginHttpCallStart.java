/*
 * Static holder for the current HttpCallStart plugin; null until one is stored.
 */
package valvadex.agent.plugin;

import valvadex.agent.plugin.x.HttpCallStart;

public class PluginHttpCallStart {
	public static HttpCallStart plugIn;
}
