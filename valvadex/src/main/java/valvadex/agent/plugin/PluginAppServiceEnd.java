/*
 * Static holder for the current AppServiceEnd plugin; null until one is stored.
 */
package valvadex.agent.plugin;

import valvadex.agent.plugin.x.AppServiceEnd;

public class PluginAppServiceEnd {
	public static AppServiceEnd plugIn;
}
