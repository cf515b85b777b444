/*
 * Starts one daemon thread that loads or reloads plugins repeatedly, waiting
 * plugin_reload_interval after each pass. Each pass finds a parent class loader among the classes
 * the agent's Instrumentation reports as loaded. With that loader it has each PluginLoader create
 * an instance and stores it in the static plugIn field of the matching Plugin holder class, then
 * loads zip modules and custom tasks. The parent loader is held weakly and reused while it is
 * still reachable; once it is collected, the next pass searches again. Without
 * JavaAgent.instrumentation the thread ends and loads nothing.
 */
package valvadex.agent.plugin;

import java.lang.ref.WeakReference;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.custom.CustomTaskLoader;
import valvadex.agent.plugin.x.ActionScript;
import valvadex.agent.plugin.x.AppServiceEnd;
import valvadex.agent.plugin.x.AppServiceStart;
import valvadex.agent.plugin.x.CustomPool;
import valvadex.agent.plugin.x.ExtraCounter;
import valvadex.agent.plugin.x.HttpCallEnd;
import valvadex.agent.plugin.x.HttpCallStart;
import valvadex.agent.plugin.x.HttpServiceEnd;
import valvadex.agent.plugin.x.HttpServiceStart;
import valvadex.agent.plugin.x.LogSink;
import valvadex.agent.plugin.x.RemoteCall;
import valvadex.agent.plugin.x.ShellPerf;
import valvadex.agent.plugin.x.TraceHelperEnd;
import valvadex.agent.plugin.x.TraceHelperStart;
import valvadex.lang.ref.BOOLEAN;
import valvadex.logsink.zip.ZipModLoader;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class PluginLoadThread extends Thread {
    private static PluginLoadThread instance;

    /**
     * Synchronized so that concurrent first calls create and start only one thread.
     */
    synchronized public static PluginLoadThread getInstance() {
        if (instance == null) {
            instance = new PluginLoadThread();
            instance.setName("PluginLoadThread");
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    /**
     * Condition of the reload loop in run.
     */
    private boolean ok = true;

    public void run() {
        Configure conf = Configure.getInstance();
        // Optional delay before the first attempt.
        if (conf.plugin_reload_wait > 0) {
            ThreadUtil.sleep(conf.plugin_reload_wait);
        }

        // The class search needs Instrumentation. Returning ends the thread, and getInstance will
        // not start another because instance stays set.
        if (JavaAgent.instrumentation == null) {
            Logger.println("PluginLoaderManager", "Warning JavaAgent.instrumentation is null, can not load plugins");
            return;
        }

        while (ok) {
            try {
                // A null loader skips this pass; the search is retried after the interval.
                ClassLoader loader = findParentClassLoader(conf.plugin_reload_interval);
                if (loader != null) {
                    // One BOOLEAN is passed to every create call in this pass.
                    BOOLEAN md = new BOOLEAN();
                    // Each pass reassigns every plugin in this order; an exception part-way
                    // through leaves the later holders with their previous plugins until the next
                    // pass.
                    PluginAppServiceStart.plugIn = (AppServiceStart) appServiceStart.create(loader, md);
                    PluginAppServiceEnd.plugIn = (AppServiceEnd) appServiceEnd.create(loader, md);
                    PluginHttpServiceStart.plugIn = (HttpServiceStart) httpServiceStart.create(loader, md);
                    PluginHttpServiceEnd.plugIn = (HttpServiceEnd) httpServiceEnd.create(loader, md);
                    PluginHttpCallStart.plugIn = (HttpCallStart) httpCallStart.create(loader, md);
                    PluginHttpCallEnd.plugIn = (HttpCallEnd) httpCallEnd.create(loader, md);
                    PluginExtraCounter.plugIn = (ExtraCounter) extraCounter.create(loader, md);
                    PluginTraceHelperStart.plugIn = (TraceHelperStart) traceHelperStart.create(loader, md);
                    PluginTraceHelperEnd.plugIn = (TraceHelperEnd) traceHelperEnd.create(loader, md);
                    PluginRemoteCall.plugIn = (RemoteCall) remoteCall.create(loader, md);
                    PluginCustomPool.plugIn = (CustomPool) customPool.create(loader, md);
                    PluginActionScript.plugIn = (ActionScript) actionScript.create(loader, md);
                    PluginShellPerf.plugIn = (ShellPerf) shellPerf.create(loader,md);
                    PluginLogSink.plugIn = (LogSink) logSink.create(loader, md);
                    ZipModLoader.load();
                    CustomTaskLoader.load(loader);
                }
            } catch (NullPointerException t) {
                Logger.println("PluginLoaderManager", 10, t.toString(), t);
            } catch (Throwable t) {
                Logger.println("PluginLoaderManager", 10, t.toString());
            }
            // The sleep follows every pass, whether it succeeded or failed, so the loop never
            // spins.
            ThreadUtil.sleep(conf.plugin_reload_interval);
        }
    }

    /**
     * Held weakly so the agent does not keep the application's loader alive; once get() returns
     * null, the next call searches again.
     */
    private static WeakReference<ClassLoader> parentLoader = null;

    /**
     * Scans classes in the order getAllLoadedClasses returns them. Without a configured prefix it
     * takes the loader of the first class that has a non-null loader and a name starting with
     * "org.spring" or "org.apache". With a prefix it takes the loader of the first class whose
     * name starts with that prefix. The interval is used only in the log message.
     */
    private ClassLoader findParentClassLoader(long interval) {
        if (parentLoader != null && parentLoader.get() != null) {
            return parentLoader.get();
        }

        String parentClassPrefix = Configure.getInstance().plugin_parent_class_prefix;
        boolean hasPclass = StringUtil.isNotEmpty(parentClassPrefix);
        Class[] klass = JavaAgent.instrumentation.getAllLoadedClasses();
        for (int i = 0; i < klass.length; i++) {
            if (hasPclass == false) {
                if (klass[i].getClassLoader() == null)
                    continue;
                String className = klass[i].getName();
                if (className.startsWith("org.spring") || className.startsWith("org.apache")) {
                    parentLoader = new WeakReference<ClassLoader>(klass[i].getClassLoader());

                    ClassLoader cl = klass[i].getClassLoader();
                    Logger.println("plugin", "Classloader for plugins : [" + i + "] class=" + klass[i].getName()
                            + " loader=" + (cl == null ? "SystemLoader" : cl.getClass().getName()));
                    return parentLoader.get();
                }
            } else {
                // This branch does not skip a null loader, so a bootstrap class makes the method
                // return null, which is logged as "SystemLoader", and the search repeats on the
                // next pass.
                if (klass[i].getName().startsWith(parentClassPrefix)) {
                    parentLoader = new WeakReference<ClassLoader>(klass[i].getClassLoader());
                    ClassLoader cl = klass[i].getClassLoader();
                    Logger.println("plugin", "Classloader for plugins : [" + i + "] class=" + klass[i].getName()
                            + " loader=" + (cl == null ? "SystemLoader" : cl.getClass().getName()));
                    return parentLoader.get();
                }
            }
        }
        // No candidate class is loaded yet, so the caller retries after the interval.
        Logger.println("plugin", "Classloader for plugins, try next=" + interval);

        return null;
    }

    /**
     * Each loader pairs a plugin interface with the parameter names handed to PluginLoader for it.
     * These are instance fields, created once with the single thread.
     */
    private PluginLoader appServiceStart = new PluginLoader(AppServiceStart.class)
            .setParamName(new String[] { "$ctx", "$point" });
    private PluginLoader appServiceEnd = new PluginLoader(AppServiceEnd.class)
            .setParamName(new String[] { "$ctx", "$rtn" });
    private PluginLoader httpServiceStart = new PluginLoader(HttpServiceStart.class)
            .setParamName(new String[] { "$ctx", "$req", "$res" });
    private PluginLoader httpServiceEnd = new PluginLoader(HttpServiceEnd.class)
            .setParamName(new String[] { "$ctx", "$req", "$res" });
    private PluginLoader httpCallStart = new PluginLoader(HttpCallStart.class)
            .setParamName(new String[] { "$ctx", "$req" });
    private PluginLoader httpCallEnd = new PluginLoader(HttpCallEnd.class).setParamName(new String[] { "$ctx", "$resp" });
    private PluginLoader extraCounter = new PluginLoader(ExtraCounter.class).setParamName(new String[] { "$pack" });
    private PluginLoader traceHelperStart = new PluginLoader(TraceHelperStart.class)
            .setParamName(new String[] { "$ctx", "$point" });
    private PluginLoader traceHelperEnd = new PluginLoader(TraceHelperEnd.class)
            .setParamName(new String[] { "$ctx", "$point" });
    private PluginLoader remoteCall = new PluginLoader(RemoteCall.class).setParamName(new String[] { "$ctx", "$point" });
    private PluginLoader customPool = new PluginLoader(CustomPool.class).setParamName(new String[] { "$id", "$pool","$result" });
    private PluginLoader actionScript = new PluginLoader(ActionScript.class).setParamName(new String[] { "$id", "$value" });
    private PluginLoader shellPerf = new PluginLoader(ShellPerf.class).setParamName(new String[] { "$line" });
    private PluginLoader logSink = new PluginLoader(LogSink.class).setParamName(new String[] { "$log" });
}
