/*
 * Maps URLs to the first app_context_path_set entry whose pattern matches the whole URL, where *
 * matches any text and everything else is literal. update compiles the entries; until it runs, the
 * lists are empty and every URL maps to null.
 */
package valvadex.agent.context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import valvadex.agent.Configure;
import valvadex.util.StringEnumer;

/**
 * Returns the first entry of app_context_path_set, with * as a wildcard, that matches the url.
 */
public class PathMatch implements IContextPath {
	static Configure conf = Configure.getInstance();
	private List<String> paths = new ArrayList<String>();
	private List<Pattern> patterns = new ArrayList<Pattern>();

	public String path(int hash, String url) {
		if (url == null)
			return null;
		for (int i = 0; i < patterns.size(); i++) {
			if (patterns.get(i).matcher(url).matches())
				return paths.get(i);
		}
		return null;
	}

	public void update() {
		List<String> p = new ArrayList<String>();
		List<Pattern> m = new ArrayList<Pattern>();
		StringEnumer en = conf.app_context_path_set.elements();
		while (en.hasMoreElements()) {
			String s = en.nextString();
			p.add(s);
			m.add(Pattern.compile(("\\Q" + s + "\\E").replace("*", "\\E.*\\Q")));
		}
		// paths and patterns share indexes, so both are rebuilt together.
		paths = p;
		patterns = m;
	}

	public String name() {
		return "match";
	}
}
