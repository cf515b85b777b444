package valvadex.vertx3_5_3;

import valvadex.agent.Configure;

public class WeaveConf {
	public static boolean trace_vertx_redis_client_param_enabled;
	public static boolean trace_vertx_redis_handler_enabled;

	static {
		// Read once when the class loads. Parameter recording defaults on and handler wrapping
		// off. A later change takes effect only if the fields are set directly.
		Configure conf = Configure.getInstance();
		trace_vertx_redis_client_param_enabled = conf.getBoolean("trace_vertx_redis_client_param_enabled", true);
		trace_vertx_redis_handler_enabled = conf.getBoolean("trace_vertx_redis_handler_enabled", false);
	}
}
