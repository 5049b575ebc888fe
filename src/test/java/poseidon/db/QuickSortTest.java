/*
 * Checks QuickSort on query results: numeric, text and decimal columns, both directions, column
 * names in any case, and inputs of two or three rows.
 */
package poseidon.db;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class QuickSortTest {

	ZTStd zt = new ZTStd();

	@After
	public void closeCursor() {
		zt.closeCursor();
	}

	/**
	 * Collects the first column of each row, skipping the label row at 0 and the type row at 1.
	 */
	static List ids(Vector sorted) {
		Vector ids = new Vector();
		for (int i = 2; i < sorted.size(); i++) {
			ids.add(((Vector) sorted.get(i)).get(0));
		}
		return ids;
	}

	@Test
	public void sortsANumericColumnBothWays() throws Exception {
		// Direction 0 sorts descending and 1 sorts ascending.
		Vector byIdDesc = new QuickSort().Sort(zt.getResultBySelect("select * from keyword"), "id", 0);
		assertEquals(Arrays.asList(5, 4, 3, 2, 1), ids(byIdDesc));
		// Sorting the descending result again by the upper-case name shows that the column match
		// ignores case.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), ids(new QuickSort().Sort(byIdDesc, "ID", 1)));
	}

	@Test
	public void sortsATextColumnBothWays() throws Exception {
		Vector byWordAsc = new QuickSort().Sort(zt.getResultBySelect("select * from keyword"), "keyword", 1);
		assertEquals(Arrays.asList(2, 4, 5, 3, 1), ids(byWordAsc));
		assertEquals(Arrays.asList(1, 3, 5, 4, 2), ids(new QuickSort().Sort(byWordAsc, "KEYWORD", 0)));
	}

	@Test
	public void sortsTwoOrThreeRows() throws Exception {
		// The two-row case passes a result set and the three-row case a vector from
		// getVectorBySelect; Sort is expected to take both.
		assertEquals(Arrays.asList(2, 1), ids(new QuickSort().Sort(zt.getResultBySelect("select * from keyword where ID <= 2"), "id", 0)));
		assertEquals(Arrays.asList(3, 2, 1), ids(new QuickSort().Sort(zt.getVectorBySelect("select * from employee"), "ID", 0)));
	}

	@Test
	public void sortsADecimalColumnAsNumbers() throws Exception {
		// 4.5, 9.0, 13.5, 18.0, 22.5: as text 13.5 would come first
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), ids(new QuickSort().Sort(zt.getResultBySelect("select ID, ID * 4.5 as V from keyword"), "v", 1)));
	}
}
