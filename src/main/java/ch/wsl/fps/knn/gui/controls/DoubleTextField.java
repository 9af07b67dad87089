package ch.wsl.fps.knn.gui.controls;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Ein {@link TextField}, das nur die Eingabe von (signed) Double Werten erlaubt.
 */
public class DoubleTextField extends TextField {

    // Fields:
    private final ReadOnlyObjectWrapper<Double> valueProperty = new ReadOnlyObjectWrapper<>();

    // Constructors:
    public DoubleTextField() {
        getStyleClass().add( "number-textfield");
        setText("");
        initTextFormatter();
        textProperty().addListener((observable, oldValue, newValue) -> updateValueProperty() );
    }

    // Methods:
    private void initTextFormatter() {
        // nur Double Zahlen erlaubt
        setTextFormatter(new TextFormatter<>(
                change -> {
                    // alles auf change.getControlNewText() beziehen
                    String newText = change.getControlNewText();
                    // An empty field is accepted and later maps to a null value rather than being
                    // rejected.
                    if (newText.isEmpty()) {
                        return change;
                    }
                    // nur '-' ist erlaubt, damit eine negative Zahl begonnen werden kann
                    if (newText.equals("-")) {
                        return change;
                    }
                    // A leading dot such as ".5" is let through, as the pattern below needs a digit
                    // first; a lone "." parses to null.
                    if (newText.matches("\\.[0-9]*")) {
                        return change;
                    }

                    // Double Zahl
                    if (newText.matches("-?[0-9]+(\\.)?[0-9]*")) {
                        return change;
                    }

                    // Returning null rejects the edit, so the field keeps its previous text.
                    return null;
                }
        ));
    }

    /**
     * Runs on every text change; empty text and a lone "-" clear the value instead of failing to
     * parse.
     */
    private void updateValueProperty() {
        String text = getText();
        if ( text.isEmpty() ) {
            valueProperty.set(null);
        } else if ( text.equals("-") ) {
            valueProperty.set(null);
        } else {
            valueProperty.set(parseValue(text));
        }
    }

    /**
     * Returns null for text that passes the formatter but is not a number, e.g. ".".
     */
    private Double parseValue(String text) {
        Double result = null;
        try {
            result = Double.valueOf( text );
        } catch( NumberFormatException e ) {
            result = null;
        }
        return result;
    }

    public final ReadOnlyObjectProperty<Double> valueProperty() {
        return valueProperty.getReadOnlyProperty();
    }

    public final Double getValue() {
        return valueProperty.get();
    }

}
