/*
 * Loads the agent's settings once from a Java properties file and exposes them as public fields
 * and typed getters. getInstance reads the file named by the valvadex.config system property, else
 * valvadex.conf beside the agent's code location, then calls apply; apply fills this class's
 * fields, lets each Conf class copy its own keys through the same getters, and refreshes PiiMask
 * last. A missing or unreadable file is only logged, and every setting then takes its default.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfPIIMask;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.pii.PiiMask;
import valvadex.util.HashUtil;
import valvadex.util.IntLinkedSet;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

/**
 * Settings from valvadex.conf (Java properties): -Dvalvadex.config=FILE, else the file beside the
 * agent jar.
 */
public class Configure {
	private static Configure instance;

	public static synchronized Configure getInstance() {
		if (instance == null) {
			// instance is set before apply runs, so code reached from apply that calls getInstance
			// gets this object instead of loading again.
			instance = new Configure();
			Properties p = new Properties();
			String file = System.getProperty("valvadex.config", new File(agentHome(), "valvadex.conf").getPath());
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (Exception e) {
				Logger.println("Configure", "no " + file + ": " + e);
			}
			// p stays empty if loading failed, so all defaults apply.
			instance.apply(p);
		}
		return instance;
	}

	/**
	 * The folder of the agent jar (of the classes folder when not run from a jar).
	 */
	public static File agentHome() {
		try {
			// The code source location is the jar file or classes folder, and its parent is the
			// home; any failure falls back to the working directory.
			return new File(Configure.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		} catch (Exception e) {
			return new File(".");
		}
	}

	private Properties props = new Properties();

	public String server_host;
	public int server_port;
	public boolean app_context_enabled;
	public String app_context_parser;
	public int app_context_path_depth;
	public StringLinkedSet app_context_path_set;
	public int vertx_context_path_depth;
	public StringLinkedSet vertx_context_path_set;
	public boolean debug_vertx_context_enabled;
	public String plugin_dir;
	public long plugin_reload_interval;
	public long plugin_reload_wait;
	public String plugin_parent_class_prefix;
	public String counter_custom_tasks;
	public boolean thread_dump_enabled;
	public float thread_dump_cpu;
	public IntLinkedSet trace_ignore_url_set;

	public void apply(Properties p) {
		// All getters read props, so it must be set before any field below is filled.
		props = p;
		server_host = getValue("server_host", "127.0.0.1");
		server_port = getInt("server_port", 6600);
		app_context_enabled = getBoolean("app_context_enabled", false);
		app_context_parser = getValue("app_context_parser", "default");
		app_context_path_depth = getInt("app_context_path_depth", 1);
		app_context_path_set = getStringSet("app_context_path_set");
		vertx_context_path_depth = getInt("vertx_context_path_depth", 1);
		vertx_context_path_set = getStringSet("vertx_context_path_set");
		debug_vertx_context_enabled = getBoolean("debug_vertx_context_enabled", false);
		plugin_dir = getValue("plugin_dir", new File(agentHome(), "plugin").getPath());
		plugin_reload_interval = getLong("plugin_reload_interval", 5000);
		plugin_reload_wait = getLong("plugin_reload_wait", 0);
		plugin_parent_class_prefix = getValue("plugin_parent_class_prefix", "");
		counter_custom_tasks = getValue("counter_custom_tasks", "");
		thread_dump_enabled = getBoolean("thread_dump_enabled", false);
		thread_dump_cpu = getFloat("thread_dump_cpu", 90);
		trace_ignore_url_set = new IntLinkedSet();
		// Ignored URLs are kept as hashes of the trimmed entries and compared with the hash of the
		// request URI in TxTrace, so an entry must equal the URI exactly; e.g. "/health, /ping"
		// stores two hashes.
		for (String url : StringUtil.tokenizer(getValue("trace_ignore_url_set"), ","))
			trace_ignore_url_set.put(HashUtil.hash(url.trim()));

		// The Conf classes read through this instance, so they run after props is set;
		// PiiMask.update comes after ConfPIIMask has set its values.
		ConfTrace.apply(this);
		ConfHook.apply(this);
		ConfSysMon.apply(this);
		ConfPIIMask.apply(this);
		ConfPerfX.apply(this);
		ConfMTrace.apply(this);
		ConfWeaving.apply(this);
		PiiMask.update();
	}

	public String getValue(String key) {
		String v = props.getProperty(key);
		return v == null ? null : v.trim();
	}

	public String getValue(String key, String def) {
		String v = getValue(key);
		// An absent or empty value falls back to def.
		return StringUtil.isEmpty(v) ? def : v;
	}

	public boolean getBoolean(String key, boolean def) {
		String v = getValue(key);
		// Any set value other than "true" in any letter case parses as false, not as def.
		return StringUtil.isEmpty(v) ? def : Boolean.parseBoolean(v);
	}

	public int getInt(String key, int def) {
		// Parsed as a long and then narrowed, so a value beyond int range wraps instead of falling
		// back; e.g. 4294967297 becomes 1.
		return (int) getLong(key, def);
	}

	public long getLong(String key, long def) {
		try {
			// An absent key makes parseLong throw, so def is returned, as for text such as "5s".
			return Long.parseLong(getValue(key));
		} catch (Exception e) {
			return def;
		}
	}

	public float getFloat(String key, float def) {
		try {
			// An absent key makes parseFloat throw, so def is returned, as for text such as "90%".
			return Float.parseFloat(getValue(key));
		} catch (Exception e) {
			return def;
		}
	}

	private StringLinkedSet getStringSet(String key) {
		StringLinkedSet set = new StringLinkedSet();
		// Entries are split on commas and trimmed.
		for (String s : StringUtil.tokenizer(getValue(key), ","))
			set.put(s.trim());
		return set;
	}
}
