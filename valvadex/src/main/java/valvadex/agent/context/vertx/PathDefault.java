/*
 * Trims a URL to one leading segment, or two when vertx_context_path_depth is 2. It returns the
 * result only if vertx_context_path_set lists it, so an empty set yields null for every URL.
 */
package valvadex.agent.context.vertx;

import valvadex.agent.Configure;
import valvadex.agent.context.IContextPath;

public class PathDefault implements IContextPath {
	static Configure conf = Configure.getInstance();

	public String path(int hash, String url) {
		if (url == null) {
			return null;
		}
		// A URL with no slash to cut at is kept whole, e.g. depth 2 leaves "/a/b" unchanged.
		switch (conf.vertx_context_path_depth) {
		case 2:
			int a = url.indexOf('/', 1);
			if (a > 0) {
				int b = url.indexOf('/', a + 1);
				if (b > 0) {
					url = url.substring(0, b);
				}
			}
			break;
		default:
			int x = url.indexOf('/', 1);
			if (x > 0) {
				url = url.substring(0, x);
			}
		}
		if (conf.vertx_context_path_set.contains(url)) {
			return url;
		}
		return null;
	}

	public void update() {

	}

	public String name() {
		return "default";
	}

}
