/*
 * Plugin base class; a loaded body receives each LogSinkPack through process.
 */
package valvadex.agent.plugin.x;

import valvadex.lang.pack.LogSinkPack;

public abstract class LogSink {
	public abstract void process(LogSinkPack $log);
}
