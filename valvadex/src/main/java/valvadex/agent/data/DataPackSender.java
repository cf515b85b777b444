/*
 * Writes each pack's toString text plus a newline, as UTF-8, to one static socket that is opened
 * from Configure on first use. send is synchronized, so lines from different threads never
 * interleave.
 */
package valvadex.agent.data;

import java.io.OutputStream;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.lang.pack.Pack;

/**
 * Sends each pack as one text line over TCP to server_host:server_port, reconnecting when the line
 * drops.
 */
public class DataPackSender {
	private static Socket socket;
	private static OutputStream out;

	public static synchronized void send(Pack p) {
		byte[] line = (p + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// There are two tries. The first failure closes the socket and reconnects without logging;
		// only a second failure is logged.
		for (int i = 0; i < 2; i++) {
			try {
				if (socket == null) {
					Configure conf = Configure.getInstance();
					socket = new Socket(conf.server_host, conf.server_port);
					out = socket.getOutputStream();
					// Stores this connection's local address in SecurityMaster.
					SecurityMaster.getInstance().IP = socket.getLocalAddress().getAddress();
				}
				out.write(line);
				out.flush();
				return;
			} catch (Exception e) {
				close();
				if (i > 0)
					Logger.println("DataPackSender", 10, e.toString());
			}
		}
	}

	private static void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
		socket = null;
	}
}
