/*
 * Marks the column whose values are estimated; it adds nothing beyond DataColumn.
 */
package ch.wsl.fps.knn.model;

import java.util.List;

import ch.wsl.fps.knn.model.KnnInputData.DataType;

public class TargetDataColumn extends DataColumn {

	public TargetDataColumn(String title, DataType dataType, List<DataCell> cells) {
		super(title, dataType, cells);
	}

}
