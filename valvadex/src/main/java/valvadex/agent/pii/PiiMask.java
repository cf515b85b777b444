/*
 * Holds the PII masking rules built from configuration: lists of PiiItem rules keyed by log sink
 * category, and regex patterns for SQL bind parameters. update rebuilds each set only when its
 * config string changed, building new collections before swapping them into the static fields.
 * parseLogSink runs every rule of a pack's category in order. parseSqlP1 and parseSqlP2 replace a
 * whole parameter with the mask text when any pattern fully matches, and cache each outcome in a
 * separate pair of sets.
 */
package valvadex.agent.pii;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPIIMask;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.IntLinkedSet;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class PiiMask {
    static StringKeyLinkedMap<List<PiiItem>> table = new StringKeyLinkedMap<List<PiiItem>>();
    static List<Pattern> sqlMask = new ArrayList<>();

    /**
     * Last applied config strings; the update methods compare against them to skip rebuilding when
     * nothing changed.
     */
    static String confLogSink = "";
    static String confSql = "";

    public static void update() {
        updateLogSink();
        updateSql();
    }

    private static void updateLogSink() {
        String val = StringUtil.trimToEmpty(ConfPIIMask.pii_mask_logsink_items);
        if (val.equals(confLogSink)) {
            return;
        }
        confLogSink = val;

        // intern creates a category's list through this create override on first use, so rules
        // with the same category collect in one list.
        StringKeyLinkedMap<List<PiiItem>> tmp = new StringKeyLinkedMap<List<PiiItem>>() {
            @Override
            protected List<PiiItem> create(String key) {
                return new ArrayList<PiiItem>();
            }
        };
        String[] ids = StringUtil.tokenizer(val, ",");
        for (String id : ids) {
            String category = ConfPIIMask.getLogSinkProperty(id, "category");
            String pattern = ConfPIIMask.getLogSinkProperty(id, "pattern");
            String field = ConfPIIMask.getLogSinkProperty(id, "field");

            // An entry missing its category or pattern, or with a bad regex, is logged and
            // skipped; the other entries still load.
            if (StringUtil.isEmpty(category) || StringUtil.isEmpty(pattern)) {
                Logger.println("logsink pii config for [" + id + "] is empty or invalid");
            } else {
                try {
                    PiiItem pm = new PiiItem(field, pattern);
                    tmp.intern(category).add(pm);
                } catch (PatternSyntaxException e) {
                    Logger.println("logsink pii config for [" + id + "] is invalid: " + e.getMessage());
                }
            }
        }
        // The table is replaced only after it is fully built.
        table = tmp;
    }

    public static void updateSql() {
        String val = StringUtil.trimToEmpty(ConfPIIMask.pii_mask_sql_items);
        if (val.equals(confSql)) {
            return;
        }
        confSql = val;

        List<Pattern> tmp = new ArrayList<Pattern>();
        String[] ids = StringUtil.tokenizer(val, ",");
        for (String id : ids) {
            String pattern = ConfPIIMask.getSqlProperty(id, "pattern");

            if (StringUtil.isEmpty(pattern)) {
                Logger.println("sql pii config for [" + id + "] is empty or invalid");
            } else {
                try {
                    Pattern pm = Pattern.compile(pattern);
                    tmp.add(pm);
                } catch (PatternSyntaxException e) {
                    Logger.println("sql pii config for [" + id + "] is invalid: " + e.getMessage());
                }
            }
        }

        sqlMask = tmp;
        // The cached match results were computed with the old patterns, so they are cleared.
        sql_p1_has.clear();
        sql_p1_not.clear();
        sql_p2_has.clear();
        sql_p2_not.clear();
    }

    public static void parseLogSink(LogSinkPack p) {
        // Packs whose category has no rules pass through unchanged.
        List<PiiItem> list = table.get(p.category);
        if (list == null) {
            return;
        }

        for (PiiItem pm : list) {
            pm.mask(p);
        }
    }
    /**
     * These caches remember, per SQL hash, parameter value and parameter position, whether the
     * value matched; they are cleared when the patterns change.
     * Each is capped at 5000 entries.
     */
    private static IntLinkedSet sql_p1_has = new IntLinkedSet().setMax(5000);
    private static IntLinkedSet sql_p1_not = new IntLinkedSet().setMax(5000);
    private static IntLinkedSet sql_p2_has = new IntLinkedSet().setMax(5000);
    private static IntLinkedSet sql_p2_not = new IntLinkedSet().setMax(5000);

    /**
     * Returns the parameter unchanged when no SQL patterns are loaded or the parameter is empty.
     */
    public static String parseSqlP1(int sqlHash, String param) {
        if (sqlMask.size() == 0 || StringUtil.isEmpty(param)) {
            return param;
        }
        return exec(sqlHash, param, sql_p1_has, sql_p1_not);
    }

    public static String parseSqlP2(int sqlHash, String param) {
        if (sqlMask.size() == 0 || StringUtil.isEmpty(param)) {
            return param;
        }
        return exec(sqlHash, param, sql_p2_has, sql_p2_not);
    }

    private static String exec(int sqlHash, String param, IntLinkedSet sql_has, IntLinkedSet sql_not) {
        // The cache key mixes the SQL hash with the parameter's hash, with int wrap on overflow.
        // Example: sqlHash 7 and param "a" (hashCode 97) give 7*31+97 = 314.
        int key = sqlHash * 31 + param.hashCode();
        if (sql_not.contains(key)) {
            return param;
        }

        if (sql_has.contains(key)) {
            return ConfPIIMask.pii_mask_sql_replace;
        }

        // The first full match masks the whole parameter and records the key in the has set; if
        // nothing matches, the key goes to the not set.
        for (Pattern m : sqlMask) {
            Matcher match = m.matcher(param);
            if (match.matches()) {
                sql_has.put(key);
                return ConfPIIMask.pii_mask_sql_replace;
            }
        }
        sql_not.put(key);
        return param;
    }
}
