/*
 * Round-trips PersistentSettings by writing to a StringWriter and reading it back from UTF-8
 * bytes. Titles with leading and trailing spaces must come back unchanged in both the selected
 * columns and the event values. A target never set stays null, and a sorted column number of -1
 * with no sort order reads back as -1 and null.
 */
package ch.wsl.fps.knn.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PersistentSettingsTest {

	@Test
	void writeThenReadKeepsTitlesWithSpacesAndMissingTargetAndSortAsNull() throws Exception {
		PersistentSettings settings = new PersistentSettings();
		settings.setK(5);
		// The spaces belong to the title and must not be trimmed when read.
		settings.setSelectedColumns(List.of(" x "));
		settings.setSchaetzereignis(Map.of(" x ", 1.5));
		settings.setSortedColumnNr(-1);
		StringWriter writer = new StringWriter();

		settings.write(writer);
		PersistentSettings read = PersistentSettings.read(
				new ByteArrayInputStream(writer.toString().getBytes(StandardCharsets.UTF_8)));

		assertNull(read.getZielgroesse());
		assertEquals(5, read.getK());
		assertEquals(List.of(" x "), read.getSelectedColumns());
		assertEquals(Map.of(" x ", 1.5), read.getSchaetzereignis());
		assertEquals(-1, read.getSortedColumnNr());
		assertNull(read.getSortOrder());
	}
}
