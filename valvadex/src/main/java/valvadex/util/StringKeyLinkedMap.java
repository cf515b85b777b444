package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An insertion-ordered map; when setMax is reached the oldest entry is dropped.
 */
public class StringKeyLinkedMap<V> {
	private int max;
	private final LinkedHashMap<String, V> map;

	public StringKeyLinkedMap() {
		this(16, 0.75f);
	}

	public StringKeyLinkedMap(int initCapacity, float loadFactor) {
		map = new LinkedHashMap<String, V>(initCapacity, loadFactor) {
			protected boolean removeEldestEntry(Map.Entry<String, V> e) {
				// max 0 means no limit; the eldest goes after the put that passes max.
				return max > 0 && size() > max;
			}
		};
	}

	protected V create(String key) {
		// With this default, intern stores null, so containsKey is true, and the next intern calls
		// create again.
		return null;
	}

	public synchronized V intern(String key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			map.put(key, v);
		}
		return v;
	}

	public synchronized V get(String key) {
		return map.get(key);
	}

	public synchronized boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public synchronized StringEnumer keys() {
		final Iterator<String> it = map.keySet().iterator();
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public String nextString() {
				return it.next();
			}
		};
	}

	public synchronized String[] keyArray() {
		// A copy taken under the lock.
		return map.keySet().toArray(new String[map.size()]);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	public StringKeyLinkedMap<V> setMax(int max) {
		// Entries already present are not trimmed until the next insert.
		this.max = max;
		return this;
	}
}
