/*
 * One finished transaction as sent: identity, service, method, remote address, elapsed time, error
 * and status, apdex, SQL and HTTP-call tallies, and its steps.
 */
package valvadex.lang.service;

import valvadex.lang.pack.Pack;
import valvadex.lang.value.ListValue;

public class TxRecord extends Pack {
	public long txid;
	public String service;
	public String method;
	public String remote;
	public int elapsed;
	public int error;
	public int status;
	public int apdex;
	public long mtid;
	public int sqlCount;
	public int sqlTime;
	public int httpcCount;
	public int httpcTime;
	public ListValue steps;
}
