/*
 * Static holder for the current ExtraCounter plugin; null until one is stored.
 */
package valvadex.agent.plugin;

import valvadex.agent.plugin.x.ExtraCounter;

public class PluginExtraCounter {
	public static ExtraCounter plugIn;
}
