package valvadex.agent.api.weaving;

/**
 * Inside a weave method, the weaver turns a call of this into a call of the original method with the
 * current parameter values; any return value of the original is dropped.
 */
public class OriginMethod {
	/**
	 * A call that the weaver leaves in place does nothing.
	 */
	public static void call() {
	}
}
