/*
 * Holds the settings of a session and stores them as plain text, one value per line. write emits
 * the target title, k, the number of selected columns and their titles, then each map entry as a
 * key line and a value line. It ends with the sorted column number and the sort order, and read
 * expects exactly that order. Absent values are written as "null" and read back as null.
 */
package ch.wsl.fps.knn.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TableColumn.SortType;

public class PersistentSettings {

	/**
	 * Stored values must not contain this character, since a title with a line break would shift
	 * every later line.
	 */
	private static final String lineSeparator = "\n";

	private String zielgroesse;
	private int k;
	private List<String> selectedColumns;
	private Map<String, Double> schaetzereignis;
	private int sortedColumnNr;
	private SortType sortOrder;

	public String getZielgroesse() {
		return zielgroesse;
	}

	public void setZielgroesse(String zielgroesse) {
		this.zielgroesse = zielgroesse;
	}

	public int getK() {
		return k;
	}

	public void setK(int k) {
		this.k = k;
	}

	public List<String> getSelectedColumns() {
		return selectedColumns;
	}

	public void setSelectedColumns(List<String> selectedColumns) {
		this.selectedColumns = selectedColumns;
	}

	public Map<String, Double> getSchaetzereignis() {
		return schaetzereignis;
	}

	public void setSchaetzereignis(Map<String, Double> schaetzereignis) {
		this.schaetzereignis = schaetzereignis;
	}

	public int getSortedColumnNr() {
		return sortedColumnNr;
	}

	public void setSortedColumnNr(int sortedColumnNr) {
		this.sortedColumnNr = sortedColumnNr;
	}

	public SortType getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortType sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void write(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();

		sb.append(zielgroesse);
		sb.append(lineSeparator);
		sb.append(k);
		sb.append(lineSeparator);
		sb.append(selectedColumns.size());
		sb.append(lineSeparator);
		for (String title : selectedColumns) {
			sb.append(title);
			sb.append(lineSeparator);
		}

		for (String key : schaetzereignis.keySet()) {
			sb.append(key);
			sb.append(lineSeparator);
			sb.append(schaetzereignis.get(key));
			sb.append(lineSeparator);
		}

		sb.append(sortedColumnNr);
		sb.append(lineSeparator);
		sb.append(sortOrder);
		sb.append(lineSeparator);

		writer.write(sb.toString());
		// Closes the writer, so the caller cannot write to it afterwards.
		writer.close();
	}

	public static PersistentSettings read(InputStream is) throws IOException {
		String settingsString = null;
		StringBuilder sb = new StringBuilder();
		// readLine strips both "\n" and "\r\n", so rejoining with "\n" lets the split below handle
		// either line ending.
		try (BufferedReader buffReader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF8")))) {
			String line;
			while ((line = buffReader.readLine()) != null) {
				sb.append(line + lineSeparator);
			}
		}
		settingsString = sb.toString();

		return read(settingsString);
	}

	private static PersistentSettings read(String settingsString) {
		PersistentSettings result = new PersistentSettings();

		int currentLineNr = 0;
		String[] lines = settingsString.split(lineSeparator);

		// A title stored as the text "null" also reads back as null.
		if (lines[currentLineNr].equals("null") == true) {
			result.setZielgroesse(null);
		} else {
			result.setZielgroesse(lines[currentLineNr]);
		}
		currentLineNr++;
		result.setK(Integer.valueOf(lines[currentLineNr]));
		currentLineNr++;


		int nrOfCols = Integer.valueOf(lines[currentLineNr]);
		List<String> selectedColumns = new ArrayList<>(nrOfCols);
		for (int i = 0; i < nrOfCols; i++) {
			currentLineNr++;
			String selectedCol = lines[currentLineNr];
			selectedColumns.add(selectedCol);
		}
		result.setSelectedColumns(selectedColumns);

		Map<String, Double> schaetzereignis = new HashMap<>();
		// The map is read using the count of selected columns, so the file lines up only when the
		// map has one entry per selected column: columns A and B need exactly two key and value
		// pairs.
		for (int i = 0; i < nrOfCols; i++) {
			currentLineNr++;
			String key = lines[currentLineNr];
			currentLineNr++;
			String value = lines[currentLineNr].trim();
			if ("null".equals(value)) {
				schaetzereignis.put(key, null);
			} else {
				schaetzereignis.put(key, Double.valueOf(value));
			}
		}
		result.setSchaetzereignis(schaetzereignis);

		// A malformed number throws NumberFormatException, too few lines throw
		// ArrayIndexOutOfBoundsException, and an unknown sort order name throws
		// IllegalArgumentException.
		currentLineNr++;
		result.setSortedColumnNr(Integer.valueOf(lines[currentLineNr]));
		currentLineNr++;
		String sortOrder = lines[currentLineNr];
		if (sortOrder.equals("null") == false) {
			result.setSortOrder(SortType.valueOf(sortOrder));
		}

		return result;
	}
}
