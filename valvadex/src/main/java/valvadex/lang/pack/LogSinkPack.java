/*
 * A log line with its category and a map of extra fields.
 */
package valvadex.lang.pack;

import valvadex.lang.value.MapValue;

public class LogSinkPack extends Pack {
	public String category;
	public String content;
	public MapValue fields = new MapValue();
}
