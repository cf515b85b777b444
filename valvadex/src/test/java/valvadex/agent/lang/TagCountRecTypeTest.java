package valvadex.agent.lang;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valvadex.lang.pack.TagCountPack;

class TagCountRecTypeTest {
	@Test
	void foldedOnlyForTypesTwoAndThree() {
		TagCountPack p = new TagCountPack();
		// A pack without !rectype is not folded. Only the two FOLD types count as folded.
		assertFalse(TagCountRecType.isFolded(p));
		p.tags.put("!rectype", TagCountRecType.FOLD_WITH_ID);
		assertTrue(TagCountRecType.isFolded(p));
		p.tags.put("!rectype", TagCountRecType.FOLD_PK_WITH_ID);
		assertTrue(TagCountRecType.isFolded(p));
		p.tags.put("!rectype", TagCountRecType.PLAT_PK);
		assertFalse(TagCountRecType.isFolded(p));
	}
}
