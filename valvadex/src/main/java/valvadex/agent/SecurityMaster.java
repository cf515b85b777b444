/*
 * Holds the agent's object name, created once on first use: the oname setting when it is
 * non-empty, else the local host name, or "localhost" if that lookup fails, joined by "-" to the
 * process id.
 */
package valvadex.agent;

import java.net.InetAddress;

import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class SecurityMaster {
	private static SecurityMaster instance;

	public static synchronized SecurityMaster getInstance() {
		if (instance == null)
			instance = new SecurityMaster();
		return instance;
	}

	public byte[] IP = new byte[4];
	public String ONAME;

	private SecurityMaster() {
		ONAME = Configure.getInstance().getValue("oname");
		if (StringUtil.isEmpty(ONAME)) {
			String host;
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				host = "localhost";
			}
			ONAME = host + "-" + SysJMX.getProcessPID();
		}
	}
}
