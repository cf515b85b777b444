/*
 * Record-type codes kept in a tag-count pack's "!rectype" tag; isFolded is true only for the two
 * folded codes, 2 and 3.
 */
package valvadex.agent.lang;

import valvadex.lang.pack.TagCountPack;

public class TagCountRecType {
    public final static int PLAT_DEFAULT = 1;
    public final static int FOLD_WITH_ID = 2;
    public final static int FOLD_PK_WITH_ID = 3;
    public final static int PLAT_PK = 4;
    public static boolean isFolded(TagCountPack p) {
        int recType = p.tags.getInt("!rectype");
        return FOLD_WITH_ID == recType || FOLD_PK_WITH_ID == recType;
    }

}
