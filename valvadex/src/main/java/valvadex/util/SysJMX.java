package valvadex.util;

import java.lang.management.ManagementFactory;

public class SysJMX {
	public static int getProcessPID() {
		// The runtime name has the form pid@host; the part before @ is parsed.
		String name = ManagementFactory.getRuntimeMXBean().getName();
		return CastUtil.cint(name.substring(0, name.indexOf('@')));
	}
}
