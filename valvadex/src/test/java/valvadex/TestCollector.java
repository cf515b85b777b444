package valvadex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import valvadex.agent.Configure;

/**
 * Listens where DataPackSender sends, for the whole test JVM, and hands out the lines it reads.
 */
public class TestCollector {
	static final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	static int port;

	static synchronized void start() throws Exception {
		// One server per JVM; later calls reuse its port.
		if (port > 0)
			return;
		// Port 0 picks any free port.
		ServerSocket server = new ServerSocket(0);
		port = server.getLocalPort();
		Thread t = new Thread(() -> {
			// Serves one connection at a time and keeps accepting, so a sender that reconnects is
			// still read.
			while (true) {
				try (Socket s = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"))) {
					for (String line; (line = in.readLine()) != null;)
						lines.add(line);
				} catch (Exception e) {
				}
			}
		});
		// A daemon thread, so it never keeps the test JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/** Applies the settings key, value, ... with server_port pointing here. */
	public static Configure apply(String... kv) throws Exception {
		start();
		Properties p = new Properties();
		// Set first, so kv may override it; kv is read in pairs.
		p.setProperty("server_port", String.valueOf(port));
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		Configure conf = Configure.getInstance();
		conf.apply(p);
		return conf;
	}

	/** The next line that contains text, waiting up to 10 s; null when none came. */
	public static String next(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// One deadline for all polls; lines that don't match are consumed and lost.
		for (String s; (s = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (s.contains(text))
				return s;
		}
		return null;
	}
}
