/*
 * Static holder for the current HttpCallEnd plugin; null until one is stored.
 */
package valvadex.agent.plugin;

import valvadex.agent.plugin.x.HttpCallEnd;

public class PluginHttpCallEnd {
	public static HttpCallEnd plugIn;
}
