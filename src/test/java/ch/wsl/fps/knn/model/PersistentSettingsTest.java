package ch.wsl.fps.knn.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class PersistentSettingsTest {

	@Test
	void writeThenReadKeepsMissingTargetAndSortAsNull() throws Exception {
		PersistentSettings settings = new PersistentSettings();
		settings.setK(5);
		settings.setSelectedColumns(List.of());
		settings.setSchaetzereignis(new HashMap<>());
		settings.setSortedColumnNr(-1);
		StringWriter writer = new StringWriter();

		settings.write(writer);
		PersistentSettings read = PersistentSettings.read(
				new ByteArrayInputStream(writer.toString().getBytes(StandardCharsets.UTF_8)));

		assertNull(read.getZielgroesse());
		assertEquals(5, read.getK());
		assertEquals(List.of(), read.getSelectedColumns());
		assertEquals(-1, read.getSortedColumnNr());
		assertNull(read.getSortOrder());
	}
}
