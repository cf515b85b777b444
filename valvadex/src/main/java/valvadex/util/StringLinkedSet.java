package valvadex.util;

public class StringLinkedSet {
	private final StringKeyLinkedMap<Boolean> map = new StringKeyLinkedMap<Boolean>() {
		// Values are always TRUE; only the keys matter.
		protected Boolean create(String key) {
			return Boolean.TRUE;
		}
	};

	public void put(String s) {
		map.intern(s);
	}

	public boolean contains(String s) {
		return map.containsKey(s);
	}

	public int size() {
		return map.size();
	}

	public StringEnumer elements() {
		return map.keys();
	}
}
