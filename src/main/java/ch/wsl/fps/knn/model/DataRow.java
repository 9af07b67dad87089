package ch.wsl.fps.knn.model;

import java.util.Map;

/**
 * One row of the data, its cells keyed by their column; distance and rank are set by calc.
 */
public class DataRow {

	/**
	 * Cell lookup by column uses the map key's equality, so a column object that is not itself a
	 * key here finds nothing.
	 */
	private final Map<DataColumn, DataCell> cells;
	/**
	 * Both stay 0 until calc sets them.
	 */
	protected double distance;
	protected int rank;

	public DataRow(Map<DataColumn, DataCell> cells) {
		this.cells = cells;
	}

	public DataCell getCell(DataColumn dataColumn) {
		return cells.get(dataColumn);
	}

	/**
	 * Finds the cell by its column's title, so a TargetDataColumn made from a column reaches the
	 * same cell.
	 */
	public DataCell getCell(String title) {
		for (Map.Entry<DataColumn, DataCell> entry : cells.entrySet()) {
			if (entry.getKey().getTitle().equals(title)) {
				return entry.getValue();
			}
		}
		// Null when no column in this row has the title; the first match wins.
		return null;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
