package ch.wsl.fps.knn.gui;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Hilfsklasse zum Loggen von Exceptions und zum Anzeigen von Fehlermeldungen.
 */
public class KnnExceptionHandler {
    
    /**
     * PRINT is a compile-time constant, so every console output path below is always taken; only
     * the dialog behaviour can be switched at run time.
     */
    private static final boolean PRINT = true;
    
    /**
     * Volatile so that a flag set on one thread is seen by handle() running on another, typically
     * the JavaFX application thread.
     */
    private static volatile boolean DIALOG = false;

    private static volatile boolean STACKTRACE = false;
    
    /**
     * Zeigt eine benutzerfreundliche Fehlermeldung als GUI-Meldung und loggt die Exception auf der Konsole.
     * @param e Nicht-null Throwable objekt der gefangenen Exception
     * @param contentText Benutzerfreundlicher Fehlertext für die GUI-Meldung
     */
    public static void userFriendlyAlert(Throwable e, String contentText) {
        // This can itself open a dialog when DIALOG is on, so the user may then see two error
        // alerts for the same exception.
        KnnExceptionHandler.handle(e);
        Alert alert = new Alert(Alert.AlertType.ERROR, contentText, ButtonType.OK);
        alert.setHeaderText(null);
        // show() does not block, so the caller continues at once; Alert must be created and shown
        // on the JavaFX application thread.
        alert.show();
    }
    
    /**
     * Loggt die Exception auf der Konsole und zeigt abhängig von der aktuellen
     * Konfiguration zusätzlich einen GUI-Fehler an.
     * @param e Nicht-null Throwable objekt der gefangenen Exception
     * @see #setLogDialog(boolean)
     * @see #setLogStackTrace(boolean)
     */
    public static void handle(Throwable e) {
        // A null prefix means no text is put before the exception in the dialog or on the console.
        KnnExceptionHandler.handle(e, null);
    }
    
    /**
     * Loggt die Exception auf der Konsole.
     * @param e Nicht-null Throwable objekt der gefangenen Exception
     */
    public static void log(Throwable e) {
        if (!PRINT)
            return;
        System.err.println("Exception logged in KnnExceptionHandler.log:");
        e.printStackTrace();
    }
    
    /**
     * Loggt ein reduziertes Stack-Trace auf der Konsole (Exception-Klasse,
     * Beschreibung und die ersten 3 Einträge)
     * @param e Das gefangene Throwable
     */
    public static void logReduced(Throwable e) {
        if (!PRINT) return;
        System.err.println("Exception logged in KnnExceptionHandler.logReduced:");
        System.err.println(e.getClass().getName() + ": " + e.getLocalizedMessage());
        printFirstRowsOfStackTrace(e, 3);
    }
    
    /**
     * Gibt die ersten n Zeilen des Stacktraces auf der Konsole aus.
     * @param e Das Nicht-null-Throwable.
     * @param nrOfRows Die Anzahl Zeilen, die ausgegeben werden sollen.
     */
    private static void printFirstRowsOfStackTrace(Throwable e, int nrOfRows) {
        // Stops at the shorter of nrOfRows and the real trace length, so an empty trace or a
        // nrOfRows of zero or less prints no frames.
        for (int i = 0; i < nrOfRows && i < e.getStackTrace().length; i++) {
            System.err.println("\tat " + e.getStackTrace()[i]);
        }
        // Blank line separates this reduced entry from the next console output.
        System.err.println();
    }
    
    /**
     * Loggt die Exception auf der Konsole und zeigt einen GUI-Fehler an,
     * falls die Ausgabe als Dialog eingeschaltet wurde.
     * @param e Nicht-null Throwable objekt der gefangenen Exception
     * @param msgPrefix Textmeldung, die für den Fehler ausgegeben werden kann
     * @see #setLogDialog(boolean)
     * @see #setLogStackTrace(boolean)
     */
    public static void handle(Throwable e, String msgPrefix) {
        
        // STACKTRACE only has an effect together with DIALOG; with DIALOG off, no GUI output
        // happens whatever STACKTRACE says.
        if (DIALOG && STACKTRACE) {
            // Stack trace to GUI
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // The prefix is joined with no separator, so callers must put their own space or
            // newline at the end of msgPrefix.
            String contentText = (msgPrefix!=null?msgPrefix:"") + sw.toString();
            Alert alert = new Alert(Alert.AlertType.ERROR, contentText, ButtonType.OK);
            alert.setHeaderText(null);
            alert.show();
        } else if (DIALOG) {
            // Exception cause to GUI
            String contentText = (msgPrefix!=null?msgPrefix:"") + e;
            Alert alert = new Alert(Alert.AlertType.ERROR, contentText, ButtonType.OK);
            alert.setHeaderText(null);
            alert.show();
        }// end if ... else
        
        
        // stack trace to console
        if (!PRINT) return;
        System.err.println("Exception logged in KnnExceptionHandler.handle:");
        // print without newline, so the prefix shares a line with the first trace line unless it
        // ends in a newline itself.
        if (msgPrefix!=null) System.err.print(msgPrefix);
        e.printStackTrace();
    }
    
    /**
     * Definiert, ob Exceptions zusätzlich als Fehlermeldung (GUI) ausgegeben werden sollen.
     * @param flag Ein boolean-Wert, der das Ausgabeverhalten im GUI beschreibt.
     * @see #setLogStackTrace(boolean)
     */
    public static void setLogDialog(boolean flag) {
        DIALOG = flag;
    }
    
    /**
     * Definiert, ob Exceptions als Stacktrace (GUI) ausgegeben werden sollen.
     * Wird kein Dialog gesetzt, wird der Stacktrace nur auf der
     * Konsole ausgegeben.
     * @param flag Ein boolean-Wert, der das Ausgabeverhalten im GUI beschreibt.
     * @see #setLogDialog(boolean)
     */
    public static void setLogStackTrace(boolean flag) {
        STACKTRACE = flag;
    }
    
} // end class KnnExceptionHandler
