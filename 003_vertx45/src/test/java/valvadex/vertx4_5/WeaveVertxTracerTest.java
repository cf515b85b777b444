package valvadex.vertx4_5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.tracing.TracingOptions;
import valvadex.agent.Configure;
import valvadex.agent.context.vertx.VertxSendRequestStatCollector;

class WeaveVertxTracerTest {
	static ServerSocket collector;
	static BlockingQueue<String> packs = new LinkedBlockingQueue<>();
	static List<String> seen = new ArrayList<>();
	static Vertx vertx;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		collector = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = collector.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
				for (String l; (l = in.readLine()) != null;)
					packs.add(l);
			} catch (Exception e) {
			}
		}).start();
		Properties p = new Properties();
		p.setProperty("server_port", String.valueOf(collector.getLocalPort()));
		p.setProperty("trace_ignore_url_set", "/ignored");
		Configure.getInstance().apply(p);
		WeaveConf.trace_vertx_message_step_enabled = true;
		vertx = Vertx.vertx(new VertxOptions().setTracingOptions(new TracingOptions().setFactory(o -> new WeaveVertxTracer(null))));
		vertx.eventBus().consumer("addr", m -> m.reply("pong"));
		HttpClient client = vertx.createHttpClient();
		port = vertx.createHttpServer().requestHandler(req -> {
			switch (req.path()) {
			case "/err":
				req.response().setStatusCode(500).end();
				break;
			case "/call":
				client.request(HttpMethod.GET, port, "localhost", "/hello").compose(r -> r.send().compose(HttpClientResponse::body)).onComplete(ar -> req.response().end());
				break;
			case "/msg":
				vertx.eventBus().request("addr", "ping").onComplete(ar -> req.response().end());
				break;
			default:
				req.response().end("ok");
			}
		}).listen(0).toCompletionStage().toCompletableFuture().get().actualPort();
	}

	@AfterAll
	static void stop() throws Exception {
		vertx.close();
		collector.close();
	}

	static void get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.getResponseCode();
		c.disconnect();
	}

	static String await(String... parts) throws Exception {
		for (String l; (l = packs.poll(5, TimeUnit.SECONDS)) != null;) {
			seen.add(l);
			boolean all = true;
			for (String s : parts)
				all &= l.contains(s);
			if (all)
				return l;
		}
		return fail("no pack with " + String.join(", ", parts) + " in " + seen);
	}

	@Test
	void webRequests() throws Exception {
		get("/hello");
		await("TxRecord", "service=/hello", "method=GET", "status=200", "apdex=2", "elapsed=");
		get("/err");
		await("TxRecord", "service=/err", "status=500");
		get("/ignored");
		get("/hello");
		await("TxRecord", "service=/hello");
		assertFalse(seen.stream().anyMatch(l -> l.contains("service=/ignored")));
	}

	@Test
	void httpCallStep() throws Exception {
		get("/call");
		await("TxRecord", "service=/call", "httpcCount=1", "/hello");
	}

	@Test
	void messageStepAndSendStat() throws Exception {
		get("/msg");
		await("TxRecord", "service=/msg", "Message", "message_bus.destination=addr");
		Thread.sleep(1100);
		VertxSendRequestStatCollector.getInstance().trigger(System.currentTimeMillis());
		await("vertx_send_request", "address=[addr]");
	}
}
