/*
 * The row to be estimated, fixed at distance 0 and rank 0.
 */
package ch.wsl.fps.knn.model;

import java.util.Map;

public class TargetDataRow extends DataRow {

	public TargetDataRow(Map<DataColumn, DataCell> cells) {
		super(cells);
		// Set directly because the overridden setters throw.
		distance = 0;
		rank = 0;
	}

	@Override
	public void setDistance(double distance) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRank(int rank) {
		throw new UnsupportedOperationException();
	}
}
