package valvadex.agent.context;

import valvadex.agent.Configure;
import valvadex.util.StringEnumer;

/**
 * Returns the longest entry of app_context_path_set that the url starts with, or null.
 */
public class PathPrefix implements IContextPath {
	static Configure conf = Configure.getInstance();

	public String path(int hash, String url) {
		if (url == null)
			return null;
		String found = null;
		StringEnumer en = conf.app_context_path_set.elements();
		while (en.hasMoreElements()) {
			String p = en.nextString();
			// The longest prefix wins, e.g. /api and /api/v1 both prefix /api/v1/x, giving
			// /api/v1.
			if (url.startsWith(p) && (found == null || p.length() > found.length()))
				found = p;
		}
		return found;
	}

	/**
	 * path() reads the path set on every call, so there is nothing to reload.
	 */
	public void update() {
	}

	public String name() {
		return "prefix";
	}
}
