/*
 * Holds one row of the metrics table: a rank, a distance and the DataRow it belongs to. All three
 * are exposed read-only. The distance is offered only as a string formatted with the window's
 * shared double format.
 */
package ch.wsl.fps.knn.gui.table;

import ch.wsl.fps.knn.gui.MainWindow;
import ch.wsl.fps.knn.model.DataRow;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

/**
 * {@link RowMetricsEntry} is an entry of the metrics table, containing the rank and distance of a row.
 *
 */
public class RowMetricsEntry {

    private final ReadOnlyIntegerWrapper rankProperty = new ReadOnlyIntegerWrapper();
    private final ReadOnlyDoubleWrapper distanzProperty = new ReadOnlyDoubleWrapper();
    /**
     * The binding depends on distanzProperty, so the text would follow any later change. In the
     * code shown, the distance is set only in the constructor.
     */
    private final StringBinding formattedDistanzProperty = Bindings.createStringBinding(()-> MainWindow.GLOBAL_DOUBLE_FORMAT.format( distanzProperty.get() ), distanzProperty);
    private final ReadOnlyObjectWrapper<DataRow> dataRowProperty = new ReadOnlyObjectWrapper<>();


    /**
     * The constructor is private, so instances are created only through getNewEntry.
     */
    private RowMetricsEntry( int rank, double distanz, DataRow dataRow ) {
        rankProperty.set(rank);
        distanzProperty.set(distanz);
        dataRowProperty.set(dataRow);
    }


    public static RowMetricsEntry getNewEntry(int rank, double distanz, DataRow dataRow) {
        return new RowMetricsEntry(rank, distanz, dataRow);
    }

    public ReadOnlyIntegerProperty rankProperty() {
        return rankProperty.getReadOnlyProperty();
    }

    public StringBinding formattedDistanzProperty() {
        return formattedDistanzProperty;
    }

    public ReadOnlyObjectProperty<DataRow> dataRowProperty() {
        return dataRowProperty.getReadOnlyProperty();
    }

}
