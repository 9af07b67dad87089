/*
 * Builds a table column for KnnTableRow items whose header is a CheckBox labelled with the column
 * title, so that ticking the header marks the underlying DataColumn as selected. Columns whose
 * data type is not available for calculation get a disabled header with an explanatory tooltip.
 * Cells show each row's raw value for this title. A custom cell factory adds CSS pseudo classes
 * that highlight target and reference columns and make rows ranked 1 to k bold. setSelected and
 * setAsTargetCol keep the checkbox state and the DataColumn selection in step.
 */
package ch.wsl.fps.knn.gui.table;

import ch.wsl.fps.knn.gui.MainWindow;
import ch.wsl.fps.knn.model.DataColumn;
import ch.wsl.fps.knn.model.KnnInputData;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;

/**
 * {@link TableColumn} mit einem {@link CheckBox} als Header.
 *
 */
public class MainTableColumn extends TableColumn<KnnTableRow, Object> {

    // Fields:
    private final String title;
    /**
     * The header checkbox holds the selection state itself, so selectedProperty and titleProperty
     * expose the checkbox's own properties.
     */
    private final CheckBox chkHeader;
    private final DataColumn dataColumn;

    // Constructors:
    public MainTableColumn( DataColumn dataColumn, ObjectProperty<String> zielgroesse, ObservableValue<Integer> k ) {
        this.dataColumn = dataColumn;
        this.title = dataColumn.getTitle();
        chkHeader = new CheckBox(title);
        StackPane stackPane = new StackPane(chkHeader);
        setGraphic(stackPane);

        // wenn nicht berechenbar: Checkbox deaktivieren:
        boolean isTextCol = !getDataType().isAvailableForCalculation();
        // Only non-calculable columns are locked here; calculable ones stay enabled until
        // setAsTargetCol disables them.
        if( isTextCol ) {
            chkHeader.setDisable(true);
            // Tooltip, der erklärt was die deaktivierte CheckBox bedeutet
            String msg = "Diese Spalte enthält eine oder mehrere Zellen, die nicht-numerische Werte " +
                    "enthalten. Diese Spalte kann deshalb nicht für die Berechnung verwendet werden.";
            Tooltip t = new Tooltip(msg);
            t.setWrapText(true);
            t.setPrefWidth(300);
            // The handlers go on the wrapping StackPane because a disabled JavaFX node receives no
            // mouse events, so a tooltip on the checkbox itself would never show.
            setupTooltip( stackPane, t);
        }

        // PropertyListener, der darauf lauscht, wenn der User das Häkchen im Header anklickt:
        chkHeader.selectedProperty().addListener((observable, oldValue, newValue) -> setSelected(newValue));

        // Zelle erzeugen:
        initMainTableColumnCellFactory(zielgroesse, k);

        // CellValueFactory:
        setCellValueFactory(cellData -> {
            // Returns the row's raw value property, not the formatted display string, so
            // updateItem receives the original object.
            return cellData.getValue().getCellValueForColumn(title);
        });

    }

    private void initMainTableColumnCellFactory( ObjectProperty<String> zielgroesse, ObservableValue<Integer> k ) {
        setCellFactory(column -> new TableCell<KnnTableRow, Object>() {

            // Fields:
            private BooleanExpression highlightTargetCell;
            private BooleanExpression highlightReferenceCell;

            // Constructors:
            {
                // Bindings erst initialisieren, wenn die Zelle an eine Row gebunden ist
                this.tableRowProperty().addListener((observable, oldRow, newRow)-> {
                    // Bindings are built only once, when the cell first gets a row, because
                    // getTableRow() is still null before that. Later row swaps reuse the same
                    // bindings, since they follow the row's property rather than a fixed item.
                    if( oldRow == null && newRow != null) {
                        // Bindings für die Hervorhebung der Zelle (Zielspalte / Referenzspalte)
                        BooleanExpression isTargetColumnProperty = zielgroesse.isEqualTo(MainTableColumn.this.getTitle());
                        BooleanExpression headerSelectedProperty = MainTableColumn.this.selectedProperty();
                        BooleanExpression rowSelectedProperty = this.getTableRow().selectedProperty();
                        BooleanExpression isNotEmptyProperty = this.textProperty().isNotEmpty();
                        // A target cell needs this column's title to equal zielgroesse, the row to
                        // be unselected and the text to be non-empty.
                        this.highlightTargetCell = isTargetColumnProperty.and(rowSelectedProperty.not()).and(isNotEmptyProperty);
                        // A reference cell needs a ticked header, but a column that is the target
                        // is never shown as a reference, even when its header is ticked.
                        this.highlightReferenceCell = headerSelectedProperty.and(rowSelectedProperty.not()).and(isNotEmptyProperty).and(isTargetColumnProperty.not());
                        this.highlightTargetCell.addListener((obsX, oldValX, newValX) ->
                                pseudoClassStateChanged(MainWindow.PSEUDO_CLASS_TARGET_COLUMN_CELL, newValX)
                        );
                        this.highlightReferenceCell.addListener((obsX, oldValX, newValX) ->
                                pseudoClassStateChanged(MainWindow.PSEUDO_CLASS_REFERENCE_COLUMN_CELL, newValX)
                        );
                    }
                });


            }

            // Methods:
            @Override
            public void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null cells also clear the bold state, because reused cells could
                // otherwise keep the styling of an earlier row.
                if ( item == null || empty ) {
                    setText(null);
                    pseudoClassStateChanged(MainWindow.PSEUDO_CLASS_TABLE_CELL_BOLD, false);
                } else {
                    setText( item.toString() );
                    // fett, wenn der Rang der Zeile zwischen 1 und k liegt
                    boolean isBold = false;
                    if( getTableRow() != null ) {
                        KnnTableRow currentRow = getTableRow().getItem();
                        if (currentRow != null) {
                            Integer rankOfCurrentRow = currentRow.rankProperty().get();
                            if (rankOfCurrentRow != null) {
                                // Bold only applies for 1 <= rank <= k. With k = 3, rank 2 is
                                // bold, while rank 0 and rank 4 are not.
                                isBold = rankOfCurrentRow > 0 && rankOfCurrentRow <= k.getValue();
                            }
                        }
                    }
                    pseudoClassStateChanged(MainWindow.PSEUDO_CLASS_TABLE_CELL_BOLD, isBold);
                }
            }
        });
    }

    // Methods:
    public String getTitle() {
        return title;
    }

    public KnnInputData.DataType getDataType() {
        return dataColumn.getDataType();
    }

    public CheckBox getChkHeader() {
        return chkHeader;
    }

    public final StringProperty titleProperty() {
        return chkHeader.textProperty();
    }

    public final BooleanProperty selectedProperty() {
        return chkHeader.selectedProperty();
    }

    public void setSelected(boolean flag ) {
        if( flag ) {
            // extra Sicherheitstest: eine Spalte mit nicht-rechenbaren Zellen darf nicht selektiert werden
            if (!getDataType().isAvailableForCalculation() ) {
                // Reached only if a non-calculable column is ticked; the header is normally
                // disabled for such columns.
                throw new RuntimeException("This should never happen [" + getTitle() + "]");
            }

            dataColumn.setSelected(true);
            chkHeader.setSelected(true);
        } else {
            dataColumn.setSelected(false);
            chkHeader.setSelected(false);
            // Unticking re-enables the header for calculable columns, which also undoes the
            // disable set by setAsTargetCol.
            chkHeader.setDisable(!getDataType().isAvailableForCalculation());
        }
    }

    public void setAsTargetCol( boolean flag ) {
        if ( flag ) {
            dataColumn.setSelected(false);
            // extra Sicherheitstest: eine Spalte mit nicht-rechenbaren Zellen darf nicht Zielspalte werden
            if (!getDataType().isAvailableForCalculation() ) {
                throw new RuntimeException("This should never happen [" + getTitle() + "]");
            }

            // Unticking fires the header listener, which calls setSelected(false) and re-enables
            // calculable columns. The disable on the next line must therefore come afterwards.
            chkHeader.setSelected(false);
            chkHeader.setDisable(true);
        } else {
            // Leaving the target role restores the header's enabled state from the data type; the
            // selection stays unticked.
            chkHeader.setDisable(!getDataType().isAvailableForCalculation());
        }
    }



    private static void setupTooltip(Node node, Tooltip tooltip) {
        node.setOnMouseEntered((mouseEvent) -> {
            // The tooltip is anchored at the node's bottom-left corner in screen coordinates, 5
            // pixels lower.
            double x = node.localToScreen(node.getBoundsInLocal()).getMinX();
            double y = node.localToScreen(node.getBoundsInLocal()).getMaxY();
            tooltip.show(node, x, y + 5d);
        });
        node.setOnMouseExited((mouseEvent) -> {
            tooltip.hide();
        });
    }
}
