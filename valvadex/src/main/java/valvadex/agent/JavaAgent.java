/*
 * Runs as the JVM agent's premain before the application's main. It loads configuration first,
 * since what follows reads it, registers the Weaver transformer, and adds each reserved weaving
 * jar found under weaving/ beside the agent to the system class path and to the weaver. It then
 * starts the counter loop, plugin loader and PerfX system.
 */
package valvadex.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.counter.CounterLoop;
import valvadex.agent.plugin.PluginLoadThread;
import valvadex.agent.weaver.Weaver;
import valvadex.perfx.sys.PerfXSystem;
import valvadex.util.StringEnumer;

public class JavaAgent {
	public static Instrumentation instrumentation;

	public static void premain(String args, Instrumentation inst) {
		instrumentation = inst;
		Configure.getInstance();
		inst.addTransformer(new Weaver());
		StringEnumer en = ConfWeaving.weaving_reserved.elements();
		while (en.hasMoreElements()) {
			File file = new File(Configure.agentHome(), "weaving/" + en.nextString() + ".jar");
			try {
				// A missing jar is only logged, and a failing one is logged too, so the loop goes
				// on with the next name.
				if (file.exists()) {
					JarFile jar = new JarFile(file);
					inst.appendToSystemClassLoaderSearch(jar);
					Weaver.register(jar);
					Logger.println("JavaAgent", "weaving " + file);
				} else {
					Logger.println("JavaAgent", "no weaving module " + file);
				}
			} catch (Exception e) {
				Logger.println("JavaAgent", file + " " + e);
			}
		}
		CounterLoop.getInstance();
		PluginLoadThread.getInstance();
		PerfXSystem.getInstance();
		Logger.green("valvadex started");
	}
}
