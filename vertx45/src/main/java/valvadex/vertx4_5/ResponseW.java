package valvadex.vertx4_5;

import io.vertx.core.http.HttpServerResponse;
import valvadex.agent.api.trace.Response;

class ResponseW implements Response {
	final HttpServerResponse res;

	ResponseW(HttpServerResponse res) {
		this.res = res;
	}

	public int getStatus() {
		// A null response reports status 0.
		return res == null ? 0 : res.getStatusCode();
	}
}
