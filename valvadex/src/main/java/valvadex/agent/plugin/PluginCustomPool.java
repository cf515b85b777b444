/*
 * Static holder for the current CustomPool plugin; null until one is stored.
 */
package valvadex.agent.plugin;

import valvadex.agent.plugin.x.CustomPool;

public class PluginCustomPool {
	public static CustomPool plugIn;
}
