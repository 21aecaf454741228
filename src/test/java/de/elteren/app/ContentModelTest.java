package de.elteren.app;

import static org.junit.Assert.assertEquals;

import de.elteren.app.elements.Audio;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import utils.Utils;

/**
 * The content model without Android: SQL literals as SQLite reads them, the values of types and
 * elements.
 */
public class ContentModelTest {

	@Test
	public void sqlLiteralsAreWrittenAsSQLiteReadsThem() {
		// SQLite doubles a quote, and a backslash is a plain character there
		assertEquals("'it''s \\'", QueryGenerator.getValue("it's \\"));
		assertEquals("= 'it''s \\'", Utils.getWhereValue("it's \\"));
		// only LIKE knows wildcards, escaped with the backslash its ESCAPE names
		assertEquals(" = 'a_b%'", QueryGenerator.getWhereValue("a_b%"));
		assertEquals(" LIKE '%a\\_b\\%\\\\%' ESCAPE '\\'", QueryGenerator.getWhereValue("a_b%\\", true));
	}

	@Test
	public void typesAndElementsKeepTheirValues() {
		Type bold = new Type("bold", Type.BOOLEAN, null, "true");
		bold.setValue("false");
		assertEquals("", bold.value);
		Audio audio = new Audio(null, "1234", "12.3456", "start.png", "stop.png", "a.mp3");
		assertEquals(List.of("start.png", "stop.png"), audio.getTypeValues("icon_start", "icon_stop"));
		assertEquals(Double.valueOf(1234), audio.getDouble("label_start", 2));
		assertEquals(Double.valueOf(12.34), audio.getDouble("label_stop", 2));
		assertEquals(List.of("group", "trk", "poi_outdoor", "edge"), audio.addDefaultPossibleElementNames(new ArrayList<String>(List.of("group"))));
	}
}
