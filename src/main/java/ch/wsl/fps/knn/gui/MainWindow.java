/*
 * Runs the JavaFX desktop window of a k-nearest-neighbour estimation tool: it loads a CSV file or
 * a zipped project file into a KnnInputData model and shows the rows in a main table, with four
 * single-row tables below it (correlation, average, standard deviation and the estimate row to be
 * filled in) and a rank/distance table beside it. Every title of the input gets exactly one column
 * in each of the five column tables, in the same order, and much of the code finds a column's
 * partner by its index. Choosing a target column recomputes correlations. Changing k, the checked
 * columns or an estimate value goes through tryReCalc to calculate, which runs Calculator and then
 * pushes ranks, distances, the estimated value and the chart data back into the view. The shared
 * sets selectedCols and highlightedSchaetzereignisTableCells feed the markResultInvalid binding,
 * which clears the shown result whenever it becomes invalid.
 */
package ch.wsl.fps.knn.gui;

import ch.wsl.fps.knn.ZipFileHelper;
import ch.wsl.fps.knn.gui.controls.DoubleTextField;
import ch.wsl.fps.knn.gui.table.KnnTableRow;
import ch.wsl.fps.knn.gui.table.MainTableColumn;
import ch.wsl.fps.knn.gui.table.RowMetricsEntry;
import ch.wsl.fps.knn.model.Calculator;
import ch.wsl.fps.knn.model.DataCell;
import ch.wsl.fps.knn.model.DataColumn;
import ch.wsl.fps.knn.model.DataRow;
import ch.wsl.fps.knn.model.InvalidInputFormatException;
import ch.wsl.fps.knn.model.KnnInputData;
import ch.wsl.fps.knn.model.PersistentSettings;
import ch.wsl.fps.knn.model.TargetDataColumn;
import ch.wsl.fps.knn.model.TargetDataRow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableSet;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SortEvent;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

public class MainWindow extends Application
{

// ******************************************************************************************************************************************************
// --- constants -----------------------------------------------------------------------------------------------------------------------------------------
    public static final DecimalFormat GLOBAL_DOUBLE_FORMAT = new DecimalFormat("0.###");

    /**
     * Set on tblStatistics rows whose rank lies between 1 and the current k, so the k nearest rows
     * stand out.
     */
    public static final PseudoClass PSEUDO_CLASS_TABLE_CELL_BOLD = PseudoClass.getPseudoClass("table-cell-bold");
    /**
     * Set on cells of the target column in the single-row tables and the estimate row, and only
     * while that cell's row is not selected and the cell shows something.
     */
    public static final PseudoClass PSEUDO_CLASS_TARGET_COLUMN_CELL = PseudoClass.getPseudoClass("target-column-cell");
    /**
     * Set on cells of checked, non-target columns under the same conditions as the target
     * pseudo-class.
     */
    public static final PseudoClass PSEUDO_CLASS_REFERENCE_COLUMN_CELL = PseudoClass.getPseudoClass("reference-column-cell");
    /**
     * Used only on the text field of the estimate row's target cell, together with the
     * target-column pseudo-class, so that cell can be styled apart from the other target-column
     * cells.
     */
    private static final PseudoClass PSEUDO_CLASS_TARGET_COLUMN_TARGET_CELL = PseudoClass.getPseudoClass("target-column-target-cell");
    /**
     * Marks estimate-row text fields whose column is listed in
     * highlightedSchaetzereignisTableCells, or all of them while that set holds the null marker.
     */
    private static final PseudoClass PSEUDO_CLASS_TABLE_CELL_HIGHLIGHT = PseudoClass.getPseudoClass("table-cell-highlight");

    /**
     * Shown, together with KNN_DATE, only in the info dialog.
     */
    private static final String KNN_VERSION = "2.0 BETA";
    private static final LocalDate KNN_DATE = LocalDate.of(2019, 12, 13);
    /**
     * True when the class was loaded from a resource URL starting with rsrc. main can also switch
     * it on from an argument before launch, which is why it is not final.
     */
    private static boolean LOG_TO_FILE = isStartedFromJar();

// ******************************************************************************************************************************************************
// --- dynamic elements ----------------------------------------------------------------------------------------------------------------------------
// --- view ---
    private Stage stage;
    /**
     * Kept so alerts can take its window as owner and copy its stylesheets.
     */
    private Scene scene;
// --- panelInput ---
    @FXML
    private Pane paneDragOk;
// --- panelZielgroesse ---
    @FXML
    private ComboBox<String> cmbZielgroesse;
// --- panelParamK ---
    @FXML
    private Spinner<Integer> txtParamK;
// --- panelCalc ---
    @FXML
    private Button btnCalc;
// --- panelChart ---
    @FXML
    private Pane panelChart;
    /**
     * Added to panelChart in initControls. It is filled by calculate and emptied by clearResult
     * and clearAllTablesAndChart.
     */
    private final KnnXyChart chart = new KnnXyChart();
// --- panelKurzanleitung ---
    @FXML
    private TextFlow lblSchritt1;
    /**
     * Like lblSchritt1, each step label of the quick guide highlights its matching control through
     * highlightSchritt while the mouse is over it.
     */
    @FXML
    private TextFlow lblSchritt2;
    @FXML
    private TextFlow lblSchritt3;
    @FXML
    private TextFlow lblSchritt4;
    @FXML
    private TextFlow lblSchritt5;
    @FXML
    private TextFlow lblSchritt6;
// --- tabelleErgebnisse ---
    @FXML
    private TableView<RowMetricsEntry> tblStatistics;
    @FXML
    private TableColumn<RowMetricsEntry, Number> colRank;
    @FXML
    private TableColumn<RowMetricsEntry, String> colDistanz;
    /**
     * Its visibility follows the horizontal scroll bar of tblCsv only while the vertical scroll
     * bars are bound.
     */
    @FXML
    private Label lblPlaceholder;
// --- panelTables ---
    @FXML
    private TableView<KnnTableRow> tblCsv;
    @FXML
    private TableView<KnnTableRow> tblKorrelationskoeff;
    @FXML
    private TableView<KnnTableRow> tblAvg;
    @FXML
    private TableView<KnnTableRow> tblStdAbw;
    @FXML
    private TableView<KnnTableRow> tblSchaetzereignis;
// --- menu bar ---
    @FXML
    private Menu mnuFile;
    @FXML
    private MenuItem mnuLoadCsv;
    @FXML
    private MenuItem mnuLoadKnnX;
    @FXML
    private MenuItem mnuSaveKnnX;
    @FXML
    private MenuItem mnuSaveAsKnnX;
    @FXML
    private MenuItem mnuExit;
    @FXML
    private MenuItem mnuManual;
    @FXML
    private MenuItem mnuInfo;

    /**
     * Null before the first load and for a moment inside clearAllTablesAndChart. Most methods
     * below call inputData.get() without a null check, so they must only be reached once data has
     * been loaded.
     */
    private final SimpleObjectProperty<KnnInputData> inputData = new SimpleObjectProperty<>();
    /**
     * Stays null for a session started from a CSV file. It is set only after a project file has
     * loaded or saved, and it drives the window title and the Save menu item.
     */
    private final SimpleObjectProperty<File> currentProjectFile = new SimpleObjectProperty<>();
    /**
     * Set to true only by tryReCalc, and only while a project file is open. Loading, clearing and
     * a successful save set it back to false.
     */
    private final SimpleBooleanProperty hasUnsavedChanges = new SimpleBooleanProperty(false);
    /**
     * Guards bindVerticalTableScrollbars and unbindVerticalTableScrollbars so each runs once per
     * switch of tblStatistics between empty and non-empty, even though loadTableStatistics adds
     * entries one at a time.
     */
    private boolean isVerticalScrollbarsBound = false;
    /**
     * Titles of the columns whose header checkbox is checked. The checkbox listeners in
     * loadRowsIntoTable keep it up to date.
     */
    private final ObservableSet<String> selectedCols = FXCollections.observableSet();
    /**
     * Titles of estimate-row cells that parseTargetRow found invalid. Separately, null is added as
     * a marker while quick-guide step 4 is hovered, and the cells then highlight all of their text
     * fields.
     */
    private final ObservableSet<String> highlightedSchaetzereignisTableCells = FXCollections.observableSet();
    /**
     * Worked cases: no checked column gives true. Checked columns with an empty set give false. A
     * set holding only the null hover marker also gives false, so hovering the guide never clears
     * a result. Any invalid title gives true, for example selected {A} with set {null, B}.
     */
    private final BooleanBinding markResultInvalid = Bindings.createBooleanBinding(
        () ->
        {
            if (selectedCols.size() == 0)
            {
                return true;
            }
            if (highlightedSchaetzereignisTableCells.isEmpty())
            {
                return false;
            }
            if (highlightedSchaetzereignisTableCells.size() == 1 && highlightedSchaetzereignisTableCells.contains(null))
            {
                return false;
            }
            return true;
        },
        selectedCols,
        highlightedSchaetzereignisTableCells);

    // clear the displayed result as soon as it becomes invalid
    {
        // A change listener fires only when the value actually changes, so the result is cleared
        // once on each switch from valid to invalid, not again while it stays invalid.
        markResultInvalid.addListener((obs, oldVal, newVal) ->
        {
            if (newVal)
            {
                clearResult();
            }
        });
    }

    /**
     * Raised by loadSettings while it restores a project, so the listeners fired along the way
     * return from tryReCalc at once instead of calculating after every restored setting.
     */
    private boolean doNotCalculate = false;
    /**
     * Inputs with more rows than this are not recalculated on each edit. For example, with 351
     * rows tryReCalc only clears the result, and the user has to press btnCalc.
     */
    private static final int THRESHOLD_NR_OF_ROWS_FOR_ON_THE_FLY_CALC = 350;
    /**
     * Set by syncTableSorting when both tables are sorted, so that the one sync call caused by its
     * own clearing of a sort order is skipped.
     */
    private boolean ignoreNextTableSync = false;


// ******************************************************************************************************************************************************
// --- main ----------------------------------------------------------------------------------------------------------------------------------------------
    public static void main(String[] args)
    {
        // Each argument is echoed and checked case-insensitively with or without a leading dash,
        // so "-LogToFile" and "logtofile" both switch on file logging. Unknown arguments are
        // ignored here.
        for (int i = 0; i < args.length; i++)
        {

            String arg = args[i];

            System.out.println("arg" + i + ": " + arg);

            // Only this flag matters before launch. The other two only configure
            // KnnExceptionHandler.
            if (arg.equalsIgnoreCase("-logtofile") || arg.equalsIgnoreCase("logtofile"))
            {
                LOG_TO_FILE = true;
            }
            else if (arg.equalsIgnoreCase("-logdialog") || arg.equalsIgnoreCase("logdialog"))
            {
                KnnExceptionHandler.setLogDialog(true);
            }
            else if (arg.equalsIgnoreCase("-stacktrace") || arg.equalsIgnoreCase("stacktrace"))
            {
                KnnExceptionHandler.setLogStackTrace(true);
            }

        }

        // Both standard output and standard error are sent to the same file stream. If the file
        // cannot be opened, the handler reports the error and output stays on the console.
        if (LOG_TO_FILE)
        {
            try
            {
                // The second argument opens knn.log in the working directory in append mode, so
                // earlier sessions stay in the log.
                OutputStream os = new FileOutputStream("knn.log", true);
                PrintStream ps = new PrintStream(os);
                System.setOut(ps);
                System.setErr(ps);
            }
            catch (FileNotFoundException ex)
            {
                KnnExceptionHandler.handle(ex);
            }
        }

        // The same arguments reach start through getParameters. The flags above do not end in a
        // file extension, so start ignores them there.
        launch(args);

    }

    /**
     * Compares only the start of the URL text of this class's own class file. Any other URL scheme
     * gives false.
     */
    private static boolean isStartedFromJar()
    {
        return (MainWindow.class.getResource("MainWindow.class").toString().startsWith("rsrc"));
    }

// ******************************************************************************************************************************************************
// --- start ---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void start(Stage stage) throws Exception
    {
        // Every thread without its own handler reports uncaught exceptions through
        // KnnExceptionHandler, with the thread named in front of the message.
        Thread.setDefaultUncaughtExceptionHandler((t, e) ->
        {
            KnnExceptionHandler.handle(e, "Uncaught Exception in Thread " + t + "\n");
        });

// --- load fxml -----------------------------------------------------------------------------------------------------------------------------------
        FXMLLoader loader = new FXMLLoader();
        // Because this object is set as controller, load injects the @FXML fields.
        // initDragAndDrop, initMenu and initControls all use those fields, so they must come after
        // load.
        loader.setLocation(this.getClass().getResource("MainWindow.fxml"));
        loader.setController(this);
        Parent root = loader.<Parent>load();

// --- initialize elements -------------------------------------------------------------------------------------------------------------------------
        initDragAndDrop(root);
        initMenu();
        initControls();

// --- show window ---------------------------------------------------------------------------------------------------------------------------------
        this.stage = stage;
        // Opens at 962 by 680 pixels and cannot be shrunk below 860 by 570.
        this.scene = new Scene(root, 962, 680);

        // The same stylesheet is later copied into every alert's dialog pane.
        final String style = MainWindow.class.getResource("MainWindow.css").toExternalForm();
        scene.getStylesheets().add(style);

        // Consuming the event keeps the window open when the user cancels the unsaved-changes
        // dialog.
        stage.setOnCloseRequest(evt ->
        {
            if (!canContinue_checkUnsavedChanges())
            {
                evt.consume();
            }
        });

        // Recomputed whenever the project file or the change flag changes. For a project p.knnx
        // with pending changes the title reads "WSL-kNN - p.knnx*". Without a project file the
        // bare name is shown.
        stage.titleProperty().bind(Bindings.createStringBinding(
            () ->
            {
                if (currentProjectFile.get() == null)
                {
                    return "WSL-kNN";
                }
                if (hasUnsavedChanges.get())
                {
                    return "WSL-kNN - " + currentProjectFile.get().toString() + "*";
                }
                return "WSL-kNN - " + currentProjectFile.get().toString();
            },
            currentProjectFile,
            hasUnsavedChanges
        ));
        stage.getIcons().add(MainWindowHelper.getWslLogo());
        stage.setScene(scene);
        stage.setMinWidth(860);
        stage.setMinHeight(570);
        stage.show();

// --- adapt table headers -------------------------------------------------------------------------------------------------------------------------
        adaptTableHeaders();

// --- bind horizontal scrollbars -------------------------------------------------------------------------------------------------------------------

        MainWindowHelper.bindHorizontalTableScrollbars(tblCsv, tblKorrelationskoeff, tblAvg, tblStdAbw, tblSchaetzereignis);

        // The vertical scroll bars are tied together as soon as the statistics table has entries
        // and released once it is empty. The flag prevents a second bidirectional binding when
        // entries arrive one by one.
        tblStatistics.getItems().addListener((ListChangeListener.Change<? extends RowMetricsEntry> c) ->
        {
            if (tblStatistics.getItems().size() > 0 && !isVerticalScrollbarsBound)
            {
                bindVerticalTableScrollbars();
            }
            else if (tblStatistics.getItems().size() == 0 && isVerticalScrollbarsBound)
            {
                unbindVerticalTableScrollbars();
            }

        });

// --- open files from args ------------------------------------------------------------------------------------------------------------------------
        for (String arg : this.getParameters().getRaw())
        {
            // Only the exact suffixes listed are recognised, so "data.Csv" is ignored. Every load
            // clears the previous data, so with several file arguments the last one that loads is
            // shown.
            if (arg.endsWith(".csv") || arg.endsWith(".CSV"))
            {
                File file = new File(arg);
                loadCsv(file);
            }
            else if (arg.endsWith(".knnx") || arg.endsWith(".knnX") || arg.endsWith(".KNNX"))
            {
                File file = new File(arg);
                loadKnnX(file);
            }
        }

    }

    /**
     * Runs when the application exits, including after Platform.exit from the Exit menu item.
     */
    @Override
    public void stop() throws Exception
    {
        ZipFileHelper.deleteTempFile();
    }

// ----------------------------------------------------------------------------------------------------------------------------------------------------
    /* Initialization of controls */
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private void initDragAndDrop(Parent root)
    {
        // The drop overlay appears only for a single file with an accepted suffix. Leaving the
        // window hides it again whatever was dragged.
        root.setOnDragEntered((DragEvent e) ->
        {
            Dragboard dragboard = e.getDragboard();
            if (isValidDragboardData(dragboard))
            {
                paneDragOk.setVisible(true);

            }
        });

        root.setOnDragExited((DragEvent e) ->
        {
            paneDragOk.setVisible(false);

        });

        // Without acceptTransferModes the platform refuses the drop, so only valid data can ever
        // reach the drop handler.
        root.setOnDragOver((DragEvent e) ->
        {
            Dragboard dragboard = e.getDragboard();
            if (isValidDragboardData(dragboard))
            {
                e.acceptTransferModes(TransferMode.COPY);
            }
            e.consume();

        });

        // success stays false when the user cancels the unsaved-changes dialog or the file fails
        // to load, and the drag source is told so through setDropCompleted.
        root.setOnDragDropped((DragEvent e) ->
        {
            boolean success = false;

            if (canContinue_checkUnsavedChanges() && isValidDragboardData(e.getDragboard()))
            {
                // isValidDragboardData has already required exactly one file, so index 0 exists.
                File file = e.getDragboard().getFiles().get(0);
                // The suffix is checked without a dot and only in all-lower or all-upper case,
                // matching isValidDragboardData.
                if (file.getName().endsWith("csv") || file.getName().endsWith("CSV"))
                {
                    success = loadCsv(file);
                }
                else if (file.getName().endsWith("knnx") || file.getName().endsWith("KNNX"))
                {
                    success = loadKnnX(file);
                }

            }
            e.setDropCompleted(success);
            e.consume();
        });

    }

    /**
     * Requires exactly one dragged file. Several files, or a mixed-case suffix such as "Data.Csv",
     * give false.
     */
    private static boolean isValidDragboardData(Dragboard dragboard)
    {
        if (dragboard.hasFiles() && dragboard.getFiles().size() == 1)
        {
            File file = dragboard.getFiles().get(0);
            String fileName = file.getName();
            if (fileName.endsWith("csv") || fileName.endsWith("CSV") || fileName.endsWith("knnx") || fileName.endsWith("KNNX"))
            {
                return true;
            }
        }
        return false;
    }

// ----------------------------------------------------------------------------------------------------------------------------------------------------
    private void initMenu()
    {
// --- file menu ------------------------------------------------------------------------------------------------------------------------------------
        mnuLoadCsv.setOnAction((ActionEvent event) ->
        {
            loadCsvWithFileChooser();
        });

        mnuLoadKnnX.setOnAction((ActionEvent event) ->
        {
            loadKnnXWithFileChooser();
        });

        mnuSaveKnnX.setOnAction((ActionEvent event) ->
        {
            saveKnnX(currentProjectFile.get());
        });
        // Trace: with no project file, isNotNull is false, the and-term is false and its negation
        // disables the item. The item is enabled only when a project file is open and it has
        // unsaved changes.
        mnuSaveKnnX.disableProperty().bind(currentProjectFile.isNotNull().and(hasUnsavedChanges).not());

        mnuSaveAsKnnX.setOnAction((ActionEvent event) ->
        {
            saveKnnXWithFileChooser();
        });
        // Save As becomes available as soon as any data has loaded, including a plain CSV file.
        mnuSaveAsKnnX.disableProperty().bind(inputData.isNull());

        // Platform.exit is reached only after the unsaved-changes check passes. It then leads to
        // stop, which removes the temporary file.
        mnuExit.setOnAction((ActionEvent event) ->
        {
            if (canContinue_checkUnsavedChanges())
            {
                Platform.exit();
            }
        });

// --- help menu ------------------------------------------------------------------------------------------------------------------------------------
        mnuManual.setOnAction((ActionEvent event) ->
        {
            // AWT's Desktop blocks on the GTK lock that the JavaFX thread holds, so it runs on its own thread.
            new Thread(MainWindowHelper::openManual).start();
        });

        mnuInfo.setOnAction((ActionEvent event) ->
        {
            showInfoDialog();
        });

    }

// ----------------------------------------------------------------------------------------------------------------------------------------------------
    private void initControls()
    {
// --- panelZielgroesse -----------------------------------------------------------------------------------------------------------------------------
        ListProperty<String> listZielgroesse = new SimpleListProperty<>();
        // The list property mirrors the combo box items so that its emptyProperty can disable the
        // combo box until loadRowsIntoTable has added the titles.
        listZielgroesse.bind(cmbZielgroesse.itemsProperty());
        cmbZielgroesse.disableProperty().bind(listZielgroesse.emptyProperty());
        // The order inside this listener matters. The old target's estimate is cleared while
        // inputData still names the old target column, the view is updated next, and only then
        // does the model get its new target before correlations and the result are recomputed.
        cmbZielgroesse.valueProperty().addListener((ObservableValue<? extends String> obs, String oldTitle, String newTitle) ->
        {

            // Uses the target column still stored in inputData, which at this point is the
            // previous one, so the old estimated value leaves the estimate row.
            resetTargetValue();

// --- update setAsTargetCol of main tables ---------------------------------------------------------------------------------------------------------
            for (TableColumn<KnnTableRow, ?> col : tblCsv.getColumns())
            {
                MainTableColumn mainTableCol = (MainTableColumn) col;
                // A null new title, or a column whose data type cannot be used in calculations,
                // leaves every column marked as non-target.
                boolean isNewTargetCol = mainTableCol.getTitle().equals(newTitle) && mainTableCol.getDataType().isAvailableForCalculation();
                mainTableCol.setAsTargetCol(isNewTargetCol);
            }

// --- refresh tables with new setAsTargetCol -------------------------------------------------------------------------------------------------------
            tblKorrelationskoeff.refresh();
            tblAvg.refresh();
            tblStdAbw.refresh();
            // The previous target column becomes editable again, and the new one becomes read-only
            // because calculate writes the estimated value into it.
            for (TableColumn<KnnTableRow, ?> col : tblSchaetzereignis.getColumns())
            {
                if (col.getText().equals(oldTitle))
                {
                    col.setEditable(true);
                }
                else
                {
                    if (col.getText().equals(newTitle))
                    {
                        col.setEditable(false);
                    }
                }
            }
            tblSchaetzereignis.refresh();

// --- update inputData setTargetColumn -------------------------------------------------------------------------------------------------------------
            DataColumn dataColNowSelectedAsTargetCol = inputData.get().getDataColumn(newTitle);
            // An unknown title or a column that cannot be used in calculations leaves the model
            // without a target. btnCalc then shows an error and tryReCalc does nothing.
            if (dataColNowSelectedAsTargetCol != null && dataColNowSelectedAsTargetCol.getDataType().isAvailableForCalculation())
            {
                inputData.get().setTargetColumn(dataColNowSelectedAsTargetCol.getAsTargetColumn());
            }
            else
            {
                inputData.get().setTargetColumn(null);
            }

// --- calculations ---------------------------------------------------------------------------------------------------------------------------------
            calcCorrelation();
            tryReCalc();

        });
        // List entries for columns whose data type cannot be used in calculations are shown but
        // disabled, so they cannot be picked. Titles without a matching main column stay enabled.
        cmbZielgroesse.setCellFactory((ListView<String> lv) -> new ListCell<String>()
        {
            @Override
            public void updateItem(String item, boolean empty)
            {
                super.updateItem(item, empty);
                if (empty)
                {
                    setText(null);
                }
                else
                {
                    setText(item.toString());
                    // Searches the main table's columns by title each time a list cell is updated.
                    MainTableColumn currentCol = (MainTableColumn) tblCsv.getColumns().stream().filter(col -> ((MainTableColumn) col).getTitle().equals(item)).findAny().orElse(null);
                    setDisable(currentCol != null && !currentCol.getDataType().isAvailableForCalculation());
                }
            }
        });

// --- panelParamK ----------------------------------------------------------------------------------------------------------------------------------
        txtParamK.disableProperty().bind(cmbZielgroesse.valueProperty().isNull());
        // k is limited to 1 to 99 and starts at 8. The spinner stays disabled until a target
        // column is chosen.
        txtParamK.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 99, 8));
        txtParamK.setEditable(true);
        // Typed text counts only when focus leaves the spinner. Digits-only text is taken over,
        // while text such as "abc" or "-3" is replaced by the current value.
        txtParamK.focusedProperty().addListener((obs, oldVal, newVal) ->
        {
            if (!newVal)
            {
                if (txtParamK.getEditor().getText().matches("[0-9]+"))
                {
                    // A step of zero does not change the value on its own. It is used here to
                    // commit the typed digits into the value.
                    txtParamK.increment(0);
                }
                else
                {
                    txtParamK.getEditor().setText(String.valueOf(txtParamK.getValue()));
                }
            }
        });
        // Each change of k goes through tryReCalc, so small inputs are recalculated at once and
        // large ones are cleared.
        txtParamK.valueProperty().addListener((ObservableValue<? extends Object> obs, Object oldVal, Object newVal) ->
        {
            tryReCalc();
        });

// --- panelCalc ------------------------------------------------------------------------------------------------------------------------------------
        btnCalc.setOnAction((ActionEvent event) ->
        {
            // A press with a target column calculates no matter how many rows there are, and it
            // shows alerts for invalid estimate values, unlike the on-the-fly path.
            if (inputData.get().getTargetColumn() != null)
            {
                calculate(true);
            }
            else
            {
                String msg = "Keine gültige Zielgrösse ausgewählt!";
                showAlert(AlertType.ERROR, msg);
            }
        });
        // Enabled only when some target title is selected, even one the model rejected. That case
        // ends in the error alert.
        btnCalc.disableProperty().bind(cmbZielgroesse.valueProperty().isNull());

// --- panelChart -----------------------------------------------------------------------------------------------------------------------------------
        panelChart.getChildren().add(chart);

// --- panelKurzanleitung ---------------------------------------------------------------------------------------------------------------------------
        lblSchritt1.setOnMouseEntered((MouseEvent e) -> highlightSchritt(Kurzanleitung.Schritt1, true));
        lblSchritt1.setOnMouseExited((MouseEvent e) -> highlightSchritt(Kurzanleitung.Schritt1, false));
        lblSchritt2.setOnMouseEntered((MouseEvent e) -> highlightSchritt(Kurzanleitung.Schritt2, true));
        lblSchritt2.setOnMouseExited((MouseEvent e) -> highlightSchritt(Kurzanleitung.Schritt2, false));
        lblSchritt3.setOnMouseEntered((MouseEvent e) -> highlightSchritt(Kurzanleitung.Schritt3, true));
        lblSchritt3.setOnMouseExited((MouseEvent e) -> highlightSchritt(Kurzanleitung.Schritt3, false));
        lblSchritt4.setOnMouseEntered((MouseEvent e) -> highlightSchritt(Kurzanleitung.Schritt4, true));
        lblSchritt4.setOnMouseExited((MouseEvent e) -> highlightSchritt(Kurzanleitung.Schritt4, false));
        lblSchritt5.setOnMouseEntered((MouseEvent e) -> highlightSchritt(Kurzanleitung.Schritt5, true));
        lblSchritt5.setOnMouseExited((MouseEvent e) -> highlightSchritt(Kurzanleitung.Schritt5, false));
        lblSchritt6.setOnMouseEntered((MouseEvent e) -> highlightSchritt(Kurzanleitung.Schritt6, true));
        lblSchritt6.setOnMouseExited((MouseEvent e) -> highlightSchritt(Kurzanleitung.Schritt6, false));

// --- table ergebnisse -----------------------------------------------------------------------------------------------------------------------------
        tblStatistics.setOnSort((SortEvent<TableView<RowMetricsEntry>> e) ->
        {
            // The sort event fires before the table applies its new order, so the sync is deferred
            // until the sorted order is in place.
            Platform.runLater(() -> syncTableSorting(tblStatistics));
        });
        // Boldness is decided when a row is updated, so tblStatistics has to be refreshed after k
        // or the ranks change. Example: with k = 8, ranks 1 to 8 are bold, while rank 9 and the
        // reset rank Integer.MAX_VALUE are not.
        tblStatistics.setRowFactory(tv -> new TableRow<RowMetricsEntry>()
        {
            @Override
            public void updateItem(RowMetricsEntry item, boolean empty)
            {
                super.updateItem(item, empty);
                if (empty || item == null)
                {
                    pseudoClassStateChanged(PSEUDO_CLASS_TABLE_CELL_BOLD, false);
                }
                else
                {
                    boolean isBold = false;
                    final int rank = item.rankProperty().get();
                    // A rank of 0 or below is never bold.
                    if (rank > 0 && rank <= txtParamK.getValue())
                    {
                        isBold = true;
                    }
                    pseudoClassStateChanged(PSEUDO_CLASS_TABLE_CELL_BOLD, isBold);
                }
            }
        });
        // The distance column shows the entry's preformatted text rather than the raw number.
        colRank.setCellValueFactory(element -> element.getValue().rankProperty());
        colDistanz.setCellValueFactory(element -> element.getValue().formattedDistanzProperty());

// --- table csv ------------------------------------------------------------------------------------------------------------------------------------
        tblCsv.setOnSort((SortEvent<TableView<KnnTableRow>> e) ->
        {
            // Deferred for the same reason as the tblStatistics sort handler.
            Platform.runLater(() -> syncTableSorting(tblCsv));

        });

// --- bind selections ------------------------------------------------------------------------------------------------------------------------------
        MainWindowHelper.bindTableSelection(tblCsv, tblStatistics);
        MainWindowHelper.disableTableSelection(tblKorrelationskoeff);
        MainWindowHelper.disableTableSelection(tblAvg);
        MainWindowHelper.disableTableSelection(tblStdAbw);

    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private void adaptTableHeaders()
    {
        // Reordering would break the rule that column i of tblCsv matches column i of each
        // single-row table.
        MainWindowHelper.disableTableColumnReordering(tblCsv);
        // The single-row tables have no header of their own. They line up under the main header
        // because their column widths and horizontal scroll bars follow tblCsv.
        MainWindowHelper.removeTableHeader(tblKorrelationskoeff);
        MainWindowHelper.removeTableHeader(tblAvg);
        MainWindowHelper.removeTableHeader(tblStdAbw);
        MainWindowHelper.removeTableHeader(tblSchaetzereignis);
    }

    private void bindVerticalTableScrollbars()
    {
        // Both vertical scroll bars keep the same value while bound, so the statistics entries
        // stay beside the matching main-table rows as long as both tables use the same row order.
        isVerticalScrollbarsBound = true;
        final ScrollBar scrollbarTblCsvVertical = MainWindowHelper.getScrollBar(tblCsv, Orientation.VERTICAL);
        final ScrollBar scrollbarTblCsvHorizontal = MainWindowHelper.getScrollBar(tblCsv, Orientation.HORIZONTAL);
        final ScrollBar scrollbarTblStatistics = MainWindowHelper.getScrollBar(tblStatistics, Orientation.VERTICAL);
        scrollbarTblCsvVertical.valueProperty().bindBidirectional(scrollbarTblStatistics.valueProperty());
        // While bound, the label shows and takes layout space exactly while tblCsv shows its
        // horizontal scroll bar.
        lblPlaceholder.visibleProperty().bind(scrollbarTblCsvHorizontal.visibleProperty());
        lblPlaceholder.managedProperty().bind(scrollbarTblCsvHorizontal.visibleProperty());
    }

    private void unbindVerticalTableScrollbars()
    {
        isVerticalScrollbarsBound = false;
        final ScrollBar scrollbarTblCsvVertical = MainWindowHelper.getScrollBar(tblCsv, Orientation.VERTICAL);
        // tblCsv is scrolled back to the top before the binding is removed.
        scrollbarTblCsvVertical.setValue(0);
        final ScrollBar scrollbarTblStatistics = MainWindowHelper.getScrollBar(tblStatistics, Orientation.VERTICAL);
        scrollbarTblCsvVertical.valueProperty().unbindBidirectional(scrollbarTblStatistics.valueProperty());
        lblPlaceholder.visibleProperty().unbind();
        lblPlaceholder.managedProperty().unbind();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    /* Load/Save project file */
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private void loadCsvWithFileChooser()
    {
        // A cancelled file chooser gives null, which loadCsv reports on the console and treats as
        // a failed load.
        if (canContinue_checkUnsavedChanges())
        {
            File file = MainWindowHelper.getFileFromFileChooserOpenCsv(stage);
            loadCsv(file);
        }
    }

    /**
     * Everything is cleared before parsing, so a file that fails leaves an empty window rather
     * than the previous data. A CSV load never sets currentProjectFile, so such a session keeps
     * the plain title and is never marked as changed.
     */
    private boolean loadCsv(File file)
    {
        if (file != null && file.isFile())
        {
            clearAllTablesAndChart();
            try
            {
                String filePath = file.getAbsolutePath();
                inputData.set(ZipFileHelper.loadFromCsv(filePath));
                loadRowsIntoTable();
                calcAvgAndStdDev();
                return true;
            }
            catch (FileNotFoundException ex)
            {
                KnnExceptionHandler.userFriendlyAlert(ex, "CSV-Datei konnte nicht geladen werden.\n\n" + ex.getLocalizedMessage());
                return false;
            }
            catch (IOException ex)
            {
                KnnExceptionHandler.userFriendlyAlert(ex, "CSV-Datei konnte nicht geladen werden.\n\n" + ex.getLocalizedMessage());
                return false;
            }
            catch (InvalidInputFormatException ex)
            {
                KnnExceptionHandler.userFriendlyAlert(ex, "CSV-Datei konnte nicht geladen werden.\n\n" + ex.getLocalizedMessage());
                return false;
            }
            catch (Exception ex)
            {
                KnnExceptionHandler.userFriendlyAlert(ex, "CSV-Datei konnte nicht geladen werden.");
                return false;
            }
        }
        else
        {
            System.out.println("Fehler beim Laden der CSV-Datei: " + file);
            return false;
        }
    }

    /**
     * Same flow as loadCsvWithFileChooser, but with the project file chooser.
     */
    private void loadKnnXWithFileChooser()
    {
        if (canContinue_checkUnsavedChanges())
        {
            File file = MainWindowHelper.getFileFromFileChooserOpenProject(stage);
            loadKnnX(file);
        }
    }

    /**
     * Settings are applied only after the tables and statistics exist, because loadSettings writes
     * into the main columns and the estimate row. currentProjectFile is set only after every step
     * succeeded, and after a failure it stays null from the clear.
     */
    private boolean loadKnnX(File file)
    {
        if (file != null && file.isFile())
        {
            clearAllTablesAndChart();
            try
            {
                ZipFileHelper.InputDataWithSettings inputDataWithSettings = ZipFileHelper.loadFromKnnX(file.getAbsolutePath());
                inputData.set(inputDataWithSettings.getInputData());
                loadRowsIntoTable();
                calcAvgAndStdDev();
                loadSettings(inputDataWithSettings.getSettings());
            }
            catch (IOException ex)
            {
                KnnExceptionHandler.userFriendlyAlert(ex, "Projekt-Datei konnte nicht geladen werden.\n\n" + ex.getLocalizedMessage());
                return false;
            }
            catch (InvalidInputFormatException ex)
            {
                KnnExceptionHandler.userFriendlyAlert(ex, "Projekt-Datei konnte nicht geladen werden.\n\n" + ex.getLocalizedMessage());
                return false;
            }
            catch (Exception ex)
            {
                KnnExceptionHandler.userFriendlyAlert(ex, "CSV-Datei konnte nicht geladen werden.");
                return false;
            }
            currentProjectFile.set(file);
            return true;
        }
        else
        {
            System.out.println("Fehler beim Laden der knnx-Datei: " + file);
            return false;
        }
    }

    /**
     * The two sets are cleared while inputData still holds the old data. Emptying selectedCols can
     * switch markResultInvalid to true, and its listener then runs clearResult and
     * resetTargetValue, which read inputData. Clearing the sort orders can also fire sort events.
     */
    private void clearAllTablesAndChart()
    {
        hasUnsavedChanges.set(false);
        currentProjectFile.set(null);
        cmbZielgroesse.getItems().clear();
        selectedCols.clear();
        highlightedSchaetzereignisTableCells.clear();
        inputData.set(null);
        tblStatistics.getItems().clear();
        tblStatistics.getSortOrder().clear();
        tblCsv.getItems().clear();
        tblCsv.getColumns().clear();
        tblKorrelationskoeff.getItems().clear();
        tblKorrelationskoeff.getColumns().clear();
        tblAvg.getItems().clear();
        tblAvg.getColumns().clear();
        tblStdAbw.getItems().clear();
        tblStdAbw.getColumns().clear();
        tblSchaetzereignis.getItems().clear();
        tblSchaetzereignis.getColumns().clear();
        chart.clearAll();
    }

    /**
     * Rank Integer.MAX_VALUE lies beyond any k, so no row counts among the nearest any more.
     * tblCsv is refreshed so its cells redraw with the reset rank.
     */
    private void clearResult()
    {
        tblStatistics.getItems().clear();
        for (KnnTableRow row : tblCsv.getItems())
        {
            row.rankProperty().set(Integer.MAX_VALUE);
        }
        tblCsv.refresh();
        resetTargetValue();
        chart.clearAll();
    }

    /**
     * Assumes the estimate row exists. It is only reached after loadRowsIntoTable has added that
     * row.
     */
    private void resetTargetValue()
    {
        if (inputData.get().getTargetColumn() != null)
        {
            String targetTitle = inputData.get().getTargetColumn().getTitle();
            KnnTableRow tableRow = tblSchaetzereignis.getItems().get(0);
            tableRow.setCellValueForColumn(targetTitle, null);
        }
    }

    /**
     * With no data an alert is shown and no columns are built. calcAvgAndStdDev still runs
     * afterwards in the load methods.
     */
    private void loadRowsIntoTable()
    {

        if (inputData.get().isEmpty() || inputData.get().getDataRows().size() == 0)
        {
            String msg = "CSV enthält keine Daten!";
            showAlert(AlertType.ERROR, msg);
            return;
        }

// --- add columns -----------------------------------------------------------------------------------------------------------------------------------
        for (String title : inputData.get().getTitles())
        {
            // Titles are added in input order, one per loop pass, which creates the matching
            // column order across all five column tables.
            cmbZielgroesse.getItems().add(title);

// --- table csv --------------------------------------------------------------------------------------------------------------------------------------
            MainTableColumn colMain = createMainTableColumn(title);
            tblCsv.getColumns().add(colMain);

            // Unchecking also drops the title from the invalid set, so a bad value in an unchecked
            // column no longer invalidates the result. Checking or unchecking always goes through
            // tryReCalc.
            colMain.getChkHeader().selectedProperty().addListener((obs, oldVal, newVal) ->
            {
                if (newVal)
                {
                    selectedCols.add(title);
                }

                if (!newVal)
                {
                    selectedCols.remove(title);
                    highlightedSchaetzereignisTableCells.remove(title);
                }

                tryReCalc();
            });

// --- table korrelationskoeffizienten ----------------------------------------------------------------------------------------------------------------
            TableColumn<KnnTableRow, String> colKoeff = new TableColumn<>(title);
            // Every statistics column follows its main column's width, so the single-row tables
            // stay aligned with the header of tblCsv.
            initStatisticsTableColumnCellFactory(colKoeff);
            colKoeff.setCellValueFactory(element -> element.getValue().getCellStringForColumn(title));
            colKoeff.prefWidthProperty().bind(colMain.widthProperty());
            tblKorrelationskoeff.getColumns().add(colKoeff);

// --- table avg --------------------------------------------------------------------------------------------------------------------------------------
            TableColumn<KnnTableRow, String> colAvg = new TableColumn<>(title);
            initStatisticsTableColumnCellFactory(colAvg);
            colAvg.setCellValueFactory(element -> element.getValue().getCellStringForColumn(title));
            colAvg.prefWidthProperty().bind(colMain.widthProperty());
            tblAvg.getColumns().add(colAvg);

// --- table stdabw -----------------------------------------------------------------------------------------------------------------------------------
            TableColumn<KnnTableRow, String> colStdAbw = new TableColumn<>(title);
            initStatisticsTableColumnCellFactory(colStdAbw);
            colStdAbw.setCellValueFactory(element -> element.getValue().getCellStringForColumn(title));
            colStdAbw.prefWidthProperty().bind(colMain.widthProperty());
            tblStdAbw.getColumns().add(colStdAbw);

// --- table schätzereignis ---------------------------------------------------------------------------------------------------------------------------
            TableColumn<KnnTableRow, Object> colSchaetz = new TableColumn<>(title);
            // The estimate row is edited through TextFieldCell, which writes each keystroke
            // straight into the row.
            colSchaetz.setCellFactory((TableColumn<KnnTableRow, Object> col) ->
            {
                return (new TextFieldCell());
            });
            colSchaetz.setEditable(true);
            colSchaetz.setCellValueFactory(element -> element.getValue().getCellValueForColumn(title));
            colSchaetz.prefWidthProperty().bind(colMain.widthProperty());
            tblSchaetzereignis.getColumns().add(colSchaetz);

        }

// --- add rows to table csv -------------------------------------------------------------------------------------------------------------------------
        for (KnnTableRow row : KnnTableRow.getRowsFromInputData(inputData.get()))
        {
            // Each KnnTableRow wraps one DataRow. updateTableCsv and syncTableSorting match rows
            // by that DataRow.
            tblCsv.getItems().add(row);
        }

// --- add row to table korrelationskoeffizienten -----------------------------------------------------------------------------------------------------
        tblKorrelationskoeff.getItems().clear();
        // Each single-row table receives one empty row keyed by every title. Calculation results
        // later replace or fill in that row.
        tblKorrelationskoeff.getItems().add(KnnTableRow.getEmptyRow(inputData.get().getTitles()));
        tblKorrelationskoeff.getSelectionModel().setCellSelectionEnabled(true);

// --- add row to table avg ---------------------------------------------------------------------------------------------------------------------------
        tblAvg.getItems().clear();
        tblAvg.getItems().add(KnnTableRow.getEmptyRow(inputData.get().getTitles()));
        tblAvg.getSelectionModel().setCellSelectionEnabled(true);

// --- add row to table stdabw ------------------------------------------------------------------------------------------------------------------------
        tblStdAbw.getItems().clear();
        tblStdAbw.getItems().add(KnnTableRow.getEmptyRow(inputData.get().getTitles()));
        tblStdAbw.getSelectionModel().setCellSelectionEnabled(true);

// --- add row to table schätzereignis ----------------------------------------------------------------------------------------------------------------
        tblSchaetzereignis.getItems().clear();
        tblSchaetzereignis.getItems().add(KnnTableRow.getEmptyRow(inputData.get().getTitles()));
        tblSchaetzereignis.getSelectionModel().setCellSelectionEnabled(true);

        // Passing null only clears tblStatistics, while its sort column is kept.
        MainWindowHelper.optimizeMainTableColumnWidths(tblCsv);
        loadTableStatistics(null);

    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private MainTableColumn createMainTableColumn(String title)
    {
        // The column is handed the live target-title and k properties instead of their current
        // values.
        DataColumn dataCol = inputData.get().getDataColumn(title);
        MainTableColumn col = new MainTableColumn(dataCol, this.cmbZielgroesse.valueProperty(), this.txtParamK.valueProperty());
        return col;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private void initStatisticsTableColumnCellFactory(TableColumn<KnnTableRow, String> col)
    {
        // The highlight bindings are built once, when the cell first joins a row, because the row
        // and the column index are not known earlier. Example: with target "H" and checked columns
        // D and H, cells under H get the target style and cells under D get the reference style.
        col.setCellFactory((TableColumn<KnnTableRow, String> column) -> new TableCell<KnnTableRow, String>()
        {

            private BooleanExpression highlightTargetCell;
            private BooleanExpression highlightReferenceCell;

            {
                tableRowProperty().addListener((ObservableValue<? extends TableRow<KnnTableRow>> obs, TableRow<KnnTableRow> oldRow, TableRow<KnnTableRow> newRow) ->
                {
                    if (oldRow == null && newRow != null)
                    {
                        // Relies on the matching column order, so index i here is the same column
                        // as index i in tblCsv.
                        final int colIndex = getTableView().getColumns().indexOf(getTableColumn());
                        final MainTableColumn mainTableCol = (MainTableColumn) tblCsv.getColumns().get(colIndex);
                        final BooleanExpression isTargetColumnProperty = cmbZielgroesse.valueProperty().isEqualTo(mainTableCol.getTitle());
                        final BooleanExpression headerSelectedProperty = mainTableCol.selectedProperty();
                        final BooleanExpression rowSelectedProperty = getTableRow().selectedProperty();
                        final BooleanExpression isNotEmptyProperty = textProperty().isNotEmpty();
                        // A cell is highlighted only while its row is not selected and it shows
                        // text, so blank cells and selected rows keep the normal style.
                        this.highlightTargetCell = isTargetColumnProperty.and(rowSelectedProperty.not()).and(isNotEmptyProperty);
                        this.highlightReferenceCell = headerSelectedProperty.and(rowSelectedProperty.not()).and(isNotEmptyProperty).and(isTargetColumnProperty.not());
                        this.highlightTargetCell.addListener((obsX, oldValX, newValX) -> pseudoClassStateChanged(PSEUDO_CLASS_TARGET_COLUMN_CELL, newValX));
                        this.highlightReferenceCell.addListener((obsX, oldValX, newValX) -> pseudoClassStateChanged(PSEUDO_CLASS_REFERENCE_COLUMN_CELL, newValX));
                    }
                });

            }

            // A null item clears the text instead of showing "null".
            @Override
            public void updateItem(String item, boolean empty)
            {
                super.updateItem(item, empty);
                if (item == null || empty)
                {
                    setText(null);
                }
                else
                {
                    setText(item.toString());
                }
            }
        });
    }

// ----------------------------------------------------------------------------------------------------------------------------------------------------
    /* Calculations */
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private void calcAvgAndStdDev()
    {
        // Averages and standard deviations do not depend on the target column, so they are
        // computed once per load.
        List<DataColumn> allDataCols = inputData.get().getDataColumns();
        Calculator.preCalcAvgAndStdDev(allDataCols);
        loadTablesAvgStdAbw(allDataCols);
    }

    /**
     * Called from the target listener, so the coefficients always refer to the target column just
     * set on the model.
     */
    private void calcCorrelation()
    {
        List<DataColumn> allDataCols = inputData.get().getDataColumns();
        TargetDataColumn targetCol = inputData.get().getTargetColumn();
        Calculator.preCalcCorrelationCoefficient(allDataCols, targetCol);
        loadTableKorrelation(allDataCols);
    }

    private void loadSettings(PersistentSettings settings)
    {
        // While this is set, the target listener, the spinner, the header checkboxes and the
        // estimate cells still update the view and model, but tryReCalc returns at once. One
        // calculation follows at the end instead.
        doNotCalculate = true;
        cmbZielgroesse.setValue(settings.getZielgroesse());
        txtParamK.getValueFactory().setValue(settings.getK());
        List<String> selectedColumns = settings.getSelectedColumns();
        tblCsv.getColumns().stream().forEach((col) ->
        {
            MainTableColumn mainTableCol = (MainTableColumn) col;
            if (selectedColumns.contains(mainTableCol.getTitle()))
            {
                mainTableCol.setSelected(true);
            }
        });
        KnnTableRow tableRow = tblSchaetzereignis.getItems().get(0);
        boolean targetRowComplete = true;
        // Any stored null marks the estimate as incomplete. For example {A=1.0, B=null} restores
        // both cells but skips the calculation.
        for (Map.Entry<String, Double> entry : settings.getSchaetzereignis().entrySet())
        {
            tableRow.setCellValueForColumn(entry.getKey(), entry.getValue());
            if (entry.getValue() == null)
            {
                targetRowComplete = false;
            }
        }
        doNotCalculate = false;
        // The result is recomputed, with alerts, only when the project stored a target column and
        // every stored estimate value is present.
        if (settings.getZielgroesse() != null && targetRowComplete)
        {
            calculate(true);

            // The sort is restored later, after the sort events fired by clearAllTablesAndChart
            // are handled, because their table sync would clear it again.
            Platform.runLater(() ->
            {
                // The stored number encodes both tables: 0 and 1 index tblStatistics columns, 2
                // and above index tblCsv columns shifted by 2, so 5 means main column 3, and -1
                // means unsorted.
                if (settings.getSortedColumnNr() >= 0 && settings.getSortedColumnNr() < 2)
                {
                    TableColumn<RowMetricsEntry, ?> sortedColumn = tblStatistics.getColumns().get(settings.getSortedColumnNr());
                    tblStatistics.getSortOrder().add(sortedColumn);
                    sortedColumn.setSortType(settings.getSortOrder());
                }
                else if (settings.getSortedColumnNr() >= 2)
                {
                    TableColumn<KnnTableRow, ?> sortedColumn = tblCsv.getColumns().get(settings.getSortedColumnNr() - 2);
                    tblCsv.getSortOrder().add(sortedColumn);
                    sortedColumn.setSortType(settings.getSortOrder());
                }
            });
        }
    }

    /**
     * A cancelled chooser gives null, which saveKnnX reports on the console without saving.
     */
    private void saveKnnXWithFileChooser()
    {
        File file = MainWindowHelper.getFileFromFileChooserSaveProject(stage);
        saveKnnX(file);
    }

    private void saveKnnX(File file)
    {
        if (file == null)
        {
            System.out.println("Fehler beim Speichern der knnx-Datei: " + file);
            return;
        }
        if (inputData == null)
        {
            String msg = "Es muss zuerst eine CSV-Datei importiert werden!";
            showAlert(AlertType.ERROR, msg);
            return;
        }
        // Only after a successful save do the current file and the cleared change flag update the
        // title and the Save item through their bindings. After an IOException both stay as they
        // were.
        try
        {
            ZipFileHelper.save(file.getAbsolutePath(), getSettings());
            currentProjectFile.set(file);
            hasUnsavedChanges.set(false);
        }
        catch (IOException ex)
        {
            KnnExceptionHandler.userFriendlyAlert(ex, "Projekt-Datei konnte nicht gespeichert werden.\n\n" + ex.getLocalizedMessage());
        }
    }

    /**
     * Selected columns are taken from the model's DataColumn.isSelected, not from selectedCols,
     * and they are kept in the model's column order.
     */
    private PersistentSettings getSettings()
    {
        PersistentSettings result = new PersistentSettings();

        result.setZielgroesse(cmbZielgroesse.getValue());
        result.setK(txtParamK.getValue());

        List<String> selectedColumns = new ArrayList<>();
        inputData.get().getDataColumns().stream().filter((e) -> e.isSelected()).forEach((e) -> selectedColumns.add(e.getTitle()));
        result.setSelectedColumns(selectedColumns);

        Map<String, Double> schaetzereignis = new HashMap<>();
        // Invalid cells are ignored here so that a half-filled estimate can still be saved. Each
        // checked column maps to its number or to null, for example {A=2.5, B=null} when B is
        // empty.
        TargetDataRow targetRow = parseTargetRow(true, false);
        selectedColumns.forEach(title -> schaetzereignis.put(title, targetRow.getCell(title).containsValidCalcValue() ? targetRow.getCell(title).getCalcValue() : null));
        result.setSchaetzereignis(schaetzereignis);

        // A sort on tblStatistics takes precedence. A main-table sort is stored as its index plus
        // 2, so the two ranges never overlap.
        if (!tblStatistics.getSortOrder().isEmpty())
        {
            TableColumn<RowMetricsEntry, ?> sortedColumn = tblStatistics.getSortOrder().get(0);
            result.setSortedColumnNr(tblStatistics.getColumns().indexOf(sortedColumn));
            result.setSortOrder(sortedColumn.getSortType());
        }
        else if (!tblCsv.getSortOrder().isEmpty())
        {
            TableColumn<KnnTableRow, ?> sortedColumn = tblCsv.getSortOrder().get(0);
            result.setSortedColumnNr(tblCsv.getColumns().indexOf(sortedColumn) + 2);
            result.setSortOrder(sortedColumn.getSortType());
        }
        else
        {
            result.setSortedColumnNr(-1);
            result.setSortOrder(null);
        }

        return result;
    }

    /**
     * One constant per label of the quick guide, in step order.
     */
    private enum Kurzanleitung { Schritt1, Schritt2, Schritt3, Schritt4, Schritt5, Schritt6 }

    /**
     * An inline style overrides the stylesheet background, and setting it back to the empty string
     * restores the stylesheet's look.
     */
    private void highlightSchritt(Kurzanleitung schritt, boolean highlight)
    {
        final String highlightColor = "#ff9999";

        switch (schritt)
        {
            case Schritt1:
            {
                if (highlight)
                {
                    mnuFile.setStyle("-fx-background-color: " + highlightColor);
                }
                else
                {
                    mnuFile.setStyle("");
                }
                break;
            }
            case Schritt2:
            {
                if (highlight)
                {
                    cmbZielgroesse.setStyle("-fx-background-color: " + highlightColor);
                }
                else
                {
                    cmbZielgroesse.setStyle("");
                }
                break;
            }
            case Schritt3:
            {
                // Step 3 highlights the box of every column's header checkbox at once.
                for (TableColumn<KnnTableRow, ?> col : tblCsv.getColumns())
                {
                    MainTableColumn mainTableCol = (MainTableColumn) col;
                    CheckBox checkBox = mainTableCol.getChkHeader();
                    // Each highlight goes on the checkbox's inner box region rather than on the
                    // whole checkbox.
                    Region checkBoxBox = (Region) checkBox.lookup(".box");
                    if (highlight)
                    {
                        checkBoxBox.setStyle("-fx-background-color: " + highlightColor);
                    }
                    else
                    {
                        checkBoxBox.setStyle("");
                    }
                }
                break;
            }
            case Schritt4:
            {
                if (highlight)
                {
                    // The null marker lights up every estimate text field through each cell's
                    // listener. markResultInvalid ignores a set that holds only null, so hovering
                    // never clears a result.
                    highlightedSchaetzereignisTableCells.add(null);
                    tblSchaetzereignis.setStyle("-fx-background-color: " + highlightColor);
                }
                else
                {
                    highlightedSchaetzereignisTableCells.remove(null);
                    tblSchaetzereignis.setStyle("");
                }
                break;
            }
            case Schritt5:
            {
                if (highlight)
                {
                    txtParamK.getEditor().setStyle("-fx-background-color: " + highlightColor);
                }
                else
                {
                    txtParamK.getEditor().setStyle("");
                }
                break;
            }
            case Schritt6:
            {
                if (highlight)
                {
                    btnCalc.setStyle("-fx-background-color: " + highlightColor);
                }
                else
                {
                    btnCalc.setStyle("");
                }
                break;
            }
            default:
            {
                // Each constant has its own case, so this is reached only if a constant is added
                // without one.
                throw new RuntimeException(schritt.name());
            }
        }
    }

    /**
     * Skipped entirely while loadSettings is restoring a project.
     */
    private void tryReCalc()
    {
        if (doNotCalculate)
        {
            return;
        }
        // A session started from a CSV file never gets the change flag, because it has no project
        // file.
        if (currentProjectFile.isNotNull().get())
        {
            hasUnsavedChanges.set(true);
        }
        // Nothing happens without a target column, and any earlier result stays until
        // markResultInvalid or a new calculation replaces it.
        if (inputData.get().getTargetColumn() != null)
        {
            // Example: 200 rows recalculate silently at once, while 400 rows clear the result and
            // wait for the button.
            if (inputData.get().getDataRows().size() <= THRESHOLD_NR_OF_ROWS_FOR_ON_THE_FLY_CALC)
            {
                calculate(false);
            }
            else
            {
                clearResult();
            }
        }
    }

    /**
     * showAlert is true for the button and for a project load, and false for on-the-fly
     * recalculation, where invalid input just clears the result.
     */
    private void calculate(boolean showAlert)
    {
        List<DataColumn> allDataCols = inputData.get().getDataColumns();
        TargetDataColumn targetCol = inputData.get().getTargetColumn();
        List<DataRow> allDataRows = inputData.get().getDataRows();
        // Gives null when any checked column holds no valid number, or when the estimate row is
        // missing.
        TargetDataRow targetRow = parseTargetRow(false, showAlert);

        // After Calculator.calc the ranks are copied into the main table, the statistics are
        // rebuilt, and the estimate is written into the estimate row. Both tables are then
        // refreshed so that bold rows and rank-dependent cells follow the new ranks.
        if (targetRow != null && selectedCols.size() > 0)
        {
            Calculator.calc(allDataCols, allDataRows, targetCol, targetRow, txtParamK.getValue());
            updateTableCsv(allDataRows);
            loadTableStatistics(allDataRows);
            // The estimate is read from the target cell of targetRow after Calculator.calc has
            // run.
            double schaetzwert = loadSchaetzereignisTargetVariable(targetRow);
            chart.setData(allDataRows, targetCol.getTitle(), schaetzwert, txtParamK.getValue());
            tblStatistics.refresh();
            tblCsv.refresh();
        }
        else
        {
            clearResult();
        }
    }

    /**
     * With ignoreInvalid set, every value is accepted and a row is always returned when the
     * estimate row exists. Otherwise any invalid checked cell gives null, and the alert is shown
     * only when showAlert is true.
     */
    private TargetDataRow parseTargetRow(boolean ignoreInvalid, boolean showAlert)
    {
        if (tblSchaetzereignis.getItems().isEmpty())
        {
            return null;
        }
        KnnTableRow tableRow = tblSchaetzereignis.getItems().get(0);
        Map<DataColumn, DataCell> targetRowCells = new HashMap<>();
        Set<String> invalidCols = new LinkedHashSet<>();
        // Every column gets a cell, including unchecked ones. Only checked columns can make the
        // row invalid.
        for (DataColumn dataCol : inputData.get().getDataColumns())
        {
            String title = dataCol.getTitle();
            DataCell cell = new DataCell(tableRow.getCellValueForColumn(title).get(), dataCol, true);
            targetRowCells.put(dataCol, cell);
            // Adding a title to the highlighted set can switch markResultInvalid to true, which
            // clears the shown result before the method returns.
            if (!cell.containsValidCalcValue() && inputData.get().getDataColumn(title).isSelected() && !ignoreInvalid)
            {
                invalidCols.add(title);
                highlightedSchaetzereignisTableCells.add(title);
            }
        }
        // The LinkedHashSet keeps column order. Invalid A and C give "[A, C]" from
        // Arrays.toString, and the regex strips the brackets to "A, C".
        if (invalidCols.size() > 0 && showAlert)
        {
            String missingFields = Arrays.toString(invalidCols.toArray()).replaceAll("\\[|\\]", "");
            String msg = "Geben Sie eine gültige Zahl für die folgenden Variable(n) in das Schätzereignis ein:\n\n" + missingFields;
            showAlert(AlertType.ERROR, msg);
            return null;
        }
        else if (invalidCols.size() > 0 && !showAlert)
        {
            return null;
        }
        TargetDataRow result = new TargetDataRow(targetRowCells);
        return result;
    }

// ----------------------------------------------------------------------------------------------------------------------------------------------------
    /* Loading the calculation results into the tables */
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private void updateTableCsv(List<DataRow> allRows)
    {
        // Each main row looks up its DataRow by equals across all rows, so 350 rows cost up to
        // 122,500 comparisons.
        tblCsv.getItems().forEach(row ->
        {
            int rank = allRows.stream().filter(dataRow -> dataRow.equals(row.dataRowProperty().get())).findAny().get().getRank();
            row.rankProperty().set(rank);
        });
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private void loadTablesAvgStdAbw(List<DataColumn> allDataCols)
    {
        // Both rows are replaced rather than updated, so the tables show the new values without a
        // refresh.
        tblAvg.getItems().clear();
        tblStdAbw.getItems().clear();
        KnnTableRow rowAvg = KnnTableRow.getEmptyRow(inputData.get().getTitles());
        KnnTableRow rowStdAbw = KnnTableRow.getEmptyRow(inputData.get().getTitles());

        for (DataColumn col : allDataCols)
        {
            rowAvg.setCellValueForColumn(col.getTitle(), col.getAvg());
            rowStdAbw.setCellValueForColumn(col.getTitle(), col.getStdAbw());
        }

        tblAvg.getItems().add(rowAvg);
        tblStdAbw.getItems().add(rowStdAbw);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private void loadTableKorrelation(List<DataColumn> allDataCols)
    {
        // Like tblAvg, the single row is rebuilt with the coefficients just computed against the
        // current target.
        tblKorrelationskoeff.getItems().clear();
        KnnTableRow rowKoeff = KnnTableRow.getEmptyRow(inputData.get().getTitles());

        for (DataColumn col : allDataCols)
        {
            rowKoeff.setCellValueForColumn(col.getTitle(), col.getKorrelationsKoeff());
        }

        tblKorrelationskoeff.getItems().add(rowKoeff);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private void loadTableStatistics(List<DataRow> allDataRows)
    {
        // The sort column is captured only when exactly one column sorts the table. It is needed
        // because the syncTableSorting(tblCsv) call below clears the statistics sort order.
        TableColumn<RowMetricsEntry, ?> sortedColumn = tblStatistics.getSortOrder().size() == 1 ? tblStatistics.getSortOrder().get(0) : null;
        TableColumn.SortType sortType = sortedColumn != null ? sortedColumn.getSortType() : null;

        tblStatistics.getItems().clear();

        if (allDataRows != null)
        {
            for (DataRow row : allDataRows)
            {
                tblStatistics.getItems().add(RowMetricsEntry.getNewEntry(row.getRank(), row.getDistance(), row));
            }
            // Puts the new entries into the main table's current row order, which keeps the two
            // vertically bound tables row-aligned.
            syncTableSorting(tblCsv);
        }

        // Re-adding the remembered column restores the user's sort on tblStatistics, which in turn
        // sorts the new entries.
        if (sortedColumn != null)
        {
            tblStatistics.getSortOrder().add(sortedColumn);
            if (sortType != null)
            {
                sortedColumn.setSortType(sortType);
            }
        }

    }

    /**
     * Copies the row order of the table that was just sorted into the other table and clears the
     * other table's sort order, since its order is no longer one of its own sorts.
     */
    private void syncTableSorting(TableView<?> sortEventOrigin)
    {

        // Consumes the one skipped call that the previous run requested.
        if (ignoreNextTableSync)
        {
            ignoreNextTableSync = false;
            return;
        }

        // When both tables had a sort, clearing the other one fires another sort event, and its
        // deferred sync would copy the order back. Trace: tblCsv is sorted while tblStatistics is
        // sorted by rank; the flag is set, the statistics sort is cleared, and the sync that
        // follows returns early.
        boolean bothTablesSorted = !tblStatistics.getSortOrder().isEmpty() && !tblCsv.getSortOrder().isEmpty();

        if (bothTablesSorted)
        {
            ignoreNextTableSync = true;
        }

        // A sort on the main table leads to an unsorted statistics table in the same row order.
        if (sortEventOrigin == tblCsv)
        {
            tblStatistics.getSortOrder().clear();
            // Rows are matched by the identity of their DataRow. Every comparison scans tblCsv,
            // and the position difference orders them, for example 3 minus 7 is -4, so the first
            // one comes first.
            tblStatistics.getItems().sort((o1, o2) ->
            {
                KnnTableRow knnTableRow1 = tblCsv.getItems().stream().filter((e) -> e.dataRowProperty().get() == o1.dataRowProperty().get()).findAny().get();
                KnnTableRow knnTableRow2 = tblCsv.getItems().stream().filter((e) -> e.dataRowProperty().get() == o2.dataRowProperty().get()).findAny().get();
                int pos1 = tblCsv.getItems().indexOf(knnTableRow1);
                int pos2 = tblCsv.getItems().indexOf(knnTableRow2);
                return pos1 - pos2;
            });
        }
        else if (sortEventOrigin == tblStatistics)
        {
            // The opposite direction: the main table loses its sort and follows the statistics
            // order.
            tblCsv.getSortOrder().clear();
            tblCsv.getItems().sort((o1, o2) ->
            {
                // A row without a statistics entry gets index -1 from indexOf(null), so it comes
                // before every row that has one.
                RowMetricsEntry rowMetricsEntry1 = tblStatistics.getItems().stream().filter((e) -> e.dataRowProperty().get() == o1.dataRowProperty().get()).findAny().orElse(null);
                RowMetricsEntry rowMetricsEntry2 = tblStatistics.getItems().stream().filter((e) -> e.dataRowProperty().get() == o2.dataRowProperty().get()).findAny().orElse(null);
                int pos1 = tblStatistics.getItems().indexOf(rowMetricsEntry1);
                int pos2 = tblStatistics.getItems().indexOf(rowMetricsEntry2);
                return pos1 - pos2;
            });
        }

    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private double loadSchaetzereignisTargetVariable(TargetDataRow targetRow)
    {
        // Assumes a target column has been set. calculate only reaches this after the model has
        // one.
        final String targetTitle = inputData.get().getTargetColumn().getTitle();
        final double schaetzwert = targetRow.getCell(targetTitle).getCalcValue();
// --- update table -----------------------------------------------------------------------------------------------------------------------------------
        KnnTableRow tableRow = tblSchaetzereignis.getItems().get(0);
        // Writing the estimate into the read-only target cell is how it appears in the estimate
        // row.
        tableRow.setCellValueForColumn(targetTitle, schaetzwert);
        return schaetzwert;
    }

// ----------------------------------------------------------------------------------------------------------------------------------------------------
    /* private classes */
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private class TextFieldCell extends TableCell<KnnTableRow, Object>
    {

        /**
         * The cell shows this field as its graphic in every non-empty row. Typing goes straight
         * into the field instead of through the table's usual edit mode.
         */
        private final DoubleTextField textField = new DoubleTextField();
        private BooleanExpression highlightTargetCell;
        private BooleanExpression highlightReferenceCell;
        private InvalidationListener highlightListener;
        /**
         * True while updateItem itself sets the field text, so that this programmatic change is
         * not committed back as user input.
         */
        private boolean isInsideUpdateItem = false;
        /**
         * True while tryToCommitValue runs, so the updateItem caused by commitEdit does not
         * overwrite the text being typed, and the focus listener does not reformat it.
         */
        private boolean isCommittingValue = false;

        /**
         * Wires up highlighting, click-to-focus, commit on every keystroke and reformatting on
         * focus loss. The highlight part waits until the cell joins its first row.
         */
        public TextFieldCell()
        {
            {
                // Mirrors the statistics-cell highlighting, and in addition shows the
                // invalid-value highlight whenever this column's title or the null hover marker is
                // in the shared set.
                tableRowProperty().addListener((ObservableValue<? extends TableRow<KnnTableRow>> obs, TableRow<KnnTableRow> oldRow, TableRow<KnnTableRow> newRow) ->
                {
                    if (oldRow == null && newRow != null)
                    {
                        final int colIndex = getTableView().getColumns().indexOf(getTableColumn());
                        final MainTableColumn mainTableCol = (MainTableColumn) tblCsv.getColumns().get(colIndex);
                        final BooleanExpression isTargetColumnProperty = cmbZielgroesse.valueProperty().isEqualTo(mainTableCol.getTitle());
                        final BooleanExpression headerSelectedProperty = mainTableCol.selectedProperty();
                        final BooleanExpression rowSelectedProperty = getTableRow().selectedProperty();
                        // Unlike the statistics cells, emptiness is judged by the cell itself and
                        // not by its text, so an empty estimate field in the target column still
                        // gets the style.
                        final BooleanExpression isNotEmptyProperty = emptyProperty().not();
                        this.highlightTargetCell = isTargetColumnProperty.and(rowSelectedProperty.not()).and(isNotEmptyProperty);
                        this.highlightReferenceCell = headerSelectedProperty.and(rowSelectedProperty.not()).and(isNotEmptyProperty).and(isTargetColumnProperty.not());
                        this.highlightTargetCell.addListener((obsX, oldValX, newValX) ->
                        {
                            textField.pseudoClassStateChanged(PSEUDO_CLASS_TARGET_COLUMN_CELL, newValX);
                            textField.pseudoClassStateChanged(PSEUDO_CLASS_TARGET_COLUMN_TARGET_CELL, newValX);
                        });
                        this.highlightReferenceCell.addListener((obsX, oldValX, newValX) -> textField.pseudoClassStateChanged(PSEUDO_CLASS_REFERENCE_COLUMN_CELL, newValX));

                        // The shared set holds this listener weakly, so cells dropped for a new file
                        // are let go together with their listener.
                        this.highlightListener = (Observable c) ->
                        {
                            boolean highlight = highlightedSchaetzereignisTableCells.contains(mainTableCol.getTitle())
                                || highlightedSchaetzereignisTableCells.contains(null);
                            textField.pseudoClassStateChanged(PSEUDO_CLASS_TABLE_CELL_HIGHLIGHT, highlight);
                        };
                        highlightedSchaetzereignisTableCells.addListener(new WeakInvalidationListener(highlightListener));
                    }
                });
            }

            // Clicking anywhere in a non-empty, editable cell moves focus into the field. The
            // target column is read-only, so clicks there do nothing.
            this.addEventFilter(MouseEvent.MOUSE_CLICKED, mouseEvent ->
            {
                if (!this.isEmpty() && this.getTableColumn().isEditable() && !this.textField.isFocused())
                {
                    this.textField.requestFocus();
                }
            });

            // Every keystroke is committed into the row at once. A recalculation follows only when
            // this column's header checkbox is checked, because unchecked columns do not affect
            // the result.
            this.textField.textProperty().addListener((observable, oldVal, newVal) ->
            {
                if (!isInsideUpdateItem)
                {
                    tryToCommitValue();

                    // Same index matching as in the highlight setup: column i of the estimate row
                    // is column i of tblCsv.
                    final int colIndex = getTableView().getColumns().indexOf(getTableColumn());
                    final MainTableColumn mainTableCol = (MainTableColumn) tblCsv.getColumns().get(colIndex);
                    if (mainTableCol.selectedProperty().get())
                    {
                        tryReCalc();
                    }
                }
            });
            // On leaving the field the text is rewritten in the shared format, for example
            // "3.14159" becomes "3.142" and "2.50" becomes "2.5". A null value shows as an empty
            // field.
            this.textField.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) ->
            {
                if (!newValue && !isCommittingValue)
                {
                    this.textField.setText(this.textField.getValue() == null ? "" : GLOBAL_DOUBLE_FORMAT.format(this.textField.getValue()));
                }
            });

            this.setStyle("-fx-padding: 0;");

        }

        /**
         * Pushes the field's current value into the row through the table's normal edit-commit
         * path and keeps the caret in the field.
         */
        private void tryToCommitValue()
        {
            isCommittingValue = true;
            final Double newValue = textField.getValue();
            final int colIndex = getTableView().getColumns().indexOf(getTableColumn());
            final MainTableColumn mainTableCol = (MainTableColumn) tblCsv.getColumns().get(colIndex);
            // Making this cell the table's editing cell and then starting the edit puts the cell
            // in edit mode, which commitEdit needs before it takes effect.
            getTableView().edit(getTableRow().getIndex(), getTableColumn());
            startEdit();
            commitEdit(newValue);
            // Any edit lifts the invalid highlight at once. The next strict parse adds it again if
            // the value is still invalid.
            highlightedSchaetzereignisTableCells.remove(mainTableCol.getTitle());
            textField.requestFocus();
            isCommittingValue = false;
        }

        /**
         * Rebuilds the field for the row's current value, but leaves text that is being typed
         * alone.
         */
        @Override
        protected void updateItem(Object item, boolean empty)
        {
            // Returning early keeps the commit from resetting the text and caret in the middle of
            // typing.
            if (isCommittingValue)
            {
                return;
            }
            isInsideUpdateItem = true;
            super.updateItem(item, empty);
            this.setText(null);
            if (empty)
            {
                this.setGraphic(null);
                this.textField.setText("");
            }
            else
            {
                this.setGraphic(this.textField);
                // A focused field keeps the user's text, so the formatting happens only on focus
                // loss.
                if (!this.textField.isFocused())
                {
                    this.textField.setText(item == null ? "" : GLOBAL_DOUBLE_FORMAT.format(item));
                }
                // Follows the column's editability, so the target column's field is read-only and
                // only shows the estimate.
                this.textField.setEditable(this.getTableColumn().isEditable());
            }
            isInsideUpdateItem = false;
        }

    }

    /**
     * Builds a multi-line text with the version and the date formatted as day, full month name and
     * year, and shows it as an information alert titled "Info".
     */
    private void showInfoDialog()
    {
        final StringBuilder sb = new StringBuilder();
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d. MMMM YYYY");
        sb.append("WSL-kNN v." + KNN_VERSION + " / " + formatter.format(KNN_DATE));
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());
        sb.append("Bereitgestellt durch:");
        sb.append(System.lineSeparator());
        sb.append("Beispielinstitut");
        sb.append(System.lineSeparator());
        sb.append("Musterweg 1");
        sb.append(System.lineSeparator());
        sb.append("CH-0000 Musterort");
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());
        sb.append("Softwareentwicklung:");
        sb.append(System.lineSeparator());
        sb.append("Erika Beispiel");
        sb.append(System.lineSeparator());
        final String contentText = sb.toString();
        showAlert(AlertType.INFORMATION, contentText, "Info");
    }

// ----------------------------------------------------------------------------------------------------------------------------------------------------
    /* Helper methods for dialogs */
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    private boolean canContinue_checkUnsavedChanges()
    {
        // No dialog appears unless a project file is open and has pending changes. For CSV-only
        // sessions this always returns true.
        if (currentProjectFile.isNotNull().get() && hasUnsavedChanges.get())
        {
            final String msg = "Das aktuell geöffnete Projekt enthält ungespeicherte Änderungen. Sollen diese gespeichert werden?";
            final ButtonType buttonTypeSave = new ButtonType("Änderungen speichern und fortfahren");
            final ButtonType buttonTypeDiscard = new ButtonType("Änderungen verwerfen und fortfahren");
            final ButtonType buttonTypeCancel = new ButtonType("Abbrechen");
            final ButtonType[] allButtons = new ButtonType[] {buttonTypeSave, buttonTypeDiscard, buttonTypeCancel};
            final Alert alert = new Alert(AlertType.CONFIRMATION, msg, allButtons);
            alert.setHeaderText(null);
            alert.setTitle("WSL-kNN");
            alert.initOwner(scene.getWindow());
            // The dialog takes over the main window's stylesheets so it looks like the rest of the
            // application.
            alert.getDialogPane().getStylesheets().clear();
            alert.getDialogPane().getStylesheets().addAll(scene.getStylesheets());
            final Optional<ButtonType> result = alert.showAndWait();
            // Saving writes to the current project file and then continues. Discarding continues
            // without saving. Any other result, including the cancel button, returns false, which
            // stops the caller.
            if (result.isPresent() && result.get() == buttonTypeSave)
            {
                saveKnnX(currentProjectFile.get());
                return true;
            }
            else if (result.isPresent() && result.get() == buttonTypeDiscard)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the application name as the dialog title.
     */
    private void showAlert(AlertType alertType, String msg)
    {
        showAlert(alertType, msg, "WSL-kNN");
    }

    /**
     * The alert is modeless because show does not wait for it, so callers continue right after it
     * opens.
     */
    private void showAlert(AlertType alertType, String msg, String title)
    {
        final Alert alert = new Alert(alertType, msg, ButtonType.OK);
        alert.setHeaderText(null);
        alert.setTitle(title);
        alert.initOwner(scene.getWindow());
        alert.getDialogPane().getStylesheets().clear();
        alert.getDialogPane().getStylesheets().addAll(scene.getStylesheets());
        // Setting the minimum height to the preferred size keeps the pane from shrinking below the
        // height its text needs, so long messages are not cut off.
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        alert.show();
    }

}
