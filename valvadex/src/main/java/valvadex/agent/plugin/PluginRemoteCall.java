package valvadex.agent.plugin;

import valvadex.agent.plugin.x.RemoteCall;

/**
 * Static holder for the current RemoteCall plugin; null until one is stored.
 */
public class PluginRemoteCall {
	public static RemoteCall plugIn;
}
