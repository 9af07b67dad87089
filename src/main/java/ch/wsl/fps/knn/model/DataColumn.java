/*
 * One named column of parsed data: its cells, its data type, a selection flag, and statistics that
 * Calculator stores and reads. The data type is widened by the cells as values arrive. Average,
 * standard deviation and correlation are null until computed and are reset to null for non-numeric
 * columns.
 */
package ch.wsl.fps.knn.model;

import java.util.List;

import ch.wsl.fps.knn.model.KnnInputData.DataType;

public class DataColumn {

	private final String title;
	private DataType dataType;
	private final List<DataCell> cells;

	private boolean isSelected;
	private Double korrelationsKoeff;
	private Double avg;
	private Double stdAbw;

	public DataColumn(String title, DataType dataType, List<DataCell> cells) {
		this.title = title;
		this.dataType = dataType;
		this.cells = cells;
	}

	public List<DataCell> getCells() {
		return cells;
	}

	public String getTitle() {
		return title;
	}

	public DataType getDataType() {
		return dataType;
	}

	/**
	 * Package-private, so type changes come only from model classes such as DataCell.
	 */
	void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public Double getKorrelationsKoeff() {
		return korrelationsKoeff;
	}

	public void setKorrelationsKoeff(Double korrelationsKoeff) {
		this.korrelationsKoeff = korrelationsKoeff;
	}

	public Double getAvg() {
		return avg;
	}

	public void setAvg(Double avg) {
		this.avg = avg;
	}

	public Double getStdAbw() {
		return stdAbw;
	}

	public void setStdAbw(Double stdAbw) {
		this.stdAbw = stdAbw;
	}

	/**
	 * The new target column shares this column's cell list rather than copying it.
	 */
	public TargetDataColumn getAsTargetColumn() {
		return new TargetDataColumn(this.getTitle(), this.getDataType(), this.getCells());
	}
}
