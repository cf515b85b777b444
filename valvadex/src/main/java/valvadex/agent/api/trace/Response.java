/*
 * Response view; TxTrace reads its status when none was set on the context.
 */
package valvadex.agent.api.trace;

public interface Response {
	int getStatus();
}
