package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public class TxMessage {
	/**
	 * Every step kind is one text line "TITLE text".
	 */
	public static void trace(TraceContext ctx, String title, String text) {
		// With no context, the step is dropped.
		if (ctx != null)
			ctx.steps.add(title + " " + text);
	}
}
