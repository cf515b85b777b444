package valvadex.perfx.sys.linux;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.sys.PerfXSystem;
import valvadex.util.CastUtil;

public class LinuxDiskInodeUsage {
	/**
	 * One "disk_inode" pack per local file system on a /dev device (each device once), plus the
	 * root file system whatever it is (overlay in a container), read from `df -i -P -l`.
	 */
	public static void send() {
		try {
			// -P prints one line per file system and -l keeps local ones; stderr is merged, so its
			// output cannot fill an unread pipe.
			Process proc = new ProcessBuilder("df", "-i", "-P", "-l").redirectErrorStream(true).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			Set<String> seen = new HashSet<String>();
			long now = System.currentTimeMillis();
			// Skips the header line.
			in.readLine();
			for (String line; (line = in.readLine()) != null;) {
				// The limit of 6 keeps a mount point containing spaces whole in t[5].
				String[] t = line.trim().split("\\s+", 6);
				// seen lists devices already sent, so each goes once.
				if (t.length < 6 || !(t[0].startsWith("/dev/") || t[5].equals("/")) || !seen.add(t[0]))
					continue;
				long total = CastUtil.clong(t[1]), used = CastUtil.clong(t[2]);
				// Skips file systems reporting no inodes, which also avoids dividing by zero.
				if (total <= 0)
					continue;
				TagCountPack p = new TagCountPack();
				p.category = "disk_inode";
				p.time = now;
				PerfXSystem.setTagAgentInfo(p);
				p.putTag("fs", t[0]);
				p.putTag("mount", t[5]);
				p.fields.put("total", total);
				p.fields.put("used", used);
				p.fields.put("free", CastUtil.clong(t[3]));
				// Example: 250 used of 1000 gives 25.0.
				p.fields.put("percent", used * 100f / total);
				DataPackSender.send(p);
			}
			proc.waitFor();
		} catch (Exception e) {
			Logger.println("DiskInode", 60, e.toString());
		}
	}
}
