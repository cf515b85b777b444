/*
 * PII mask settings copied from Configure by apply, which also keeps the Configure so the per-id
 * getters can read keys built at call time; e.g. getSqlProperty("a", "b") reads pii_mask_sql.a.b.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfPIIMask {
	public static String pii_mask_logsink_items = "";
	public static String pii_mask_logsink_replace = "****";
	public static String pii_mask_sql_items = "";
	public static String pii_mask_sql_replace = "****";
	private static Configure conf;

	public static void apply(Configure c) {
		// The getters read through this field, so apply must run before they are used.
		conf = c;
		pii_mask_logsink_items = conf.getValue("pii_mask_logsink_items", "");
		pii_mask_logsink_replace = conf.getValue("pii_mask_logsink_replace", "****");
		pii_mask_sql_items = conf.getValue("pii_mask_sql_items", "");
		pii_mask_sql_replace = conf.getValue("pii_mask_sql_replace", "****");
	}

	public static String getLogSinkProperty(String id, String key) {
		return conf.getValue("pii_mask_logsink." + id + "." + key);
	}

	public static String getSqlProperty(String id, String key) {
		return conf.getValue("pii_mask_sql." + id + "." + key);
	}
}
