package valvadex.agent.proxy;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import valvadex.agent.Configure;
import valvadex.agent.Logger;

public class OshiFactory {
	/**
	 * OshiMain from the jars in xtra/ beside the agent jar, or null when there are none or it fails.
	 */
	public static IOshi create() {
		// listFiles gives null when xtra is missing or unreadable, and an empty array when it
		// holds no jars.
		File[] jars = new File(Configure.agentHome(), "xtra").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null || jars.length == 0) {
			Logger.println("OSHI", "no xtra/*.jar: no host counters");
			return null;
		}
		try {
			URL[] urls = new URL[jars.length];
			for (int i = 0; i < jars.length; i++)
				urls[i] = jars[i].toURI().toURL();
			// The agent's own loader is the parent, so the IOshi the jar sees is the same class
			// and the cast holds.
			ClassLoader loader = new URLClassLoader(urls, OshiFactory.class.getClassLoader());
			return (IOshi) loader.loadClass("valvadex.xtra.oshi.OshiMain").newInstance();
		} catch (Throwable t) {
			Logger.println("OSHI", "no host counters: " + t);
			return null;
		}
	}
}
