/*
 * Holds the agent's weaving switches as static fields and fills them from a Configure. apply
 * builds weaving_reserved from the comma-separated "weaving" value. While that list is parsed,
 * each bundle token runs its load method, which reads the bundle switch and then each component
 * switch, defaulting to the bundle switch, and the set gets the names of the enabled parts.
 * Switches shared by several bundles, such as tomcat9 or rxjava2, are read again by every bundle
 * that touches them, so the last matching token in the list decides their value.
 */
package valvadex.agent.conf;

import java.util.Arrays;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class ConfWeaving {
	/**
	 * Names of plugins to weave; null until apply runs, then replaced by a newly built set each
	 * time.
	 */
	public static StringLinkedSet weaving_reserved = null;
	public static boolean weaving_plugin_enabled = true;
	public static boolean weaving_field_v2_enabled = false;
	public static boolean weaving_field_debug_enabled = false;
	public static boolean weaving_ignore_compile_version_enabled = true;

	public static boolean weaving_springboot2_1_enabled = false;

	public static boolean weaving_springboot2_5_enabled = false;
	/**
	 * Derived initializers like this one read flags declared above them, which are all false when
	 * the class initializes, so every derived flag starts false and only the load methods change
	 * it.
	 */
	public static boolean weaving_mongodb4_0_3_enabled = weaving_springboot2_5_enabled;

	public static boolean weaving_springboot2_7_enabled = false;
	public static boolean weaving_mongodb4_4_enabled = weaving_springboot2_7_enabled;

	public static boolean weaving_rxjava2_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled;
	/**
	 * Shared by the 2.1, 2.5 and 2.7 bundles; whichever of their load methods ran last sets it.
	 */
	public static boolean weaving_tomcat9_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled
			|| weaving_springboot2_1_enabled;
	public static boolean weaving_hikari4_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled;

	public static boolean weaving_springboot3_0_enabled = false;
	public static boolean weaving_springboot3_2_enabled = false;

	public static boolean weaving_lettuce6_2_enabled = weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;
	public static boolean weaving_mongodb4_8_enabled = weaving_springboot3_0_enabled;

	/**
	 * Shared by all four Spring Boot 2.5+ bundles, so the last such token parsed decides it.
	 */
	public static boolean weaving_reactor_kafka1_3_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled || weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;

	public static boolean weaving_rxjava3_enabled = weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;
	public static boolean weaving_tomcat10_enabled = weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;
	public static boolean weaving_hikari5_enabled = weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;

	public static boolean weaving_springboot_executor_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled || weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;

	public static boolean weaving_undertow2_3_0_enabled = false;

	public static boolean weaving_mule4_5_enabled = false;
	public static boolean weaving_mule_http4_5_enabled = false;

	public static void apply(Configure conf) {
		// The older weaving_reserved key only serves as the default, so a set "weaving" key wins
		// over it; with neither set the list is empty.
		String weaving_old_conf = conf.getValue("weaving_reserved", "");
		// Building the set also runs the bundle load methods, so the bundle flags are updated
		// before weaving_reserved is assigned.
		weaving_reserved = getStringWeavingSet(conf, "weaving", weaving_old_conf, ",");

		//reactor 사용성을 위한 플러그인 강제 설정
		String hook_service_reactor_patterns = conf.getValue("hook_service_reactor_patterns");
		if(StringUtil.isNotEmpty(hook_service_reactor_patterns)){
			// Added after parsing, so it is present even if parsing stopped early or the list
			// never named it.
			weaving_reserved.put("bci-reactor-1.0");
		}

		weaving_plugin_enabled = conf.getBoolean("weaving_plugin_enabled", true);
		weaving_field_v2_enabled = conf.getBoolean("weaving_field_v2_enabled", false);
		weaving_field_debug_enabled = conf.getBoolean("weaving_field_debug_enabled", false);
		weaving_ignore_compile_version_enabled = conf.getBoolean("weaving_ignore_compile_version_enabled", true);
	}

	/**
	 * The bundle switch takes on as its default, and the component switch takes the bundle switch
	 * as its default, so weaving_springboot2_1_enabled=false also turns off tomcat9 unless
	 * weaving_tomcat9_enabled is set explicitly.
	 */
	public static void loadSpringBoot2_1(Configure conf, boolean on) {
		weaving_springboot2_1_enabled = conf.getBoolean("weaving_springboot2_1_enabled", on);
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_1_enabled);
	}

	public static void loadSpringBoot2_5(Configure conf, boolean on) {
		weaving_springboot2_5_enabled = conf.getBoolean("weaving_springboot2_5_enabled", on);
		weaving_mongodb4_0_3_enabled = conf.getBoolean("weaving_mongodb4_0_3_enabled", weaving_springboot2_5_enabled);
		weaving_reactor_kafka1_3_enabled = conf.getBoolean("weaving_reactor_kafka1_3_enabled", weaving_springboot2_5_enabled);
		weaving_rxjava2_enabled = conf.getBoolean("weaving_rxjava2_enabled", weaving_springboot2_5_enabled);
		// If the list also holds spring-boot-2.1 or spring-boot-2.7, whichever of those tokens
		// comes later overwrites this value.
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_5_enabled);
		weaving_hikari4_enabled = conf.getBoolean("weaving_hikari4_enabled", weaving_springboot2_5_enabled);
		weaving_springboot_executor_enabled = conf.getBoolean("weaving_springboot_executor_enabled", weaving_springboot2_5_enabled);
	}

	public static void loadSpringBoot2_7(Configure conf, boolean on) {
		weaving_springboot2_7_enabled = conf.getBoolean("weaving_springboot2_7_enabled", on);
		weaving_mongodb4_4_enabled = conf.getBoolean("weaving_mongodb4_4_enabled", weaving_springboot2_7_enabled);
		weaving_reactor_kafka1_3_enabled = conf.getBoolean("weaving_reactor_kafka1_3_enabled", weaving_springboot2_7_enabled);
		weaving_rxjava2_enabled = conf.getBoolean("weaving_rxjava2_enabled", weaving_springboot2_7_enabled);
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_7_enabled);
		weaving_hikari4_enabled = conf.getBoolean("weaving_hikari4_enabled", weaving_springboot2_7_enabled);
		weaving_springboot_executor_enabled = conf.getBoolean("weaving_springboot_executor_enabled", weaving_springboot2_7_enabled);
	}

	public static void loadSpringBoot3_0(Configure conf, boolean on) {
		weaving_springboot3_0_enabled = conf.getBoolean("weaving_springboot3_0_enabled", on);
		weaving_lettuce6_2_enabled = conf.getBoolean("weaving_lettuce6_2_enabled", weaving_springboot3_0_enabled);
		weaving_mongodb4_8_enabled = conf.getBoolean("weaving_mongodb4_8_enabled", weaving_springboot3_0_enabled);
		weaving_reactor_kafka1_3_enabled = conf.getBoolean("weaving_reactor_kafka1_3_enabled", weaving_springboot3_0_enabled);
		weaving_rxjava3_enabled = conf.getBoolean("weaving_rxjava3_enabled", weaving_springboot3_0_enabled);
		weaving_tomcat10_enabled = conf.getBoolean("weaving_tomcat10_enabled", weaving_springboot3_0_enabled);
		weaving_hikari5_enabled = conf.getBoolean("weaving_hikari5_enabled", weaving_springboot3_0_enabled);
		weaving_springboot_executor_enabled = conf.getBoolean("weaving_springboot_executor_enabled", weaving_springboot3_0_enabled);
	}

	/**
	 * Like loadSpringBoot3_0 but without mongodb-4.8, whose flag keeps whatever value it had
	 * before.
	 */
	public static void loadSpringBoot3_2(Configure conf, boolean on) {
		weaving_springboot3_2_enabled = conf.getBoolean("weaving_springboot3_2_enabled", on);
		weaving_lettuce6_2_enabled = conf.getBoolean("weaving_lettuce6_2_enabled", weaving_springboot3_2_enabled);
		weaving_reactor_kafka1_3_enabled = conf.getBoolean("weaving_reactor_kafka1_3_enabled", weaving_springboot3_2_enabled);
		weaving_rxjava3_enabled = conf.getBoolean("weaving_rxjava3_enabled", weaving_springboot3_2_enabled);
		weaving_tomcat10_enabled = conf.getBoolean("weaving_tomcat10_enabled", weaving_springboot3_2_enabled);
		weaving_hikari5_enabled = conf.getBoolean("weaving_hikari5_enabled", weaving_springboot3_2_enabled);
		weaving_springboot_executor_enabled = conf.getBoolean("weaving_springboot_executor_enabled", weaving_springboot3_2_enabled);
	}

	public static void loadMule4_5(Configure conf, boolean on) {
		weaving_mule4_5_enabled = conf.getBoolean("weaving_mule4_5_enabled", on);
		weaving_mule_http4_5_enabled = conf.getBoolean("weaving_mule_http4_5_enabled", weaving_mule4_5_enabled);
		// These URL exclusions and the two hook switches are applied whenever this method runs,
		// whatever on or weaving_mule4_5_enabled turns out to be.
		conf.trace_ignore_url_set.put(HashUtil.hash("/mule/domains"));
		conf.trace_ignore_url_set.put(HashUtil.hash("/mule/applications"));
		ConfHook.hook_http_default_enabled = false;
		ConfHook.hook_db_native_enabled = false;
	}

	/**
	 * Splits the value at key, or defaultValue, by deli, trims each token and drops empty ones,
	 * adding names in token order; bundle tokens expand to their enabled parts. Example:
	 * "spring-boot-3.x, foo" with no related keys set gives spring-boot-3.0, mongodb-4.8,
	 * lettuce-6.2, reactor-kafka-1.3, rxjava3, tomcat10, hikari-5.0, spring-boot-executor, then
	 * foo.
	 */
	public static StringLinkedSet getStringWeavingSet(Configure conf, String key, String defaultValue, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] tokens = StringUtil.tokenizer(conf.getValue(key, defaultValue), deli);
			// A null token array leaves the set empty.
			if (tokens != null) {
				for (String x : tokens) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						// Only these two exact spellings are rewritten; any other name ending in
						// x, such as spring-boot-2.5.x, is kept unchanged and is added below as a
						// plain name.
						if (x.endsWith("x")) {
							if (x.equals("spring-boot-2.7.x")) {
								x = "spring-boot-2.7";
							}
							if (x.equals("spring-boot-3.x")) {
								x = "spring-boot-3.0";
							}
						}

						// on is passed as true here, so a bundle counts as enabled unless its own
						// key is explicitly false.
						if (x.equals("spring-boot-2.1")) {
							loadSpringBoot2_1(conf, true);
							if (weaving_springboot2_1_enabled) {
								set.put(x);
							}
							// Component names are checked on their own, so a component set true
							// explicitly is still added when its bundle is switched off.
							if (weaving_tomcat9_enabled) {
								set.put("tomcat9");
							}
						}

						if (x.equals("spring-boot-2.5")) {
							loadSpringBoot2_5(conf, true);
							if (weaving_springboot2_5_enabled) {
								set.put(x);
							}
							if (weaving_mongodb4_0_3_enabled) {
								set.put("mongodb-4.0.3");
							}
							if(weaving_reactor_kafka1_3_enabled) {
								set.put("reactor-kafka-1.3");
							}
							if (weaving_rxjava2_enabled) {
								set.put("rxjava2");
							}
							if (weaving_tomcat9_enabled) {
								set.put("tomcat9");
							}
							if (weaving_hikari4_enabled) {
								set.put("hikari-4.0");
							}
							if (weaving_springboot_executor_enabled) {
								set.put("spring-boot-executor");
							}
						}
						if (x.equals("spring-boot-2.7")) {
							loadSpringBoot2_7(conf, true);
							if (weaving_springboot2_7_enabled) {
								set.put(x);
							}
							if (weaving_mongodb4_4_enabled) {
								set.put("mongodb-4.4");
							}
							if(weaving_reactor_kafka1_3_enabled) {
								set.put("reactor-kafka-1.3");
							}
							if (weaving_rxjava2_enabled) {
								set.put("rxjava2");
							}
							if (weaving_tomcat9_enabled) {
								set.put("tomcat9");
							}
							if (weaving_hikari4_enabled) {
								set.put("hikari-4.0");
							}
							if (weaving_springboot_executor_enabled) {
								set.put("spring-boot-executor");
							}
						}
						// Both 3.0 and 3.2 add lettuce-6.2, rxjava3, tomcat10 and hikari-5.0;
						// names that more than one bundle adds are put once per bundle token.
						if (x.equals("spring-boot-3.0")) {
							loadSpringBoot3_0(conf, true);
							if (weaving_springboot3_0_enabled) {
								set.put(x);
							}
							if (weaving_mongodb4_8_enabled) {
								set.put("mongodb-4.8");
							}
							if (weaving_lettuce6_2_enabled) {
								set.put("lettuce-6.2");
							}
							if(weaving_reactor_kafka1_3_enabled) {
								set.put("reactor-kafka-1.3");
							}
							if (weaving_rxjava3_enabled) {
								set.put("rxjava3");
							}
							if (weaving_tomcat10_enabled) {
								set.put("tomcat10");
							}
							if (weaving_hikari5_enabled) {
								set.put("hikari-5.0");
							}
							if (weaving_springboot_executor_enabled) {
								set.put("spring-boot-executor");
							}
						}
						if(x.equals("spring-boot-3.2")) {
							loadSpringBoot3_2(conf, true);
							if(weaving_springboot3_2_enabled) {
								set.put(x);
							}
							if(weaving_lettuce6_2_enabled) {
								set.put("lettuce-6.2");
							}
							if(weaving_reactor_kafka1_3_enabled) {
								set.put("reactor-kafka-1.3");
							}
							if(weaving_rxjava3_enabled) {
								set.put("rxjava3");
							}
							if(weaving_tomcat10_enabled) {
								set.put("tomcat10");
							}
							if(weaving_hikari5_enabled) {
								set.put("hikari-5.0");
							}
							if(weaving_springboot_executor_enabled) {
								set.put("spring-boot-executor");
							}
						}

						if (x.equals("mule-4.5")) {
							// Running this also changes the URL ignore set and two hook switches,
							// even when the bundle itself ends up disabled.
							loadMule4_5(conf, true);
							if (weaving_mule4_5_enabled) {
								set.put(x);
							}
							if(weaving_mule_http4_5_enabled) {
								set.put("mule-http-4.5");
							}
						}
						// A bundle name was added above only when its own flag is on.
						if (!Arrays.asList("spring-boot-2.1", "spring-boot-2.5", "spring-boot-2.7", "spring-boot-3.0",
								"spring-boot-3.2", "mule-4.5").contains(x)) {
							// Every token that is not a bundle name, including unknown names, is
							// kept exactly as written after trimming.
							set.put(x);
						}
					}
				}
			}
		} catch (Throwable e) {

		}
		// Any Throwable from parsing or the load methods is swallowed, so the caller gets whatever
		// was added before it, and flags set by load methods that already ran stay changed.
		return set;
	}
}
