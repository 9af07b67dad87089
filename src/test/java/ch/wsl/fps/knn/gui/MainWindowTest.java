/*
 * GUI tests of MainWindow that start the application with a CSV or knnx path as its argument and
 * drive it with TestFX clicks and typing, finding nodes by their ids. The shared three-row CSV is
 * small enough to check every statistic, distance, rank and estimate by hand. Helpers read the
 * first item of a summary table, the ranks of the data table in its current order and the
 * distances of the statistics table. File dialogs are filled in through xdotool processes, so
 * those tests need xdotool and an X display, and each test's stage and application are torn down
 * afterwards.
 */
package ch.wsl.fps.knn.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.wsl.fps.knn.ZipFileHelper;
import ch.wsl.fps.knn.gui.table.KnnTableRow;
import ch.wsl.fps.knn.gui.table.MainTableColumn;
import ch.wsl.fps.knn.gui.table.RowMetricsEntry;
import ch.wsl.fps.knn.model.PersistentSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javafx.application.Application;
import javafx.css.PseudoClass;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.ScatterChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn.SortType;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.robot.Motion;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Extending FxRobot supplies lookup, clickOn, type and the other robot methods used unqualified
 * below.
 */
class MainWindowTest extends FxRobot {

    // x: mean 4, s = 2, r(x, y) = 0.5; with x = 2.8 the distances are |x - 2.8| / 4 = 0.8, 0.2, 0.3
    private static final String CSV = "x;z;y;name;Standort;Bewirtschaftung\n6;100;20;a;Alp;steil\n2;0;10;b;Tal;flach\n4;50;30;c;Hang;steil\n";

    @TempDir
    Path dir;
    private Stage stage;
    private Application app;

    /**
     * The file path is the application's only argument; the path is returned so callers can
     * compare it with the window title.
     */
    private Path start(Path file) throws Exception {
        stage = FxToolkit.registerPrimaryStage();
        app = FxToolkit.setupApplication(MainWindow.class, file.toString());
        // A project's sort is restored by a deferred call.
        WaitForAsyncUtils.waitForFxEvents();
        return file;
    }

    private Path csv(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content);
    }

    @AfterEach
    void stop() throws Exception {
        // Stages are cleaned up before the application instance that owned them.
        FxToolkit.cleanupStages();
        FxToolkit.cleanupApplication(app);
    }

    private TableView<KnnTableRow> table(String id) {
        return lookup(id).queryTableView();
    }

    /**
     * The summary tables are read through their item 0 only; the value comes from a property of
     * that row.
     */
    private Object cell(String tableId, String title) {
        return table(tableId).getItems().get(0).getCellValueForColumn(title).get();
    }

    /**
     * Uses the formatted text, so numbers compare as shown, e.g. "4" rather than 4.0.
     */
    private String cellText(String tableId, String title) {
        return table(tableId).getItems().get(0).getCellStringForColumn(title).get();
    }

    /**
     * findAny().get() throws NoSuchElementException if no column has the title.
     */
    private MainTableColumn column(String title) {
        return (MainTableColumn) table("#tblCsv").getColumns().stream()
                .filter(col -> ((MainTableColumn) col).getTitle().equals(title)).findAny().get();
    }

    private List<Integer> csvRanks() {
        return table("#tblCsv").getItems().stream().map(row -> row.rankProperty().get()).collect(Collectors.toList());
    }

    private TableView<RowMetricsEntry> statistics() {
        return lookup("#tblStatistics").queryTableView();
    }

    /**
     * Reads the content text of the first dialog pane found, so only one alert should be open.
     */
    private String alertText() {
        return lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
    }

    /**
     * VERTICAL_FIRST moves the pointer down the open menu before moving sideways to the item.
     */
    private void menu(String item) {
        clickOn("Datei");
        clickOn(item, Motion.VERTICAL_FIRST);
    }

    private void chooseTarget(String title) {
        clickOn("#cmbZielgroesse");
        clickOn(lookup(".list-cell").match(LabeledMatchers.hasText(title)).queryAs(Node.class));
    }

    /**
     * The event row edits through a TextField set as the graphic of the cell whose column header
     * text equals the title.
     */
    private TextField eventField(String title) {
        TableCell<?, ?> cell = from(lookup("#tblSchaetzereignis")).lookup((Node n) -> n instanceof TableCell
                && title.equals(((TableCell<?, ?>) n).getTableColumn().getText())).queryAs(TableCell.class);
        return (TextField) cell.getGraphic();
    }

    /**
     * Ctrl+A and Backspace empty the field first, so the new text replaces rather than extends the
     * old value.
     */
    private void replaceText(Node field, String text) {
        clickOn(field).push(KeyCode.CONTROL, KeyCode.A).type(KeyCode.BACK_SPACE).write(text);
    }

    /**
     * Enter commits the typed text to the spinner's value; typing alone leaves the editor text
     * uncommitted.
     */
    private void setK(int k) {
        replaceText(lookup("#txtParamK").queryAs(Spinner.class).getEditor(), String.valueOf(k));
        type(KeyCode.ENTER);
    }

    /**
     * Leaves y as target, x as the only ticked column and 2.8 as the event value, the state the
     * estimate and rank checks below are computed for.
     */
    private void estimateYFromX() {
        chooseTarget("y");
        clickOn(column("x").getChkHeader());
        replaceText(eventField("x"), "2.8");
    }

    @Test
    void openCsvShowsRowsAndColumnStatistics() throws Exception {
        start(csv("d.csv", CSV));

        // Mean of x is (6 + 2 + 4) / 3 = 4 and its sample deviation is sqrt((4 + 4 + 0) / 2) = 2;
        // y gives mean 20 and sqrt((0 + 100 + 100) / 2) = 10, matching the checks below.
        assertEquals(3, table("#tblCsv").getItems().size());
        assertEquals(List.of("x", "z", "y", "name", "Standort", "Bewirtschaftung"), table("#tblCsv").getColumns().stream()
                .map(col -> ((MainTableColumn) col).getTitle()).collect(Collectors.toList()));
        assertEquals("4", cellText("#tblAvg", "x"));
        assertEquals("20", cellText("#tblAvg", "y"));
        assertEquals("2", cellText("#tblStdAbw", "x"));
        assertEquals("10", cellText("#tblStdAbw", "y"));
        // The text column cannot be ticked, while a numeric one can.
        assertTrue(column("name").getChkHeader().isDisabled());
        assertFalse(column("x").getChkHeader().isDisabled());
        // The one-row tables must fit without a vertical scroll bar.
        for (String id : List.of("#tblKorrelationskoeff", "#tblAvg", "#tblStdAbw", "#tblSchaetzereignis")) {
            assertFalse(MainWindowHelper.getScrollBar(table(id), Orientation.VERTICAL).isVisible(), id);
        }
    }

    @Test
    void openCsvWithDuplicateTitleShowsError() throws Exception {
        start(csv("dup.csv", "a;b;a\n1;2;3\n"));

        assertTrue(alertText().contains("Die Kopfzeile enthält den folgenden Titel mehrmals:\n \"a\""), alertText());
    }

    @Test
    void choosingTargetFillsCorrelationRow() throws Exception {
        start(csv("d.csv", CSV));

        chooseTarget("y");

        // Products of deviations sum to 0 + 20 + 0 = 20 over sqrt(8 * 200) = 40, giving 0.5; y
        // with itself gives 1 and the text column shows a blank.
        assertEquals("0.5", cellText("#tblKorrelationskoeff", "x"));
        assertEquals("1", cellText("#tblKorrelationskoeff", "y"));
        assertEquals(" ", cellText("#tblKorrelationskoeff", "name"));
    }

    @Test
    void eventValuesGiveEstimateRanksAndChart() throws Exception {
        start(csv("d.csv", CSV));

        estimateYFromX();

        // k = 8 takes all rows: (20 / 1.8 + 10 / 1.2 + 30 / 1.3) / (1 / 1.8 + 1 / 1.2 + 1 / 1.3)
        assertEquals(19.703, (Double) cell("#tblSchaetzereignis", "y"), 1e-3);
        // Ranks follow the distances per row: a 0.8 is 3rd, b 0.2 is 1st, c 0.3 is 2nd; the
        // statistics table still lists rows in file order.
        assertEquals(List.of(3, 1, 2), csvRanks());
        assertEquals(List.of("0.8", "0.2", "0.3"), statistics().getItems().stream()
                .map(e -> e.formattedDistanzProperty().get()).collect(Collectors.toList()));

        setK(2);

        // k = 2 keeps rows b and c: (10 / 1.2 + 30 / 1.3) / (1 / 1.2 + 1 / 1.3) = 19.6.
        assertEquals(19.6, (Double) cell("#tblSchaetzereignis", "y"), 1e-9);
        ScatterChart<?, ?> chart = lookup(".chart").queryAs(ScatterChart.class);
        // After k drops to 2, series 1 and 2 of the chart hold 2 and 1 points, the three data rows
        // in all.
        assertEquals(2, chart.getData().get(1).getData().size());
        assertEquals(1, chart.getData().get(2).getData().size());

        // Emptying the x value and calculating must raise an alert that names x and leave the
        // statistics table empty.
        replaceText(eventField("x"), "");
        clickOn("#btnCalc");

        assertTrue(alertText().endsWith("in das Schätzereignis ein:\n\nx"), alertText());
        assertTrue(statistics().getItems().isEmpty());
    }

    @Test
    void sortingStatisticsReordersCsvRows() throws Exception {
        start(csv("d.csv", CSV));
        estimateYFromX();

        // Clicking the header sorts by distance ascending, and the data table takes the same
        // order, so both read 1, 2, 3.
        clickOn("Distanz");

        assertEquals(List.of(1, 2, 3), statistics().getItems().stream()
                .map(e -> e.rankProperty().get()).collect(Collectors.toList()));
        assertEquals(List.of(1, 2, 3), csvRanks());
    }

    /**
     * Loading the CSV through ZipFileHelper gives save its data; the settings repeat
     * estimateYFromX with k = 2 and a descending sort on column 1.
     */
    private Path project() throws Exception {
        ZipFileHelper.loadFromCsv(csv("d.csv", CSV).toString());
        PersistentSettings settings = new PersistentSettings();
        settings.setZielgroesse("y");
        settings.setK(2);
        settings.setSelectedColumns(List.of("x"));
        settings.setSchaetzereignis(Map.of("x", 2.8));
        settings.setSortedColumnNr(1);
        settings.setSortOrder(SortType.DESCENDING);
        Path knnx = dir.resolve("p.knnx");
        ZipFileHelper.save(knnx.toString(), settings);
        return knnx;
    }

    @Test
    void projectRestoresSettingsAndSaveClearsUnsavedMark() throws Exception {
        Path knnx = start(project());

        assertEquals("y", lookup("#cmbZielgroesse").queryAs(ComboBox.class).getValue());
        assertEquals(2, lookup("#txtParamK").queryAs(Spinner.class).getValue());
        assertTrue(column("x").getChkHeader().isSelected());
        assertEquals(2.8, (Double) cell("#tblSchaetzereignis", "x"), 1e-9);
        assertEquals(19.6, (Double) cell("#tblSchaetzereignis", "y"), 1e-9);
        // The restored sort is descending on Distanz, so the data table reads ranks 3, 2, 1.
        assertEquals("Distanz", statistics().getSortOrder().get(0).getText());
        assertEquals(List.of(3, 2, 1), csvRanks());
        assertEquals("WSL-kNN - " + knnx, stage.getTitle());

        setK(1);

        // k = 1 keeps only the nearest row b, whose y is 10; the changed setting adds "*" to the
        // title.
        assertEquals(10.0, (Double) cell("#tblSchaetzereignis", "y"), 1e-9);
        assertEquals("WSL-kNN - " + knnx + "*", stage.getTitle());

        menu("Projekt speichern");

        assertEquals("WSL-kNN - " + knnx, stage.getTitle());
        // Reads settings.ini straight from the zip to show the saved file now holds k = 1.
        try (ZipFile zip = new ZipFile(knnx.toFile())) {
            assertEquals(1, PersistentSettings.read(zip.getInputStream(zip.getEntry("settings.ini"))).getK());
        }
    }

    private void chooseFile(String dialogTitle, Path file) throws Exception {
        menu(dialogTitle + "...");
        // Xvfb has no window manager, so xdotool moves the keyboard focus to the file dialog and back.
        new ProcessBuilder("xdotool", "search", "--sync", "--name", dialogTitle, "windowfocus", "--sync",
                "type", "--delay", "50", file.toString()).inheritIO().start().waitFor();
        // Return confirms the typed path, then focus goes back to the window whose title starts
        // with "WSL-kNN".
        new ProcessBuilder("xdotool", "sleep", "0.5", "key", "Return", "sleep", "0.5",
                "search", "--name", "^WSL-kNN", "windowfocus").inheritIO().start().waitFor();
        // xdotool focuses at the current server time; a later key press lets the next shown window take the focus.
        push(KeyCode.SHIFT);
    }

    /**
     * The data table is first sorted by z; loading the project must replace that sort with the
     * saved Distanz sort.
     */
    @Test
    void openingAProjectWhileTheCsvTableIsSortedRestoresTheSavedSort() throws Exception {
        start(csv("d.csv", CSV));
        // The header's right edge, beside its checkbox, sorts the column.
        Node header = from(lookup("#tblCsv")).lookup((Node n) -> n instanceof TableColumnHeader
                && ((TableColumnHeader) n).getTableColumn() == column("z")).query();
        // Clicks 3 pixels left of the header's right edge, away from the header checkbox.
        clickOn(point(header).atPosition(Pos.CENTER_RIGHT).atOffset(new Point2D(-3, 0)));
        assertTrue(table("#tblCsv").getSortOrder().contains(column("z")));

        Path knnx = project();
        chooseFile("Projekt laden", knnx);
        // The project loads after the dialog closes, so the test waits until the title shows the
        // new path.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> stage.getTitle().equals("WSL-kNN - " + knnx));
        WaitForAsyncUtils.waitForFxEvents();

        assertEquals("Distanz", statistics().getSortOrder().get(0).getText());
        assertEquals(List.of(3, 2, 1), csvRanks());
    }

    @Test
    void openingASecondFileForgetsTheTickedColumns() throws Exception {
        Path file = start(csv("d.csv", CSV));
        chooseTarget("y");
        MainTableColumn ticked = column("x");
        clickOn(ticked.getChkHeader());
        // Calculating without an event value opens an alert, which OK closes.
        clickOn("#btnCalc");
        clickOn("OK");

        chooseFile("CSV-Datei importieren", file);
        // Reopening the same file builds new column objects, so the wait ends once the previously
        // ticked one is gone.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !table("#tblCsv").getColumns().contains(ticked));
        WaitForAsyncUtils.waitForFxEvents();
        chooseTarget("y");

        assertTrue(statistics().getItems().isEmpty());
        assertNull(cell("#tblSchaetzereignis", "y"));
        clickOn(column("z").getChkHeader());
        // Ticking z must not mark x's event field as needing a value, showing x's old tick was
        // dropped.
        assertFalse(eventField("x").getPseudoClassStates().contains(PseudoClass.getPseudoClass("table-cell-highlight")));
    }

    @Test
    void chartInfoAndExitDialogs() throws Exception {
        start(project());

        doubleClickOn(".chart");

        // Double-clicking the chart opens a second window holding a larger copy, so two charts
        // exist.
        assertEquals(2, lookup(".chart").queryAll().size());
        Stage enlarged = (Stage) listTargetWindows().stream().filter(w -> w != stage).findAny().get();
        interact(enlarged::close);

        clickOn("Hilfe");
        clickOn("Info", Motion.VERTICAL_FIRST);

        assertTrue(alertText().startsWith("WSL-kNN v.2.0 BETA"), alertText());
        clickOn("OK");

        // Changing k from the saved 2 makes the project unsaved, so Exit asks; Cancel must keep
        // the window and its "*" mark.
        setK(3);
        menu("Beenden");
        clickOn("Abbrechen");

        assertTrue(stage.isShowing());
        assertTrue(stage.getTitle().endsWith("*"));
    }
}
