/*
 * Host counter sample: CPU breakdown, process CPU, disk, memory and swap, plus an extra map that
 * stays null until set.
 */
package valvadex.lang.pack;

import valvadex.lang.value.MapValue;

public class CounterPack1 extends Pack {
	public float cpu;
	public float cpu_sys;
	public float cpu_usr;
	public float cpu_wait;
	public float cpu_steal;
	public float cpu_irq;
	public float cpu_proc;
	public float disk;
	public float mem;
	public float swap;
	public MapValue extra;
}
