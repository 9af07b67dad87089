/*
 * Imports a CSV by copying it as the only entry of a temporary zip archive, then finds its
 * delimiter from the first line and its charset with a universal charset detector, and hands a
 * reader to KnnInputData for parsing. A knnx file is the same kind of zip with an extra
 * settings.ini entry; loading one copies it over the temporary zip. Saving copies the temporary
 * zip to the destination and writes settings.ini into that copy through a zip file system. Every
 * read goes through the shared temporary zip, so a load has to come before any save.
 */
package ch.wsl.fps.knn;

import ch.wsl.fps.knn.gui.KnnExceptionHandler;
import ch.wsl.fps.knn.model.InvalidInputFormatException;
import ch.wsl.fps.knn.model.KnnInputData;
import ch.wsl.fps.knn.model.PersistentSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.mozilla.universalchardet.UniversalDetector;

public class ZipFileHelper {
    /**
     * Built once when the class loads, e.g. ".temp123456789.knnx"; the path is relative, so it
     * resolves against the working directory, and every load and save in one run shares this file.
     */
    private final static String TEMP_ZIP_FILE = new StringBuilder(".temp").append(System.nanoTime()).append(".knnx").toString();
    private final static String SETTINGS_FILE = "settings.ini";

    /** 
     * Lese eine csv-Datei in ein KnnInputData-Objekt ein.
     *
     * @param  filePath Quelle des CSV-Files
     * @return       KnnInputData
     * @see KnnInputData
     */
    public static KnnInputData loadFromCsv(String filePath) throws FileNotFoundException, IOException, InvalidInputFormatException {
        // detectDelimiter opens and closes its own reader on the temporary zip, so a second, fresh
        // reader is opened for the parse.
        storeToTempZip(filePath);
        char delimiter = detectDelimiter();
        // Closing this reader also closes the zip file it reads from.
        Reader in = readFromZip(TEMP_ZIP_FILE, false).getReader();

        return KnnInputData.parseCsvFromReaderToKnnInputData(in, delimiter);
    }

    /** 
     * Lese eine Knnx-Datei in ein KnnInputData-Objekt und PersistentSettings-Objekt ein.
     *
     * @param  knnFilePath Quelle des Knnx-Files
     * @return       KnnInputData und PersistentSettings
     * @see KnnInputData
     */
    public static InputDataWithSettings loadFromKnnX(String knnFilePath) throws IOException, InvalidInputFormatException {
        // The knnx replaces the temporary zip, so a later save writes back this same CSV entry.
        copyFile(knnFilePath, TEMP_ZIP_FILE);

        char delimiter = detectDelimiter();
        // The settings stay null when the archive has no settings.ini entry.
        ReaderWithSettings readerWithSettings = readFromZip(TEMP_ZIP_FILE, true);
        KnnInputData inputData = KnnInputData.parseCsvFromReaderToKnnInputData(readerWithSettings.getReader(), delimiter);

        InputDataWithSettings result = new InputDataWithSettings();
        result.setInputData(inputData);
        result.setSettings(readerWithSettings.getSettings());
        return result;
    }

    /**
     * Makes one pass over the entries, returning a reader for the CSV entry and, when readSettings
     * is true, the parsed settings.ini.
     */
    private static ReaderWithSettings readFromZip(String zipFilePath, boolean readSettings) throws IOException {
        ReaderWithSettings readerWithSettings = new ReaderWithSettings();
        final ZipFile zipFile = new ZipFile(zipFilePath);
        Enumeration<? extends ZipEntry> e = zipFile.entries();
        while (e.hasMoreElements()) {
            ZipEntry element = e.nextElement();
            // The CSV entry keeps the imported file's name, whatever its extension, so every entry
            // other than settings.ini is read as the CSV; a later one replaces an earlier one.
            if (!element.getName().equals(SETTINGS_FILE)) {
                // Guessing the charset consumes the stream, so the entry is opened a second time
                // for the reader that is handed out.
                InputStream guessStream = zipFile.getInputStream(element);
                Charset charsetCsv = guessCharset(guessStream);
                guessStream.close();

                InputStream csvStream = zipFile.getInputStream(element);
                // closing the reader also closes the underlying zip file
                InputStreamReader reader = new InputStreamReader(csvStream, charsetCsv) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        zipFile.close();
                    }
                };
                readerWithSettings.setReader(reader);
            }

            // The settings stream is closed at once, but the zip file stays open until the CSV
            // reader is closed.
            if (readSettings) {
                if (element.getName().equals(SETTINGS_FILE)) {
                    InputStream settingsStream = zipFile.getInputStream(element);
                    readerWithSettings.setSettings(PersistentSettings.read(settingsStream));
                    settingsStream.close();
                }
            }
        }
        // The reader is null when the archive holds nothing besides settings.ini.
        return readerWithSettings;
    }

    private static void storeToTempZip(String csvFilePath) throws FileNotFoundException, IOException {
        // Removes the temporary zip of an earlier import before writing a new one.
        deleteTempFile();
        try (
                FileInputStream csvIn = new FileInputStream(csvFilePath);
                ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(TEMP_ZIP_FILE));) {
            File originalCsv = new File(csvFilePath);
            // The entry takes only the file name, without directories, and the CSV's modification
            // time, so a knnx saved later keeps both.
            ZipEntry zipEntryOriginalCsv = new ZipEntry(originalCsv.getName());
            zipEntryOriginalCsv.setLastModifiedTime(FileTime.fromMillis(originalCsv.lastModified()));
            zipOut.putNextEntry(zipEntryOriginalCsv);

            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at end of file, which ends the copy.
            while ((count = csvIn.read(buffer)) > 0) {
                zipOut.write(buffer, 0, count);
            }

            // Runs inside the try, after FileOutputStream has created the file and before the
            // streams are closed.
            hideTempZipFileOnWindows();
        }
    }

    private static void hideTempZipFileOnWindows() {
        File tempZipFile = new File(TEMP_ZIP_FILE);
        Path path = tempZipFile.toPath();
        try {
            // The attribute belongs to the DOS attribute view; an IOException here goes to the
            // exception handler instead of failing the import.
            Files.setAttribute(path, "dos:hidden", Boolean.TRUE, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            KnnExceptionHandler.handle(e);
        }
    }

    public static void deleteTempFile() {
        File tempZipFile = new File(TEMP_ZIP_FILE);
        // The result of delete is ignored, so a missing temporary zip is not an error.
        tempZipFile.delete();
    }

    public static void save(String knnXfilePath, PersistentSettings settings) throws IOException {
        // This needs a load earlier in the run: if the temporary zip does not exist, copyFile
        // throws. Settings go into the copy only, never into the temporary zip.
        copyFile(TEMP_ZIP_FILE, knnXfilePath);
        saveSettingsFileToDestKnnxFile(knnXfilePath, settings);
    }

    private static void copyFile(String sourceFileString, String destFileString) throws IOException {
        File sourceFile = new File(sourceFileString);
        // isFile is false both for a missing path and for a directory.
        if (!sourceFile.isFile()) {
            throw new IOException(new StringBuilder("Datei ").append(sourceFileString).append(" existiert nicht.").toString());
        }

        Path sourcePath = sourceFile.toPath();
        Path pathDest = new File(destFileString).toPath();

        // REPLACE_EXISTING lets a save overwrite an existing knnx and lets a knnx load replace the
        // temporary zip.
        Files.copy(sourcePath, pathDest, StandardCopyOption.REPLACE_EXISTING);

    }

    private static void saveSettingsFileToDestKnnxFile(String knnXfilePath, PersistentSettings settings)
            throws IOException {

        // "create" lets the zip file system create the archive if it is absent; here the copy has
        // already made it.
        Map<String, String> env = new HashMap<>();
        env.put("create", "true");
        Path path = Paths.get(knnXfilePath);
        URI uri = URI.create(new StringBuilder("jar:").append(path.toUri()).toString());

        // Closing the file system is what writes the new entry back into the archive.
        try (FileSystem fileSystem = FileSystems.newFileSystem(uri, env)) {
            Path settingsPath = fileSystem.getPath("settings.ini");
            // The name matches SETTINGS_FILE, which readFromZip uses to tell settings apart from
            // the CSV.
            try (Writer writer = Files.newBufferedWriter(settingsPath, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE)) {
                settings.write(writer);
            }
        }
    }

    /**
     * Carries the CSV reader and the optional settings out of one pass over the archive.
     */
    private static class ReaderWithSettings {
        private Reader reader;
        private PersistentSettings settings;

        public Reader getReader() {
            return reader;
        }

        private void setReader(Reader reader) {
            this.reader = reader;
        }

        public PersistentSettings getSettings() {
            return settings;
        }

        private void setSettings(PersistentSettings settings) {
            this.settings = settings;
        }
    }

    /**
     * Returned by loadFromKnnX; its setters are private, so only this class fills it.
     */
    public static class InputDataWithSettings {
        private KnnInputData inputData;
        private PersistentSettings settings;

        public KnnInputData getInputData() {
            return inputData;
        }

        private void setInputData(KnnInputData inputData) {
            this.inputData = inputData;
        }

        public PersistentSettings getSettings() {
            return settings;
        }

        private void setSettings(PersistentSettings settings) {
            this.settings = settings;
        }
    }

    /**
     * Looks only at the first line of the CSV entry and throws when the file is empty.
     */
    private static char detectDelimiter() throws IOException, InvalidInputFormatException {
        try (Reader in = readFromZip(TEMP_ZIP_FILE, false).getReader();
                BufferedReader bufferedReader = new BufferedReader(in)) {
            String firstLine = bufferedReader.readLine();

            if (firstLine == null) {
                throw new InvalidInputFormatException("CSV-Datei enthält keine Daten.");
            }

            // split drops trailing empty strings, so the count is pieces minus one: "a;b;c" gives
            // 3 pieces and 2, but "a;" gives 1 piece and 0.
            int nrOfSemicolons = firstLine.split(";").length - 1;
            int nrOfCommas = firstLine.split(",").length - 1;
            int nrOfTabs = firstLine.split("\t").length - 1;

            // The order is fixed, so a semicolon wins over commas, e.g. "1,5;2,3" returns ';'.
            if (nrOfSemicolons > 0) {
                System.out.println("Delimiter = ';'");
                return ';';
            }
            if (nrOfCommas > 0) {
                System.out.println("Delimiter = ','");
                return ',';
            }
            if (nrOfTabs > 0) {
                System.out.println("Delimiter = '\\t'");
                return '\t';
            }
            // Reached when the first line contains none of the three delimiters, which also covers
            // a single-column file.
            throw new InvalidInputFormatException(
                    "Entweder enthält die CSV-Datei nur eine Spalte, oder die Spalten sind mit einem unbekannten Trennzeichen getrennt. Erlaubte Trennzeichen sind Semikolon, Komma, Tab. Das Trennzeichen muss für die gesamte CSV-Datei einheitlich sein.");
        }
    }

    /**
     * Feeds 4096-byte blocks to the detector until it reports done or the stream ends, and falls
     * back to UTF-8 when no charset is detected.
     */
    private static Charset guessCharset(InputStream is) throws IOException {
        UniversalDetector detector = new UniversalDetector();

        byte[] buf = new byte[4096];
        int nread;
        while ((nread = is.read(buf)) > 0 && !detector.isDone()) {
            detector.handleData(buf, 0, nread);
        }
        detector.dataEnd();

        String encoding = detector.getDetectedCharset();
        if (encoding != null) {
            System.out.println(new StringBuilder("Detected encoding = ").append(encoding).toString());
        } else {
            System.out.println("No encoding detected.");
            encoding = "UTF-8";
        }
        detector.reset();
        // Charset.forName is given the detector's name, or "UTF-8" from the fallback.
        return Charset.forName(encoding);
    }
}
