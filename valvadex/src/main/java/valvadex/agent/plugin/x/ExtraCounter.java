/*
 * Plugin base class; a loaded body receives each CounterPack1 through process.
 */
package valvadex.agent.plugin.x;

import valvadex.lang.pack.CounterPack1;

public abstract class ExtraCounter {
	public abstract void process(CounterPack1 $pack);
}
