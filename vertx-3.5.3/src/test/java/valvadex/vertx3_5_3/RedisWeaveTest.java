package valvadex.vertx3_5_3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

import io.vertx.core.Vertx;
import io.vertx.redis.RedisClient;
import io.vertx.redis.RedisOptions;
import valvadex.agent.Configure;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.context.vertx.VertxStatRedisClientCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.weaver.Weaver;

/**
 * Weaves the real AbstractRedisClient as the agent does and runs commands against the local
 * redis-server on 6379.
 */
class RedisWeaveTest {
	/**
	 * Used both as the jar entry for Weaver and to read the original bytes from the Redis client
	 * jar.
	 */
	static final String WOVEN = "io/vertx/redis/impl/AbstractRedisClient.class";

	@Test
	void countsAndTracesRedisCommands() throws Exception {
		// This socket is the server the agent reports to. Its port goes into the settings, and the
		// test reads the lines sent to it.
		try (ServerSocket server = new ServerSocket(0)) {
			server.setSoTimeout(10000);
			Properties p = new Properties();
			p.setProperty("server_port", String.valueOf(server.getLocalPort()));
			p.setProperty("trace_sql_param_enabled", "true");
			Configure.getInstance().apply(p);
			URL classes = WeaveConf.class.getProtectionDomain().getCodeSource().getLocation();
			File jar = File.createTempFile("weave", ".jar");
			jar.deleteOnExit();
			// Puts the weaving class built in this module into a jar so that Weaver.register can
			// pick it up.
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
				out.putNextEntry(new JarEntry(WOVEN));
				out.write(Files.readAllBytes(Paths.get(classes.toURI()).resolve(WOVEN)));
			}
			Weaver.register(new JarFile(jar));
			URL lib = RedisClient.class.getProtectionDomain().getCodeSource().getLocation();
			// Loads io.vertx.redis.impl child-first, so RedisClientImpl links to the woven
			// AbstractRedisClient from this loader. Everything else comes from the parent.
			ClassLoader loader = new URLClassLoader(new URL[] { lib, classes }, getClass().getClassLoader()) {
				protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
					synchronized (getClassLoadingLock(name)) {
						Class<?> c = findLoadedClass(name);
						return c != null ? c : name.startsWith("io.vertx.redis.impl.") ? findClass(name) : super.loadClass(name, resolve);
					}
				}

				protected Class<?> findClass(String name) throws ClassNotFoundException {
					if (!name.equals("io.vertx.redis.impl.AbstractRedisClient"))
						return super.findClass(name);
					try (JarFile jf = new JarFile(new File(lib.toURI()))) {
						byte[] b = new byte[(int) jf.getEntry(WOVEN).getSize()];
						new DataInputStream(jf.getInputStream(jf.getEntry(WOVEN))).readFully(b);
						// Weaves the original bytes before they are defined.
						b = new Weaver().transform(this, "io/vertx/redis/impl/AbstractRedisClient", null, null, b);
						return defineClass(name, b, 0, b.length);
					} catch (Exception e) {
						throw new ClassNotFoundException(name, e);
					}
				}
			};
			Vertx vertx = Vertx.vertx();
			// Created through the loader rather than referenced directly, so the woven class is
			// the one used.
			RedisClient client = (RedisClient) loader.loadClass("io.vertx.redis.impl.RedisClientImpl").getConstructor(Vertx.class, RedisOptions.class).newInstance(vertx, new RedisOptions().setHost("127.0.0.1"));
			CompletableFuture<String> got = new CompletableFuture<String>();
			client.set("k", "v", r -> client.get("k", g -> got.complete(g.result())));
			assertEquals("v", got.get(5, TimeUnit.SECONDS));
			// Both commands run with no context, so they are counted in the stat but not traced.
			Thread.sleep(1100);
			VertxStatRedisClientCollector.getInstance().trigger(System.currentTimeMillis());
			Socket s = server.accept();
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line = readUntil(in, "category=vertx_redis_client");
			assertTrue(line.contains("command=[SET, GET]") && line.contains("redis_count=[1, 1]"), line);

			// From here the handler is wrapped, and the se.* rule masks the key secret.
			WeaveConf.trace_vertx_redis_handler_enabled = true;
			p.setProperty("pii_mask_sql_items", "s1");
			p.setProperty("pii_mask_sql.s1.pattern", "se.*");
			Configure.getInstance().apply(p);
			CompletableFuture<Object> outside = new CompletableFuture<Object>();
			// This GET runs before any transaction, so it appears in the next stat but not in the
			// TxRecord.
			client.get("k", g -> outside.complete(null));
			outside.get(5, TimeUnit.SECONDS);
			TraceContext ctx = new TraceContext();
			ctx.txid = TraceContext.newId();
			TraceContextManager.start(ctx);
			// The handler throws, but the wrapped handler still records SET with that error, which
			// shows up as boom.
			client.set("k", "v", r -> {
				throw new IllegalStateException("boom");
			});
			client.get("secret", g -> {
			});
			// Waits up to 5 s for both commands to be recorded on ctx.
			for (int i = 0; i < 250 && ctx.sqlCount < 2; i++)
				Thread.sleep(20);
			TxTrace.endTx(ctx, null);
			line = readUntil(in, "TxRecord");
			assertTrue(line.contains("127.0.0.1:6379 SET [?,?] [k,v]") && line.contains("GET [?] [****]") && line.contains("boom"), line);
			Thread.sleep(1100);
			VertxStatRedisClientCollector.getInstance().trigger(System.currentTimeMillis());
			line = readUntil(in, "category=vertx_redis_client");
			// GET counts the outside call and secret. SET counts only the call inside the
			// transaction.
			assertTrue(line.contains("command=[GET, SET]") && line.contains("redis_count=[2, 1]"), line);
			vertx.close();
		}
	}

	/**
	 * Skips lines until one contains part. End of stream fails the test.
	 */
	static String readUntil(BufferedReader in, String part) throws Exception {
		for (String line; (line = in.readLine()) != null;)
			if (line.contains(part))
				return line;
		throw new AssertionError("no " + part);
	}
}
