/*
 * Tests ZipFileHelper's CSV import and its knnx project round trip, writing every input file into
 * a JUnit temp directory. The parameterized test feeds one small table with each of three
 * delimiters and checks the detected titles, column types and values; the rejection test checks
 * only the start of each exception message. In the round trip, save receives only a path and
 * settings, so the data it writes is whatever the preceding loadFromCsv call left in
 * ZipFileHelper, and those two calls must run in that order.
 */
package ch.wsl.fps.knn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.wsl.fps.knn.model.InvalidInputFormatException;
import ch.wsl.fps.knn.model.KnnInputData;
import ch.wsl.fps.knn.model.KnnInputData.DataType;
import ch.wsl.fps.knn.model.PersistentSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TableColumn.SortType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ZipFileHelperTest {

    @TempDir
    Path dir;

    /**
     * Writes the content as UTF-8 and returns the path; the tests vary the extension (".CSV",
     * ".txt"), so loading does not depend on a lowercase ".csv" name.
     */
    private Path csv(String name, String content) throws IOException {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * ZipFileHelper is used through static calls, so its temp file outlives each test and is
     * removed once after all of them.
     */
    @AfterAll
    static void deleteTempFile() {
        ZipFileHelper.deleteTempFile();
    }

    @ParameterizedTest
    @ValueSource(strings = {";", ",", "\t"})
    void loadFromCsvDetectsDelimiterAndWidensColumnTypes(String d) throws Exception {
        // Column a holds only integers; b mixes "2" and "2.5" and widens to DOUBLE; name mixes
        // letters with "7" and becomes TEXT, so one numeric value does not make a column numeric.
        String content = String.join(d, "a", "b", "name") + "\n"
                + String.join(d, "1", "2", "x") + "\n"
                + String.join(d, "3", "2.5", "y") + "\n"
                + String.join(d, "5", "4", "7") + "\n";
        KnnInputData data = ZipFileHelper.loadFromCsv(csv("d.CSV", content).toString());

        assertEquals(Arrays.asList("a", "b", "name"), data.getTitles());
        assertEquals(Arrays.asList(DataType.INTEGER, DataType.DOUBLE, DataType.TEXT), data.getDataTypes());
        assertEquals(3, data.getDataRows().size());
        // Row index 1 is the second data row, "3", "2.5", "y", so column b yields 2.5.
        assertEquals(2.5, data.getDataRows().get(1).getCell(data.getDataColumn("b")).getCalcValue());
    }

    @Test
    void loadFromCsvRejectsInvalidFilesWithMessage() throws Exception {
        assertRejected("a;b;a\n1;2;3\n", "Die Kopfzeile enthält den folgenden Titel mehrmals:\n \"a\"");
        // The third line has three fields against a two-field header, and the message counts it as
        // entry 2, the second data row.
        assertRejected("a;b\n1;2\n3;4;5\n", "Eintrag Nr. 2 in CSV-Datei hat nicht die selbe Anzahl Felder wie die Kopfzeile!");
        // A one-column file is refused; the expected text is only the start of a longer message.
        assertRejected("a\n1\n2\n", "Entweder enthält die CSV-Datei nur eine Spalte");
        assertRejected("", "CSV-Datei enthält keine Daten.");
    }

    /**
     * Every call overwrites the same "bad.csv", and the actual message is passed as the failure
     * text so a mismatch shows what was thrown.
     */
    private void assertRejected(String content, String message) throws IOException {
        String path = csv("bad.csv", content).toString();
        InvalidInputFormatException e = assertThrows(InvalidInputFormatException.class, () -> ZipFileHelper.loadFromCsv(path));
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
    }

    @Test
    void saveThenLoadFromKnnXGivesBackDataAndSettings() throws Exception {
        ZipFileHelper.loadFromCsv(csv("d.txt", "a,b,c\n1,2,3\n4,5,6.5\n").toString());
        PersistentSettings settings = new PersistentSettings();
        settings.setZielgroesse("c");
        settings.setK(3);
        settings.setSelectedColumns(Arrays.asList("a", "b"));
        Map<String, Double> schaetzereignis = new HashMap<>();
        schaetzereignis.put("a", 2.5);
        // A null value must survive the save as a key mapped to null, which the checks on "b"
        // below confirm.
        schaetzereignis.put("b", null);
        settings.setSchaetzereignis(schaetzereignis);
        settings.setSortedColumnNr(1);
        settings.setSortOrder(SortType.DESCENDING);
        String knnx = dir.resolve("p.knnx").toString();

        ZipFileHelper.save(knnx, settings);
        ZipFileHelper.InputDataWithSettings loaded = ZipFileHelper.loadFromKnnX(knnx);

        KnnInputData data = loaded.getInputData();
        assertEquals(Arrays.asList("a", "b", "c"), data.getTitles());
        // The cell is found by its title string, since the loaded data holds new column objects.
        assertEquals(6.5, data.getDataRows().get(1).getCell("c").getCalcValue());
        PersistentSettings read = loaded.getSettings();
        assertEquals("c", read.getZielgroesse());
        assertEquals(3, read.getK());
        assertEquals(List.of("a", "b"), read.getSelectedColumns());
        assertEquals(2.5, read.getSchaetzereignis().get("a"));
        assertTrue(read.getSchaetzereignis().containsKey("b"));
        assertNull(read.getSchaetzereignis().get("b"));
        assertEquals(1, read.getSortedColumnNr());
        assertEquals(SortType.DESCENDING, read.getSortOrder());
    }
}
