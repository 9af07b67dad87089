package ch.wsl.fps.knn.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CalculatorTest {

	@Test
	void calcRanksRowsByWeightedDistanceAndEstimatesFromKNearest() throws Exception {
		// x: mean 4, s = 2; y: mean 20; r(x, y) = 20 / sqrt(8 * 200) = 0.5, so (r/s)^2 = 1/16.
		// z is not selected and must not count; c is selected but all equal (s = 0, no r), so it adds
		// nothing.
		KnnInputData data = KnnInputData.parseCsvFromReaderToKnnInputData(
				new StringReader("x;z;c;y\n6;100;1;20\n2;0;1;10\n4;50;1;30\n"), ';');
		List<DataColumn> cols = data.getDataColumns();
		Calculator.preCalcAvgAndStdDev(cols);
		data.setTargetColumn(data.getDataColumn("y").getAsTargetColumn());
		Calculator.preCalcCorrelationCoefficient(cols, data.getTargetColumn());
		data.getDataColumn("x").setSelected(true);
		data.getDataColumn("c").setSelected(true);
		Map<DataColumn, DataCell> cells = new HashMap<>();
		for (DataColumn col : cols) {
			// Every other column gets a null value, so the target y starts empty and z has no
			// event value.
			Object value = Map.of("x", 2.8, "c", 5.0).get(col.getTitle());
			cells.put(col, new DataCell(value, col, true));
		}
		TargetDataRow targetRow = new TargetDataRow(cells);

		// With k = 2 only ranks 1 and 2 (y = 10 and 30) enter the estimate.
		Calculator.calc(cols, data.getDataRows(), data.getTargetColumn(), targetRow, 2);

		assertEquals(0.5, data.getDataColumn("x").getKorrelationsKoeff(), 1e-12);
		assertEquals(2.0, data.getDataColumn("x").getStdAbw(), 1e-12);
		// distance = |x - 2.8| / 4: rows x=2, 4, 6 give 0.2, 0.3, 0.8
		double[] expectedX = {2, 4, 6};
		double[] expectedDistance = {0.2, 0.3, 0.8};
		// calc reorders the row list by rank: the file had x = 6, 2, 4, but index i now holds rank
		// i + 1.
		for (int i = 0; i < 3; i++) {
			DataRow row = data.getDataRows().get(i);
			assertEquals(expectedX[i], row.getCell("x").getCalcValue());
			assertEquals(expectedDistance[i], row.getDistance(), 1e-12);
			assertEquals(i + 1, row.getRank());
		}
		// k = 2: (10 / 1.2 + 30 / 1.3) / (1 / 1.2 + 1 / 1.3) = (13 + 36) / 2.5 = 19.6
		assertEquals(19.6, targetRow.getCell("y").getCalcValue(), 1e-12);
	}
}
