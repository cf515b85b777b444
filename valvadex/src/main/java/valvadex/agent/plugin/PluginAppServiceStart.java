/*
 * Static holder for the current AppServiceStart plugin; null until one is stored.
 */
package valvadex.agent.plugin;

import valvadex.agent.plugin.x.AppServiceStart;

public class PluginAppServiceStart {
	public static AppServiceStart plugIn;
}
