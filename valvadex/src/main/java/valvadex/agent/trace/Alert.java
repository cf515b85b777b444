/*
 * Sends a threshold alert as a TagCountPack with category "event", an alert tag naming the metric,
 * and the measured value, directly through DataPackSender.
 */
package valvadex.agent.trace;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;

public class Alert {
	public static void cpuRate(float cpu) {
		send("cpu", cpu);
	}

	public static void diskRate(float disk) {
		send("disk", disk);
	}

	private static void send(String alert, float value) {
		TagCountPack p = new TagCountPack();
		p.time = System.currentTimeMillis();
		p.category = "event";
		p.putTag("alert", alert);
		p.fields.put("value", value);
		DataPackSender.send(p);
	}
}
