package ch.wsl.fps.knn.gui.table;

import ch.wsl.fps.knn.model.DataCell;
import ch.wsl.fps.knn.model.DataRow;
import ch.wsl.fps.knn.model.KnnInputData;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * The {@link KnnTableRow} represents a row in the data table.
 */
public class KnnTableRow {

    // Fields:
    private final List<String> titles;
    /**
     * Index order must match titles, because getColNr maps a title to a position in this list.
     */
    private final List<KnnTableCell> cells = new ArrayList<>();
    private final ReadOnlyObjectWrapper<DataRow> dataRowProperty = new ReadOnlyObjectWrapper<>();
    private final SimpleIntegerProperty rankProperty = new SimpleIntegerProperty();

    // Constructors:
    private KnnTableRow( List<String> titles, DataRow dataRow ) {
        this.titles = titles;
        // Stays null for rows made by getEmptyRow.
        dataRowProperty.set(dataRow);
    }

    // Methods:
    /**
     * Returns a {@link SimpleStringProperty} which represents the data in the specified column. Please note: only the
     * *display* value is returned (not the main value used for calculation)! The display value does not affect
     * calculation in any way.
     *
     * @param title the title of the desired column
     * @return the {@link SimpleStringProperty} with the *display* value.
     */
    public SimpleStringProperty getCellStringForColumn( String title ) {
        int colNr = getColNr(title);
        return cells.get(colNr).getObsDisplayValue();
    }

    /**
     * Returns a {@link SimpleObjectProperty} to the *original* value of the column, meaning the data as it is
     * stored in the {@link KnnInputData}.
     *
     * @param title the title of the desired column
     * @return the {@link SimpleObjectProperty}, for interested subscribers
     */
    public SimpleObjectProperty<Object> getCellValueForColumn( String title ) {
        int colNr = getColNr(title);
        return cells.get(colNr).getObsValue();
    }

    /**
     * Linear search, first match wins; an unknown title throws rather than returning -1.
     */
    private int getColNr( String title ) {
        for( int colNr = 0; colNr < titles.size(); colNr++ ) {
            if( titles.get(colNr).equals(title)) return colNr;
        }
        throw new IllegalArgumentException("No title found with name '" + title + "'");
    }

    /**
     * Replaces the raw value, and through the binding in KnnTableCell also the display text.
     */
    public void setCellValueForColumn( String title, Double value ) {
        getCellValueForColumn( title).set( value );
    }

    public ReadOnlyObjectProperty<DataRow> dataRowProperty() {
        return dataRowProperty.getReadOnlyProperty();
    }

    public SimpleIntegerProperty rankProperty() {
        return rankProperty;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "KnnTableRow" );
        for( KnnTableCell cell: cells ) {
            sb.append(" ");
            sb.append(cell.getClass().getSimpleName());
            sb.append("[" + cell.getObsValue().getValue() + "]");
        }
        return sb.toString();
    }

    /**
     * Creates one null cell per title; such a row has no DataRow behind it.
     */
    public static KnnTableRow getEmptyRow( List<String> titles ) {
        KnnTableRow instance = new KnnTableRow( titles, null );
        int nrOfCols = titles.size();
        for( int i=0; i < nrOfCols; i++ ) {
            KnnTableCell cell = new KnnTableCell(null);
            instance.cells.add(cell);
        }
        return instance;
    }

    public static List<KnnTableRow> getRowsFromInputData( KnnInputData inputData ) {
        List<KnnTableRow> result = new ArrayList<>();
        for( DataRow row: inputData.getDataRows() ) {
            result.add( getKnnTableRowFromInputDataRow( inputData, row ) );
        }
        return result;
    }

    /**
     * Cells are added in title order so that positions line up with getColNr. A title missing from
     * dataRow is not guarded here.
     */
    private static KnnTableRow getKnnTableRowFromInputDataRow( KnnInputData inputData, DataRow dataRow ) {
        KnnTableRow result = new KnnTableRow( inputData.getTitles(), dataRow );
        // Assumes getNrOfCols does not exceed the number of titles, otherwise getTitles().get(i)
        // throws.
        int nrOfCols = inputData.getNrOfCols();
        for( int i=0; i < nrOfCols; i++ ) {
            DataCell modelCell = dataRow.getCell( inputData.getTitles().get(i));
            KnnTableCell cell = new KnnTableCell( modelCell.getOriginalValue() );
            result.cells.add(cell);
        }
        return result;

    }
}
