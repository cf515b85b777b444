/*
 * Static holder for the current ActionScript plugin; null until one is stored.
 */
package valvadex.agent.plugin;

import valvadex.agent.plugin.x.ActionScript;

public class PluginActionScript {
	public static ActionScript plugIn;
}
