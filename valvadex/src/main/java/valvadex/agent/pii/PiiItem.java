/*
 * Applies one regex rule to a log sink pack, replacing every match with the configured mask text
 * either in the pack's content or in one named field. The field choice is fixed when the item is
 * built; PiiMask builds the items and calls mask for each pack of the matching category.
 */
package valvadex.agent.pii;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.conf.ConfPIIMask;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.StringUtil;

public class PiiItem {

    // true when masking the content, false when masking a named field
    private boolean isContent;

    public String field;
    public String expr;
    public Pattern pattern;

    public PiiItem(String expr) {
        this(null, expr);
    }

    /**
     * A null or empty field, or "content", targets the content. An invalid regex makes
     * Pattern.compile throw PatternSyntaxException, which PiiMask catches.
     */
    public PiiItem(String field, String pattern) {
        this.field = field;
        this.isContent = StringUtil.isEmpty(field) || "content".equals(field);

        this.expr = pattern;
        this.pattern = Pattern.compile(pattern);
    }
    public void mask(LogSinkPack p) {
        if (isContent) {
            if (StringUtil.isEmpty(p.content)) {
                return;
            }
            Matcher matcher = pattern.matcher(p.content);
            p.content = matcher.replaceAll(ConfPIIMask.pii_mask_logsink_replace);

        } else {
            String text = p.fields.getText(field);
            if (StringUtil.isEmpty(text)) {
                return;
            }
            Matcher matcher = pattern.matcher(text);
            String newText = matcher.replaceAll(ConfPIIMask.pii_mask_logsink_replace);
            // The field is written back only when replacement changed it, so unmatched fields stay
            // as they were.
            if (newText.equals(text) == false) {
                p.fields.put(field, newText);
            }
        }
    }

    /**
     * Unlike mask, which replaces matching substrings, this is true only when the whole string
     * matches.
     */
    public boolean hasMatch(String s) {
        Matcher matcher = pattern.matcher(s);

        return matcher.matches();
    }
}
