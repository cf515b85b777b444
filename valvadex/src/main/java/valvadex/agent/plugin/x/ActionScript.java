/*
 * Plugin base class; a loaded body becomes the code of process(id, value).
 */
package valvadex.agent.plugin.x;

public abstract class ActionScript {
	public abstract void process(String $id, Object $value);
}
