/*
 * Holds one parsed CSV value with its numeric form, and widens the data type of the column it
 * belongs to. setOriginalValue derives calcValue from an Integer or Double and sets it to null for
 * anything else, so text cells have no numeric form. Cells of the target row leave the column type
 * alone.
 */
package ch.wsl.fps.knn.model;

import ch.wsl.fps.knn.model.KnnInputData.DataType;

public class DataCell {

	private Object originalValue;
	private Double calcValue;
	private final DataColumn dataColumn;
	private final boolean isTargetRowCell;

	public DataCell(Object originalValue, DataColumn dataColumn, boolean isTargetRowCell) {
		this.dataColumn = dataColumn;
		this.isTargetRowCell = isTargetRowCell;
		// Runs last because updateDataType reads dataColumn and isTargetRowCell.
		setOriginalValue(originalValue);
	}

	public void setOriginalValue(Object originalValue) {
		this.originalValue = originalValue;
		if (originalValue instanceof Integer) {
			this.calcValue = ((Integer) originalValue).doubleValue();
			updateDataType(DataType.INTEGER);
		} else if (originalValue instanceof Double) {
			this.calcValue = (Double) originalValue;
			updateDataType(DataType.DOUBLE);
		} else {
			this.calcValue = null;
			updateDataType(DataType.TEXT);
		}
	}

	public Object getOriginalValue() {
		return originalValue;
	}

	/**
	 * Throws NullPointerException when calcValue is null, so call it only for cells where
	 * containsValidCalcValue holds.
	 */
	public double getCalcValue() {
		return calcValue;
	}

	public DataType getDataType() {
		return dataColumn.getDataType();
	}

	public boolean containsValidCalcValue() {
		if (calcValue != null) {
			return true;
		} else {
			return false;
		}
	}

	// widens the column's data type if this cell's value requires it
	private void updateDataType(DataType newDataType) {
		// The type only widens: an Integer in a DOUBLE or TEXT column, or a Double in a TEXT
		// column, leaves it unchanged.
		if (isTargetRowCell) {
			return;
		}

		DataType oldDataType = dataColumn.getDataType();
		if (newDataType == DataType.DOUBLE && oldDataType == DataType.INTEGER) {
			dataColumn.setDataType(newDataType);
			System.out.println("Column '" + dataColumn.getTitle() + "': Set dataType from " + oldDataType + " to "
					+ newDataType + " because of value '" + originalValue + "'");
		} else if (newDataType == DataType.TEXT && oldDataType != DataType.TEXT) {
			dataColumn.setDataType(newDataType);
			System.out.println("Column '" + dataColumn.getTitle() + "': Set dataType from " + oldDataType + " to "
					+ newDataType + " because of value '" + originalValue + "'");
		}
	}
}
