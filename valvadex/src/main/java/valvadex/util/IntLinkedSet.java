package valvadex.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An insertion-ordered set of ints; when setMax is reached the oldest value is dropped.
 */
public class IntLinkedSet {
	private int max;
	private final Set<Integer> set = Collections.synchronizedSet(Collections.newSetFromMap(new LinkedHashMap<Integer, Boolean>() {
		protected boolean removeEldestEntry(Map.Entry<Integer, Boolean> e) {
			// max 0 means no limit; the eldest goes after the insertion that passes max. Re-adding
			// a value does not move it.
			return max > 0 && size() > max;
		}
	}));

	public IntLinkedSet setMax(int max) {
		this.max = max;
		return this;
	}

	public void put(int v) {
		set.add(v);
	}

	public boolean contains(int v) {
		return set.contains(v);
	}

	public void clear() {
		set.clear();
	}
}
