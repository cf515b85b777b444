package valvadex.agent.plugin;

import valvadex.agent.plugin.x.CustomPool;

public class PluginCunstomPool {
	public static CustomPool plugIn;
}
