/*
 * Plugin base class; a loaded body receives one line of text.
 */
package valvadex.agent.plugin.x;

public abstract class ShellPerf {
	public abstract void process(String $line);
}
