package valvadex.vertx4_5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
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
import io.vertx.pgclient.PgBuilder;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.Tuple;
import valvadex.agent.Configure;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.context.AppCtxStatCollector;
import valvadex.agent.context.vertx.VertxReceiveRequestStatCollector;
import valvadex.agent.context.vertx.VertxSendRequestStatCollector;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.plugin.PluginHttpServiceEnd;
import valvadex.agent.plugin.PluginHttpServiceStart;
import valvadex.agent.plugin.x.HttpCallEnd;
import valvadex.agent.plugin.x.HttpCallStart;
import valvadex.agent.plugin.x.HttpServiceEnd;
import valvadex.agent.plugin.x.HttpServiceStart;
import valvadex.agent.trace.TraceContext;

class WeaveVertxTracerTest {
	static ServerSocket collector;
	static BlockingQueue<String> packs = new LinkedBlockingQueue<>();
	static List<String> seen = new ArrayList<>();
	static Map<Class<?>, Long> triggered = new HashMap<>();
	static Vertx vertx, vertx2;
	static int port;
	static long t0;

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
		p.setProperty("app_context_enabled", "true");
		p.setProperty("mtrace_enabled", "true");
		Configure.getInstance().apply(p);
		AppCtxStatCollector.getInstance();
		WeaveConf.trace_vertx_message_step_enabled = true;
		VertxOptions opts = new VertxOptions().setTracingOptions(new TracingOptions().setFactory(o -> new WeaveVertxTracer(null)));
		vertx = Vertx.vertx(opts);
		vertx2 = Vertx.vertx(opts);
		int port2 = vertx2.createHttpServer().requestHandler(r -> r.response().end()).listen(0).toCompletionStage().toCompletableFuture().get().actualPort();
		vertx.eventBus().consumer("addr", m -> m.reply("pong"));
		HttpClient client = vertx.createHttpClient();
		Pool pool = PgBuilder.pool().connectingTo("postgresql://postgres:postgres@127.0.0.1:5432/postgres").using(vertx).build();
		port = vertx.createHttpServer().requestHandler(req -> {
			switch (req.path()) {
			case "/err":
				req.response().setStatusCode(500).end();
				break;
			case "/call":
				client.request(HttpMethod.GET, port2, "localhost", "/hello").compose(r -> r.send().compose(HttpClientResponse::body)).onComplete(ar -> req.response().end());
				break;
			case "/msg":
				vertx.eventBus().request("addr", "ping").onComplete(ar -> req.response().end());
				break;
			case "/sql":
				pool.preparedQuery("SELECT $1::int").execute(Tuple.of(1)).onComplete(ar -> req.response().end());
				break;
			default:
				req.response().end("ok");
			}
		}).listen(0).toCompletionStage().toCompletableFuture().get().actualPort();
		t0 = System.currentTimeMillis();
	}

	@AfterAll
	static void stop() throws Exception {
		vertx.close();
		vertx2.close();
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

	// A collector sends only when more than 1 s passed since it was created or last triggered.
	static long due(Class<?> c) throws InterruptedException {
		Thread.sleep(Math.max(0, triggered.getOrDefault(c, t0) + 1200 - System.currentTimeMillis()));
		triggered.put(c, System.currentTimeMillis());
		return System.currentTimeMillis();
	}

	@Test
	void webRequests() throws Exception {
		get("/api/x");
		await("TxRecord", "service=/api/x", "method=GET", "status=200", "apdex=2", "elapsed=");
		get("/err");
		await("TxRecord", "service=/err", "status=500");
		get("/ignored");
		get("/hello");
		await("TxRecord", "service=/hello");
		assertFalse(seen.stream().anyMatch(l -> l.contains("service=/ignored")));
		AppCtxStatCollector.getInstance().trigger(due(AppCtxStatCollector.class));
		await("app_context_stat", "path=[/api]", "tx_count=[1]");
	}

	@Test
	void httpCallAndPlugins() throws Exception {
		StringBuffer log = new StringBuffer();
		PluginHttpServiceStart.plugIn = new HttpServiceStart() {
			public void process(TraceContext c, Request q, Response s) {
				log.append("start " + q.getRequestURI() + ";");
			}
		};
		PluginHttpServiceEnd.plugIn = new HttpServiceEnd() {
			public void process(TraceContext c, Request q, Response s) {
				log.append("end " + q.getRequestURI() + " " + c.status + ";");
			}
		};
		PluginHttpCallStart.plugIn = new HttpCallStart() {
			public void process(TraceContext c, HttpCallSpec s) {
				log.append("call " + s.url + ";");
			}
		};
		PluginHttpCallEnd.plugIn = new HttpCallEnd() {
			public void process(TraceContext c, int status) {
				log.append("called " + status + ";");
			}
		};
		get("/call");
		String mtid = await("TxRecord", "service=/call", "httpcCount=1", "/hello").replaceAll(".* (mtid=\\S+) .*", "$1 ");
		assertNotEquals("mtid=0 ", mtid);
		if (seen.stream().noneMatch(l -> l.contains("service=/hello") && l.contains(mtid)))
			await("TxRecord", "service=/hello", mtid);
		PluginHttpServiceStart.plugIn = null;
		PluginHttpServiceEnd.plugIn = null;
		PluginHttpCallStart.plugIn = null;
		PluginHttpCallEnd.plugIn = null;
		for (String s : new String[] { "start /call;", "call /hello;", "called 200;", "end /call 200;" })
			assertTrue(log.indexOf(s) >= 0, log.toString());
	}

	@Test
	void sqlStep() throws Exception {
		get("/sql");
		await("TxRecord", "service=/sql", "sqlCount=1", "SQL sql://127.0.0.1:5432 SELECT $1::int");
		VertxSendRequestStatCollector.getInstance().trigger(due(VertxSendRequestStatCollector.class));
		await("vertx_send_request", "address=[sql]");
	}

	@Test
	void messages() throws Exception {
		CompletableFuture<Object> got = new CompletableFuture<>();
		vertx.eventBus().consumer("tick", m -> got.complete(null));
		vertx.setTimer(1, t -> vertx.eventBus().send("tick", "x"));
		got.get(5, TimeUnit.SECONDS);
		get("/msg");
		await("TxRecord", "service=/msg", "Message", "message_bus.destination=addr");
		VertxSendRequestStatCollector.getInstance().trigger(due(VertxSendRequestStatCollector.class));
		await("vertx_send_request", "address=[tick, addr]");
		VertxReceiveRequestStatCollector.getInstance().trigger(due(VertxReceiveRequestStatCollector.class));
		await("vertx_receive_request", "address=[tick", "trace_count=[1");
	}
}
