package valvadex.vertx4_5;

import io.vertx.core.http.impl.Http1xServerRequest;
import valvadex.agent.api.trace.Request;

/**
 * Adapts an HTTP/1 server request for startHttpTx. The URI is the path only, without the query
 * string.
 */
class RequestW implements Request {
	final Http1xServerRequest req;

	RequestW(Http1xServerRequest req) {
		this.req = req;
	}

	public String getRequestURI() {
		return req.path();
	}

	public String getMethod() {
		return req.method().name();
	}

	public String getRemoteAddr() {
		// Null when the remote address is unknown.
		return req.remoteAddress() == null ? null : req.remoteAddress().host();
	}

	public String getHeader(String name) {
		return req.getHeader(name);
	}
}
