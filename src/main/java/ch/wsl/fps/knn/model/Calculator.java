/*
 * Computes a distance-weighted k-nearest-neighbour estimate for one target row. The two preCalc
 * methods must run first, because calc reads the stored standard deviation and correlation of
 * every selected column. calc gives each row a distance to the target row and sorts the given list
 * in place by ascending distance. It then numbers the rows from 1 and writes the weighted mean of
 * the first k rows' target values into the target row's cell.
 */
package ch.wsl.fps.knn.model;

import ch.wsl.fps.knn.gui.KnnExceptionHandler;

import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

public class Calculator {

	public static void preCalcAvgAndStdDev(List<DataColumn> allDataCols) {
		for (DataColumn dataCol : allDataCols) {
			// Non-numeric columns get null statistics, so no earlier value remains for them.
			if (dataCol.getDataType().isAvailableForCalculation()) {
				calcAvgAndStandardDeviation(dataCol);
			} else {
				dataCol.setAvg(null);
				dataCol.setStdAbw(null);
			}
		}
	}

	public static void preCalcCorrelationCoefficient(
			List<DataColumn> allDataCols, TargetDataColumn targetCol) {
		if (targetCol == null
				|| !targetCol.getDataType().isAvailableForCalculation()) {
			for (DataColumn dataCol : allDataCols) {
				dataCol.setKorrelationsKoeff(null);
			}
		} else {
			for (DataColumn dataCol : allDataCols) {
				if (dataCol.getDataType().isAvailableForCalculation()) {
					calcCorrelationCoefficient(dataCol, targetCol);
				} else {
					dataCol.setKorrelationsKoeff(null);
				}
			}
		}
	}

	public static void calc(List<DataColumn> allDataCols,
			List<DataRow> allDataRows, TargetDataColumn targetCol,
			TargetDataRow targetRow, int k) {

		for (DataRow dataRow : allDataRows) {
			calcDistanceForEntry(allDataCols, dataRow, targetRow);
		}

		// Math.signum turns the double difference into -1, 0 or 1, so a gap such as 0.3 is not
		// truncated to 0 by the int cast.
		Collections.sort(allDataRows,
				(e1, e2) -> (int) Math.signum(e1.getDistance() - e2.getDistance()));

		for (DataRow dataRow : allDataRows) {
			// The rank is the 1-based sort position, so the nearest row gets rank 1.
			dataRow.setRank(allDataRows.indexOf(dataRow) + 1);
		}

		calcTargetValueEstimation(k, allDataRows, targetCol, targetRow);
	}

	private static void calcAvgAndStandardDeviation(DataColumn dataCol) {
		SummaryStatistics stats = new SummaryStatistics();
		// SummaryStatistics gives the sample standard deviation, divided by n - 1: values 2 and 4
		// give mean 3 and deviation 1.414, and a single value gives 0.
		dataCol.getCells().stream().forEach(e -> stats.addValue(e.getCalcValue()));
		double avg = stats.getMean();
		double stdAbw = stats.getStandardDeviation();
		dataCol.setAvg(avg);
		dataCol.setStdAbw(stdAbw);
	}

	private static void calcCorrelationCoefficient(DataColumn dataCol,
			TargetDataColumn targetCol) {
		PearsonsCorrelation correlation = new PearsonsCorrelation();
		double[] refVarArray = dataCol.getCells().stream()
				.mapToDouble(DataCell::getCalcValue).toArray();
		double[] targetVarArray = targetCol.getCells().stream()
				.mapToDouble(DataCell::getCalcValue).toArray();
		double korrelationsKoeff = 0;
		// Cell i of both columns is paired, so both lists must hold one cell per row in the same
		// order; any exception is passed to KnnExceptionHandler.logReduced and the coefficient
		// stays 0.
		try {
			korrelationsKoeff = correlation.correlation(
					refVarArray, targetVarArray);
		} catch (Exception e) {
			KnnExceptionHandler.logReduced(e);
		}
		dataCol.setKorrelationsKoeff(korrelationsKoeff);
	}

	private static void calcDistanceForEntry(List<DataColumn> allDataCols,
			DataRow dataRow, TargetDataRow targetRow) {
		double sum = 0;
		for (DataColumn dataCol : allDataCols) {
			if (dataCol.isSelected()) {
				double korrelKoeff = dataCol.getKorrelationsKoeff();
				double stdAbw = dataCol.getStdAbw();
				double xRef = dataRow.getCell(dataCol).getCalcValue();
				double xTarget = targetRow.getCell(dataCol).getCalcValue();
				// Each selected column adds (r / s)^2 times the squared difference, with r its
				// correlation and s its standard deviation: r = 0.5, s = 2 and a difference of 4
				// add 0.25 / 4 * 16 = 1.
				double value = Math.pow(korrelKoeff, 2) / Math.pow(stdAbw, 2)
						* Math.pow((xRef - xTarget), 2);
				// A column, or a target, whose values are all equal has no correlation (NaN), so it
				// adds nothing instead of making every distance NaN.
				if (!Double.isNaN(value)) {
					sum += value;
				}
			}
		}

		double distance = Math.sqrt(sum);
		dataRow.setDistance(distance);
	}

	private static void calcTargetValueEstimation(int k,
			List<DataRow> allDataRows, TargetDataColumn targetCol,
			TargetDataRow targetRow) {

		final String targetTitle = targetCol.getTitle();

		// Distances 0 and 1 give weights 1 and 0.5, so values 10 and 20 estimate
		// (10 + 10) / 1.5 = 13.33.
		double sumOfKNearestWeights = 0;
		// Only the first k rows of the sorted list count; with k = 0 or no rows both sums stay 0
		// and the estimate becomes NaN.
		for (int i = 0; i < allDataRows.size() && i < k; i++) {
			DataRow dataRow = allDataRows.get(i);
			sumOfKNearestWeights += 1 / (1+dataRow.getDistance());
		}

		double sumOfWeightedTargetValues = 0;
		for (int i = 0; i < allDataRows.size() && i < k; i++) {
			DataRow dataRow = allDataRows.get(i);
			double targetValue = dataRow.getCell(targetTitle).getCalcValue();
			double weight = 1 / (1+dataRow.getDistance());  // weil Abstand 0 vorkommen kann
			sumOfWeightedTargetValues += targetValue * weight;
		}

		double avg = sumOfWeightedTargetValues / sumOfKNearestWeights;
		targetRow.getCell(targetTitle).setOriginalValue(avg);
	}
}
