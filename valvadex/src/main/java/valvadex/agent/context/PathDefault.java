/*
 * Trims a request URL to its first one or two path segments, chosen by app_context_path_depth. It
 * returns the result only when the configured path set is empty or contains it, and null
 * otherwise.
 */
package valvadex.agent.context;

import valvadex.agent.Configure;

public class PathDefault implements IContextPath {
	static Configure conf = Configure.getInstance();

	public String path(int hash, String url) {
		if (url == null) {
			return null;
		}
		// With depth 2, "/a/b/c" gives "/a/b", but "/a/b" has no third slash and gives "/a"; at
		// either depth, "/a" alone gives null.
		switch (conf.app_context_path_depth) {
		case 2:
			int a = url.indexOf('/', 1);
			if (a > 0) {
				int b = url.indexOf('/', a + 1);
				if (b > 0) {
					url = url.substring(0, b);
				} else {
					url = url.substring(0, a);
				}
				if (conf.app_context_path_set.size() == 0)
					return url;
				else if (conf.app_context_path_set.contains(url))
					return url;
			}
			break;
		default:
			int x = url.indexOf('/', 1);
			if (x > 0) {
				url = url.substring(0, x);
				if (conf.app_context_path_set.size() == 0)
					return url;
				else if (conf.app_context_path_set.contains(url))
					return url;
			}

		}
		return null;
	}

	public void update() {

	}

	public String name() {
		return "default";
	}

	public static void main(String[] args) {
		System.out.println("".indexOf('/', 1));
	}
}
