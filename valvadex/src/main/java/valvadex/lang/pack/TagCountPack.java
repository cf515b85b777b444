/*
 * Measurement pack: a category, tags naming the source, and fields holding the values.
 */
package valvadex.lang.pack;

import valvadex.lang.value.MapValue;

public class TagCountPack extends Pack {
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public void putTag(String key, Object value) {
		tags.put(key, value);
	}
}
