package valvadex.agent.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import valvadex.TestCollector;
import valvadex.util.StringEnumer;

class ConfWeavingTest {
	/**
	 * Applies the settings, then returns the names in weaving_reserved joined by single spaces, so
	 * an empty set gives "".
	 */
	static String weaving(String... kv) throws Exception {
		TestCollector.apply(kv);
		StringBuilder sb = new StringBuilder();
		StringEnumer en = ConfWeaving.weaving_reserved.elements();
		while (en.hasMoreElements())
			sb.append(en.nextString()).append(' ');
		return sb.toString().trim();
	}

	@Test
	void bundleBringsItsMembersUnlessSwitchedOff() throws Exception {
		// A bundle brings in its members ahead of the next entry. Switching the bundle off keeps
		// only members switched on one by one, such as tomcat9.
		assertEquals("spring-boot-2.5 mongodb-4.0.3 reactor-kafka-1.3 rxjava2 tomcat9 hikari-4.0 spring-boot-executor vertx-4.5",
				weaving("weaving", "spring-boot-2.5, vertx-4.5"));
		assertEquals("tomcat9 vertx-4.5", weaving("weaving", "spring-boot-2.5,vertx-4.5", "weaving_springboot2_5_enabled",
				"false", "weaving_tomcat9_enabled", "true"));
		assertEquals("", weaving("weaving", "mule-4.5", "weaving_mule4_5_enabled", "false"));
		assertEquals("vertx-3.5.3", weaving("weaving_reserved", "vertx-3.5.3"));
		assertFalse(weaving("weaving", "spring-boot-3.x").contains("spring-boot-3.2"));
	}
}
