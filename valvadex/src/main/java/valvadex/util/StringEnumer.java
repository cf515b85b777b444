/*
 * Iterator-style sequence of strings: check hasMoreElements, then take nextString.
 */
package valvadex.util;

public interface StringEnumer {
	boolean hasMoreElements();

	String nextString();
}
