/*
 * Plugin base class; a loaded body fills the result map for a pool.
 */
package valvadex.agent.plugin.x;

import valvadex.lang.value.MapValue;

public abstract class CustomPool {
	public abstract void process(String $id, Object $pool, MapValue $result);
}
