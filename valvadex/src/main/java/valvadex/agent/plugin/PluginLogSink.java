package valvadex.agent.plugin;

import valvadex.agent.plugin.x.LogSink;

/**
 * Static holder for the current LogSink plugin; null until one is stored.
 */
public class PluginLogSink {
	public static LogSink plugIn;
}
