/*
 * Mutable boolean holder that lets a callee report a flag, as PluginLoader.create sets modified.
 */
package valvadex.lang.ref;

public class BOOLEAN {
	public boolean value;
}
