/*
 * A periodic collector that adds its values to the one pack of a CounterLoop cycle.
 */
package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

public interface ICounterTask {
	void process(CounterPack1 p);
}
