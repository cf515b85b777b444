package valvadex.vertx4_5;

import valvadex.agent.Configure;

public class WeaveConf {
	/**
	 * Read once when the class loads. It is off by default, and when on the raw tags are added as
	 * a Message step.
	 */
	public static boolean trace_vertx_message_step_enabled = Configure.getInstance().getBoolean("trace_vertx_message_step_enabled", false);
}
