/*
 * The view of an incoming HTTP request that TxTrace reads to start a transaction.
 */
package valvadex.agent.api.trace;

public interface Request {
	String getRequestURI();

	String getMethod();

	String getRemoteAddr();

	String getHeader(String name);
}
