package ch.wsl.fps.knn.gui;

import ch.wsl.fps.knn.gui.table.MainTableColumn;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.image.Image;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

class MainWindowHelper {

    /*
     * Konstruktor ist privat, weil keine Instanzen von der Klasse angelegt werden sollen
     */
    private MainWindowHelper() {
    }
    
    
    /**
     * The first table's scrollbar becomes a bidirectional hub, so scrolling any table moves all of
     * them. Each table must already have a skin, or getScrollBar finds nothing.
     */
    static void bindHorizontalTableScrollbars(TableView<?>... allTables) {
        // Vorbereitung
        if (allTables==null || allTables.length<1)
            return;
        
        List<ScrollBar> allScrollbars = new ArrayList<>();
        for (TableView<?> table : allTables) {
            // getScrollBar can return null, and a null here causes a NullPointerException when the
            // binding is made below.
            allScrollbars.add(getScrollBar(table, Orientation.HORIZONTAL));
        }
        for (int i=1; i<allScrollbars.size(); i++) {
            ScrollBar first = allScrollbars.get(0);
            ScrollBar current = allScrollbars.get(i);
            first.valueProperty().bindBidirectional(current.valueProperty());
        }
    }
    
    

    
    static ScrollBar getScrollBar(TableView<?> table, Orientation orientation) {
        // lookupAll only finds scrollbars once the table skin has been created, meaning after it
        // has been shown or laid out.
        for (Node node : table.lookupAll(".scroll-bar")) {
            ScrollBar scrollBar = (ScrollBar) node;
            if (scrollBar.getOrientation() == orientation) {
                return scrollBar;
            }
        }
        return null;
    }// end getScrollBar
    
    
    
    static void disableTableColumnReordering(TableView<?> tableView) {
        // The lookup uses the skin's TableHeaderRow class, and it returns null before
        // the table has a skin.
        TableHeaderRow header = (TableHeaderRow) tableView.lookup("TableHeaderRow");
        // Reordering cannot be blocked up front, so every change to the flag is reset to false
        // straight away.
        header.reorderingProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            header.setReordering(false);
        });
    }// end disableTableColumnReordering
    
    
    
    static void removeTableHeader(TableView<?> tableView) {
        // Height is pinned at 0 on all three constraints and the row hidden, so it takes up no
        // layout space.
        TableHeaderRow header = (TableHeaderRow) tableView.lookup("TableHeaderRow");
        header.setMinHeight(0.0);
        header.setPrefHeight(0.0);
        header.setMaxHeight(0.0);
        header.setVisible(false);
    }// end removeTableHeader
    
    
    
    static void bindTableSelection(TableView<?> t1, TableView<?> t2) {
        t1.getSelectionModel().selectedIndexProperty().addListener((o, oldVal, newVal) -> {
            // Deferred with runLater so the other table is not changed in the middle of a
            // selection change. A loop stops because selecting an index that is already selected
            // does not fire the listener again.
            Platform.runLater(() -> {
                // The index -1 from a cleared selection is also passed on.
                t2.getSelectionModel().select((int)newVal);
            });
        });
        t2.getSelectionModel().selectedIndexProperty().addListener((o, oldVal, newVal) -> {
            Platform.runLater(() -> {
                t1.getSelectionModel().select((int)newVal);
            });
        });
    }// end bindTableSelection
    
    
    
    static void disableTableSelection(TableView<?> table) {
        table.getSelectionModel().selectedIndexProperty().addListener((o, oldVal, newVal) -> {
            // Clearing is deferred because changing the selection inside its own listener would
            // change the model while it is still sending change events.
            Platform.runLater(() -> {
                table.getSelectionModel().clearSelection();
            });
        });
    }
    
    
    
    
    static void optimizeMainTableColumnWidths(TableView<?> mainTable) {
        // Deferred so that the headers and their checkboxes exist before their fonts are measured.
        Platform.runLater( () -> {
            for (TableColumn<?, ?> column : mainTable.getColumns()) {
                // All columns are expected to be MainTableColumn; any other column type throws
                // ClassCastException.
                MainTableColumn mainTableCol = (MainTableColumn)column;
                
                
                // Bound to the title, so the width is measured again whenever the title changes.
                column.prefWidthProperty().bind(
                Bindings.createDoubleBinding(() -> {
                    Text text = new Text(mainTableCol.getTitle());
                    text.setFont(mainTableCol.getChkHeader().getFont());
                    // The width is the title's pixel width plus fixed pixels, e.g. a 60 px title
                    // gives 60+25+15+10 = 110.
                    double prefWidth =
                            + text.getLayoutBounds().getWidth()
                            + 25 // checkbox width
                            + 15 // padding + sort indicator
                            + 10 // middle whitespace
                            ;
                    return prefWidth;
                }, mainTableCol.titleProperty()
                                      )
                  );
                
            }
        });
    }
    
    
    
    
    
    static Image getWslLogo() {
        final String path = "data/WSL64.png";
        
        // 1. Option: vom Classpath laden
        final InputStream in = MainWindowHelper.class.getClassLoader().getResourceAsStream(path);
        if (in != null) {
            try (in) {
                return new Image(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // 2. Option: vom Filesystem laden
        return new Image("file:"+path);
    }
    
    
    
    /**
     * Open a file chooser and import a CSV file.
     * @param stage The stage, where the FileChooser belongs to.
     * @return The file, which has been selected by the user.
     */
    static File getFileFromFileChooserOpenCsv(Stage stage) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("CSV-Datei importieren");
        fileChooser.getExtensionFilters().addAll(
                new ExtensionFilter("CSV-Dateien", "*.csv"),
                new ExtensionFilter("Alle Dateien", "*.*"));
        // Starts in the working directory, which must exist or the chooser may fail.
        fileChooser.setInitialDirectory( new File(".") );
        
        File selectedFile = fileChooser.showOpenDialog(stage);
        return selectedFile;
    }// end getFileFromFileChooserOpenCsv
    
    
    
    
    /**
     * Shows a FileChooser to open a wslKnn-Project File.
     * @param stage The Stage, where the FileChooser belongs to.
     * @return The file, that has opened by the user.
     */
    static File getFileFromFileChooserOpenProject(Stage stage) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Projekt laden");
        fileChooser.getExtensionFilters().addAll(
                new ExtensionFilter("Projekt-Dateien", "*.knnx"),
                new ExtensionFilter("Alle Dateien", "*.*"));
        fileChooser.setInitialDirectory( new File(".") );
        
        File selectedFile = fileChooser.showOpenDialog(stage);
        return selectedFile;
    }
    
    
    
    
    
    /**
     * Shows a FileChooser to choose a File, to save the Project.
     * @param stage The Stage, where the FileChooser belongs to.
     * @return The file, that has selected by the user.
     */
    static File getFileFromFileChooserSaveProject(Stage stage) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Projekt speichern");
        fileChooser.getExtensionFilters().addAll(
                new ExtensionFilter("Projekt-Dateien", "*.knnx"),
                new ExtensionFilter("Alle Dateien", "*.*"));
        fileChooser.setInitialDirectory( new File(".") );
        
        File selectedFile = fileChooser.showSaveDialog(stage);
        return selectedFile;
    }
    
    
    
    
    
    
    
    
    /**
     * Opens the PDF-File Bedienungsanleitung-WSL-kNN.pdf
     */
    static void openManual() {
        final String manualPath = "Bedienungsanleitung-WSL-kNN.pdf";
        openPdfFile(manualPath);
    }
    
    
    
    
    
    /**
     * Opens a PDF-File. If the program is running from a JAR, then the PDF will be copied
     * from the JAR to the local file system.
     * @param path The file path (relative from the project root directory).
     */
    private static void openPdfFile(String path) {
        // Datei von JAR ins Filesystem kopieren, damit sie geöffnet werden kann
        copyFileFromJarToFilesystemIfNecessary(path);
        File file = new File(path);
        
        try {
            // Desktop.open throws if the file is missing or no application is linked to PDFs; the
            // error is shown in a Swing dialog.
            Desktop.getDesktop().open(file);
        } catch (Exception e1) {
            e1.printStackTrace();
            JOptionPane.showMessageDialog(null, e1.getMessage(), "Fehler beim Öffnen der Datei", JOptionPane.ERROR_MESSAGE);
        }// end try...catch
        
    }// end openPdfFile
    
    
    
    
    
    /**
     * Checks if the file must be copied from the JAR to the local file system. This is the case, if
     * the file does not exist or was modified at a different time than the file in the JAR.
     * @param path
     */
    private static void copyFileFromJarToFilesystemIfNecessary(String path) {
        if (!isStartedFromJar()) {
            return;
        }
        
        File fileInFilesystem = new File(path);
        
        // Case 1
        if (!fileInFilesystem.exists()) {
            System.out.println("File in file system does not exist. File will be copied from jar.");
            copyFileFromJarToFilesystem(path);
            return;
        }
        
        // Case 2: Datum der Datei in JAR ist unterschiedl. zum Datum der Datei im Filesystem
        if (!hasFilesystemFileDifferentDateThanFileInJar(path))
            return;
        System.out.println("File in file system has different last-modified date than file in jar. File in file system will be replaced.");
        copyFileFromJarToFilesystem(path);
    }// end copyFileFromJarToFilesystemIfNecessary
    
    
    
    
    
    /**
     * Checks, whether the app is started from within a jar.
     * @return Is the app started from within a jar.
     */
    private static boolean isStartedFromJar() {
        URL url = MainWindowHelper.class.getResource("MainWindowHelper.class");
        // "rsrc" covers class URLs from a JAR launched by a resource loader.
        boolean isStartedFromJar = url.toString().startsWith("jar") || url.toString().startsWith("rsrc");
        return isStartedFromJar;
    }// end isStartedFromJar
    
    
    
    
    
    /**
     * Prüft, ob die Datei im Filesystem und die Datei im JAR ein unterschiedliches Änderungs-Datum besitzen.
     * @param path Die Datei, die überprüft wird.
     * @return true, falls die Datei im Filesystem einen anderen Änderungszeitpunkt besitzt, oder wenn
     * es in irgend einem Fall nicht klar ist, ob die Dateien denselben Änderungszeitpunkt besitzen.<br> 
     * Liefert false, falls die Datei im Filesystem und im JAR denselben Änderungszeitpunkt besitzen.
     */
    private static boolean hasFilesystemFileDifferentDateThanFileInJar(String path) {
        File fileInFilesystem = new File(path);
        
        long fileInFilesystemLastModified = -2;
        long fileInJarLastModified = -2;
        try {
            fileInFilesystemLastModified = fileInFilesystem.lastModified();
            fileInJarLastModified = getJarFileLastModified(path);
        } catch(Exception e) {
            e.printStackTrace();
            // When in doubt the file is copied again rather than an old one being kept.
            return true;
        }// end try...catch
        
        // File.lastModified returns 0 for a missing file, and getJarFileLastModified returns -1
        // when not found; the -2 defaults are never left in place unless an exception is thrown.
        if (fileInFilesystemLastModified<=0 || fileInJarLastModified<=0) {
            // Änderungszeitpunkt unbekannt
            return true;
        } else if (fileInFilesystemLastModified!=fileInJarLastModified) {
            return true;
        } else {
            return false;
        }
    }// end hasFilesystemFileDifferentDateThanFileInJar(String path)
    
    
    
    
    
    /**
     * Kopiert eine Datei innerhalb des JARs ins Filesystem auf den Computer. Falls sich Ordner in
     * der Pfadangabe befinden, werden diese angelegt. Nach dem Kopieren bekommt die Datei dasselbe
     * Änderungsdatum wie die Datei im JAR.
     * @param path Der Pfad der Datei relativ zum App-Root-Verzeichnis.
     */
    private static void copyFileFromJarToFilesystem(String path) {
        File fileInFilesystem = new File(path);
        
        InputStream in = MainWindowHelper.class.getClassLoader().getResourceAsStream(path);
        if (in==null) {
            System.err.println("file '" + path + "' not found in jar");
            return;
        }
        
        // Ordner anlegen
        String[] dirs = path.split("\\\\|/");
        String dir = "";
        for (int i=0; i<dirs.length-1; i++) {
            dir += dirs[i] + "/";
        }
        File f = new File(dir);
        f.mkdirs();
        
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileInFilesystem);
            byte[] buffer = new byte[4096];
            int readBytes;
            // Reads until read() returns -1; 0 is not expected with a non-empty buffer.
            while((readBytes = in.read(buffer)) > 0) {
                out.write(buffer, 0, readBytes);
            }//end while
        } catch (IOException e ) {
            e.printStackTrace();
            // The partial file keeps today's date, so the next start copies it again.
            return;
        } finally {
            try {
                in.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }// end inner try...catch
        }// end try...catch...finally
        
        
        // Änderungsdatum der Datei an die Datei im Jar anpassen
        long lastModified = getJarFileLastModified(path);
        if (lastModified>=0) {
            fileInFilesystem.setLastModified(lastModified);
        }
    }// end copyFileFromJarToFilesystem(String path)
    
    
    
    
    
    
    /**
     * Ermittelt das Änderungsdatum der Datei innerhalb des JARs. Beispiele für den Aufruf 
     * mit den absoluten Pfadangaben
     * <ul>
     *      <li>"org/apache/commons/mono.jpg"</li>
     *      <li>wslKnn.Bedienungsanleitung.pdf.</li>
     * </ul>
     * @param filePath Der Pfad der Datei im JAR. Beispiele: "org/apache/commons/mono.jpg", "mail/mail.png"
     */
    private static long getJarFileLastModified(String filePath) {
        // Pfadangabe sollte mit / starten
        filePath = "/" + filePath;
        JarFile jar = null;
        try {
            jar = getJarFile();
            if (jar != null) {
                Enumeration<JarEntry> enumEntries = jar.entries();
                while (enumEntries.hasMoreElements()) {
                    JarEntry file = enumEntries.nextElement();
                    // JAR entry names have no leading slash, so the slash added above is removed
                    // again for the comparison.
                    if (file.getName().equals(filePath.substring(1))) {
                        // getTime can return -1 when the entry has no time; the caller then skips
                        // setting the date.
                        return file.getTime();
                    }// end if
                }// end while
            } else {
                return -1;
            }// end if ... else
            
        } catch (Exception e) {
            // if no read rights are available
            return -1;
        } finally {
            try {
                if (jar!=null) {
                    jar.close();
                }// end if
            } catch (IOException e) {
                // Fehler beim Schliessen wird ignoriert
            }// end try ... catch
        }// end try ... catch ... finally
        
        return -1;
    }// end getJarFileLastModified(String filePath)
    
    
    
    
    
    
    
    /**
     * Loads a JarFile from the file system. Returns null if the file could not be loaded.
     * @return The loaded JarFile from the filesystem or null.
     */
    private static JarFile getJarFile() {
        JarFile jar = null;
        
        try {
            // A relative name, so this is resolved against the working directory first.
            jar = new JarFile("WslKnn.jar");
        } catch (Exception e) {
            /*
             * Wenn keine jar-Datei im aktuellen Verzeichnis gefunden
             * wird, wird in Schritt 2 im Klassenpfad nach einer passenden
             * jar-Datei gesucht.
             */
            
            try {
                // The fallback uses the class path root. The leading slash is removed, which suits
                // Windows drive paths like /C:/... but turns Unix paths relative. getResource may
                // return null, which is caught here.
                String jarFilePath = ClassLoader.getSystemClassLoader().getResource(".").toURI().getPath().replaceFirst("/", "");
                jar = new JarFile(jarFilePath + File.separator + "WslKnn.jar");
            } catch(Exception e1) {
                // jar bleibt null
            }// end try ... catch
        }// end try ... catch
        
        return jar;
    }// end getJarFile()
    
}
