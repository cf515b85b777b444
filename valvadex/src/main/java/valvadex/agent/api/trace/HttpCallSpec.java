/*
 * One outgoing HTTP call; TxHttpC joins host, port and url into the step text.
 */
package valvadex.agent.api.trace;

public class HttpCallSpec {
	public String driver, host, url;
	public int port;
}
