/*
 * Reads delimited text with a header line into titles, rows and columns, and holds the chosen
 * target column. Each record becomes a DataRow that maps every column to a new cell, and the same
 * cell is appended to that column, so rows and columns share cell objects. A column is created
 * while the first record is read and typed by that first value; later cells widen the type through
 * DataCell. Line breaks in titles and text values are replaced by a comma and a space.
 */
package ch.wsl.fps.knn.model;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class KnnInputData {

	private static final String REPLACEMENT_FOR_NEWLINE_CHAR = ", ";

	public static enum DataType {
		INTEGER, DOUBLE, TEXT;

		/**
		 * Only INTEGER and DOUBLE columns take part in statistics and distances.
		 */
		public boolean isAvailableForCalculation() {
			if (this == INTEGER || this == DOUBLE) {
				return true;
			} else {
				return false;
			}
		}

		public Class<?> getAssociatedClass() {
			if (this == INTEGER) {
				return Integer.class;
			} else if (this == DOUBLE) {
				return Double.class;
			} else if (this == TEXT) {
				return String.class;
			} else {
				throw new RuntimeException("Invalid DataType: " + this.name());
			}
		}
	}

	private final List<String> titles = new ArrayList<>();
	private final List<DataRow> dataRows = new ArrayList<>();
	private final List<DataColumn> dataColumns = new ArrayList<>();
	private TargetDataColumn targetColumn = null;

	private KnnInputData() {
	}

	public static KnnInputData parseCsvFromReaderToKnnInputData(Reader in, char delimiter)
			throws IOException, InvalidInputFormatException {
		KnnInputData result = null;
		try {
			result = new KnnInputData();

			try (CSVParser parser = new CSVParser(in, CSVFormat.DEFAULT.withDelimiter(delimiter).withFirstRecordAsHeader());) {		
				String[] headers = new String[parser.getHeaderMap().size()];
				for (Map.Entry<String, Integer> entry : parser.getHeaderMap().entrySet()) {
					// Placing each name at its index keeps the titles in file column order,
					// whatever order the header map iterates in.
					headers[entry.getValue()] = entry.getKey().replaceAll("\n",
							REPLACEMENT_FOR_NEWLINE_CHAR);
				}
				result.titles.addAll(Arrays.asList(headers));

				// getRecords reads all remaining records into memory; one record with the wrong
				// field count stops the whole load with InvalidInputFormatException.
				for (CSVRecord record : parser.getRecords()) {
					result.dataRows.add(getFromCsvRecord(record, result));
				}
			}
		} catch (IllegalArgumentException e) {
			String prefix = "The header contains a duplicate name: \"";
			// Recognises the duplicate-header error by its message text and rethrows it with the
			// repeated title, taken as the text between the prefix and the next quote; any other
			// IllegalArgumentException propagates unchanged.
			if (e.getMessage().startsWith(prefix)) {
				String msg = e.getMessage().substring(prefix.length());
				msg = msg.substring(0, msg.indexOf("\""));
				msg = "Die Kopfzeile enth\u00e4lt den folgenden Titel mehrmals:\n \""
						+ msg
						+ "\".\n\n"
						+ "Jeder Titel in der Kopfzeile der CSV-Datei darf nur einmal vorkommen.";
				throw new InvalidInputFormatException(msg);
			} else {
				throw e;
			}
		}

		return result;
	}

	private static DataRow getFromCsvRecord(CSVRecord csvRecord, KnnInputData alreadyParsed) throws InvalidInputFormatException {
		if (csvRecord.isConsistent() == false) {
			long recordNumber = csvRecord.getRecordNumber();
			String msg = "Eintrag Nr. " + recordNumber
					+ " in CSV-Datei hat nicht die selbe Anzahl Felder wie die Kopfzeile!";
			throw new InvalidInputFormatException(msg);
		}

		Map<DataColumn, DataCell> cellValues = new HashMap<>();
		DataRow row = new DataRow(cellValues);

		// Columns are created only while the first record is read, so a file without records keeps
		// its titles but has no columns.
		for(int i=0; i<alreadyParsed.getNrOfCols(); i++) {
			String content = csvRecord.get(i);
			String title = alreadyParsed.titles.get(i);			
			// Integer is tried before Double, so "7" yields INTEGER, "7.5" or "1e3" yields DOUBLE,
			// and an empty field or "7,5" yields TEXT.
			if (isInteger(content)) {
				if(alreadyParsed.dataColumns.size()<=i) {
					alreadyParsed.dataColumns.add(new DataColumn(title, DataType.INTEGER, new ArrayList<>()));
				}
				DataCell cell = new DataCell(Integer.valueOf(content), alreadyParsed.dataColumns.get(i), false);
				alreadyParsed.dataColumns.get(i).getCells().add(cell);
				cellValues.put(alreadyParsed.dataColumns.get(i), cell);
			} else if (isDouble(content)) {
				if(alreadyParsed.dataColumns.size()<=i) {
					alreadyParsed.dataColumns.add(new DataColumn(title, DataType.DOUBLE, new ArrayList<>()));
				}
				DataCell cell = new DataCell(Double.valueOf(content), alreadyParsed.dataColumns.get(i), false);
				alreadyParsed.dataColumns.get(i).getCells().add(cell);
				cellValues.put(alreadyParsed.dataColumns.get(i), cell);
			} else {
				if(alreadyParsed.dataColumns.size()<=i) {
					alreadyParsed.dataColumns.add(new DataColumn(title, DataType.TEXT, new ArrayList<>()));
				}
				content = content.replaceAll("\n", REPLACEMENT_FOR_NEWLINE_CHAR);
				DataCell cell = new DataCell(content, alreadyParsed.dataColumns.get(i), false);
				alreadyParsed.dataColumns.get(i).getCells().add(cell);
				cellValues.put(alreadyParsed.dataColumns.get(i), cell);
			}		
		}

		return row;
	}

	private static boolean isInteger(String str) {
		try {
			Integer.valueOf(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean isDouble(String str) {
		try {
			Double.valueOf(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public List<DataRow> getDataRows() {
		// Returns the backing list, not a copy, so sorting it in place, as Calculator.calc does
		// with its list, reorders the stored rows.
		return dataRows;
	}

	public int getNrOfCols(){
		return titles.size();
	}
	
	public long getNrOfColsSelected(){
		return dataColumns.stream().filter(col -> col.isSelected()).count();
	}

	public boolean isEmpty() {
		if (titles.isEmpty() && dataRows.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	public List<String> getTitles() {
		return Collections.unmodifiableList(titles);
	}

	/**
	 * Lists the types in column order; the list is empty when no records were read, even if titles
	 * exist.
	 */
	public List<DataType> getDataTypes() {
		List<DataType> result = new ArrayList<>();
		for (DataColumn dataCol : dataColumns) {
			result.add(dataCol.getDataType());
		}
		return result;
	}

	public List<DataColumn> getDataColumns() {
		return Collections.unmodifiableList(dataColumns);
	}

	public DataColumn getDataColumn(String title) {
		// Returns null when no column has that title.
		return getDataColumns().stream().filter(e -> e.getTitle().equals(title)).findAny()
				.orElse(null);
	}

	public TargetDataColumn getTargetColumn() {
		return targetColumn;
	}

	public void setTargetColumn(TargetDataColumn targetCol) {
		this.targetColumn = targetCol;
	}
}
