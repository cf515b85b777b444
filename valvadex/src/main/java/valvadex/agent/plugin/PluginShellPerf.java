package valvadex.agent.plugin;

import valvadex.agent.plugin.x.ShellPerf;

/**
 * Static holder for the current ShellPerf plugin; null until one is stored.
 */
public class PluginShellPerf {
	public static ShellPerf plugIn;
}
