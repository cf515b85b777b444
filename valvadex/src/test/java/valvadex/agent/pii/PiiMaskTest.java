package valvadex.agent.pii;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import valvadex.TestCollector;
import valvadex.lang.pack.LogSinkPack;

class PiiMaskTest {
	@Test
	void masksLogSinkAndSqlParameters() throws Exception {
		// broken has no pattern and is skipped. mail masks only the user field, and card masks
		// only the content.
		TestCollector.apply("pii_mask_logsink_items", "card,mail,broken", "pii_mask_logsink.card.category", "app",
				"pii_mask_logsink.card.pattern", "\\d{4}-\\d{4}", "pii_mask_logsink.mail.category", "app",
				"pii_mask_logsink.mail.field", "user", "pii_mask_logsink.mail.pattern", "[a-z]+@[a-z.]+",
				"pii_mask_sql_items", "ssn", "pii_mask_sql.ssn.pattern", "\\d{6}-\\d{7}", "pii_mask_sql_replace", "#");
		LogSinkPack p = new LogSinkPack();
		p.category = "app";
		p.content = "card 1234-5678 ok";
		p.fields.put("user", "bob@x.com");
		p.fields.put("other", "bob@x.com");
		PiiMask.parseLogSink(p);
		assertEquals("card **** ok", p.content);
		assertEquals("****", p.fields.get("user"));
		assertEquals("bob@x.com", p.fields.get("other"));

		// The SQL rule replaces a value only when the pattern matches all of it. With the prefix x
		// it does not match, and the value is kept.
		assertEquals("#", PiiMask.parseSqlP1(1, "900101-1234567"));
		assertEquals("x900101-1234567", PiiMask.parseSqlP1(2, "x900101-1234567"));
		assertEquals("#", PiiMask.parseSqlP2(1, "900101-1234567"));
	}

	@Test
	void sqlMaskPerValueAndInvalidPatternsSkipped() throws Exception {
		TestCollector.apply("pii_mask_sql_items", "ssn", "pii_mask_sql.ssn.pattern", "\\d{6}-\\d{7}");
		assertEquals("plain", PiiMask.parseSqlP1(3, "plain"));
		// Without pii_mask_sql_replace, the mask is ****.
		assertEquals("****", PiiMask.parseSqlP1(3, "900101-1234567"));
		// The invalid pattern "(" is skipped in both lists, and the items after it still apply.
		TestCollector.apply("pii_mask_sql_items", "bad,word", "pii_mask_sql.bad.pattern", "(", "pii_mask_sql.word.pattern", "plain",
				"pii_mask_logsink_items", "bad,card", "pii_mask_logsink.bad.category", "app", "pii_mask_logsink.bad.pattern", "(",
				"pii_mask_logsink.card.category", "app", "pii_mask_logsink.card.pattern", "\\d{4}");
		assertEquals("****", PiiMask.parseSqlP1(3, "plain"));
		LogSinkPack p = new LogSinkPack();
		p.category = "app";
		p.content = "pin 1234";
		PiiMask.parseLogSink(p);
		assertEquals("pin ****", p.content);
	}
}
