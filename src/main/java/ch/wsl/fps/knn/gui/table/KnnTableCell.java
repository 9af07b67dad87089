package ch.wsl.fps.knn.gui.table;

import ch.wsl.fps.knn.gui.MainWindow;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Die {@link KnnTableCell} wird für die Darstellung einzelner Daten-Zellen in der KNN-Tabelle verwendet.
 * Der Inhalt ist als "roher Wert" gespeichert und wird zusätzlich als formatierter {@link String} angeboten.
 */
class KnnTableCell {

    // Fields:
    private final SimpleObjectProperty<Object> content;
    private final SimpleStringProperty contentDisplay = new SimpleStringProperty();

    // Constructors:
    KnnTableCell( Object content ) {
        this.content = new SimpleObjectProperty<>(content);

        // Bound to content, so the display text follows every later set() on the raw value.
        contentDisplay.bind(Bindings.createStringBinding(() -> {
            if ( this.content.get() == null ) {
                // A single space instead of an empty string for a missing value.
                return " ";
            } else if( this.content.get() instanceof Double ) {
                // Only Double values get the shared number format; other types use their plain
                // string form.
                return MainWindow.GLOBAL_DOUBLE_FORMAT.format( this.content.get() );
            } else {
                return String.valueOf(this.content.get());
            }
        }, this.content ));
    }

    // Methods:
    SimpleObjectProperty<Object> getObsValue() {
        return content;
    }

    SimpleStringProperty getObsDisplayValue() {
        return contentDisplay;
    }

}
