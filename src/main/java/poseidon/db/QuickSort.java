/*
 * Copies JDBC result rows into a Vector of Vectors and can reorder the data rows by one column.
 * Index 0 of the result holds column labels, index 1 column type names, and data rows start at
 * index 2; the Vector overload expects that same layout. Sorting uses repeated adjacent-swap
 * passes, comparing as doubles when the column type name looks numeric and as strings otherwise.
 * The Sort overloads set colnum, colclass and rss, which qsort then reads, so these must be set
 * before qsort runs.
 */
package poseidon.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Vector;

import org.apache.log4j.Logger;

public class QuickSort {

	static Logger logger = Logger.getLogger(QuickSort.class.getName());

	/**
	 * Rows are appended to this field, so use a fresh instance for each ResultSet call to keep the
	 * headers at indices 0 and 1.
	 */
	Vector rss = new Vector();
	/**
	 * 1-based column index, as findColumn returns it.
	 */
	int colnum;
	/**
	 * Type name of the sort column; it decides between numeric and string comparison.
	 */
	String colclass;
	/*desc:顺序/逆序（1：顺序, 0：逆序）*/
	public Vector Sort(ResultSet rs, String colname, int desc) {
		// desc 1 sorts ascending; 0 or any other value sorts descending. Reads rs to the end, and
		// on any metadata or read error returns the rows gathered so far, unsorted.
		int colcount, rowcount;
		ResultSetMetaData rsmd;
		colname=colname.toUpperCase();

		try {
			colcount = rs.getMetaData().getColumnCount();
			colnum = rs.findColumn(colname);
			rsmd = rs.getMetaData();
			colclass = rsmd.getColumnTypeName(colnum);

		} catch (Exception e) {
			logger.error(e.toString());
			return rss;
		}
		try {
			//列名
			Vector rssCol=new Vector();
			for (int j = 1; j <= colcount; j++) {
				rssCol.addElement(rsmd.getColumnLabel(j));
			}
			rss.addElement(rssCol);
			//列类型
			Vector rssType=new Vector();
			for (int j = 1; j <= colcount; j++) {
				rssType.addElement(rsmd.getColumnTypeName(j));
			}
			rss.addElement(rssType);
			//内容
			while (rs.next()) {
				Vector rsst = new Vector();
				for (int j = 1; j <= colcount; j++) {
					rsst.addElement(rs.getObject(j));
				}

				rss.addElement(rsst);
			}
			// Subtracts the two header rows; for example, size 7 gives 5 data rows. Zero or one
			// data row needs no sorting.
			rowcount = rss.size();
			rowcount--;
			rowcount--;
		} catch (Exception e0) {
			logger.error(e0.toString());
			return rss;
		}
		if (rowcount <= 1) {
			return rss;
		}

		qsort(rowcount,desc);
		return rss;

	}

	/**
	 * Same copy into the label/type/data layout, without sorting.
	 */
	public Vector Sort(ResultSet rs) {
		int colcount;
		ResultSetMetaData rsmd;
		try {
			colcount = rs.getMetaData().getColumnCount();

			rsmd = rs.getMetaData();

		} catch (Exception e) {
			logger.error(e.toString());
			return rss;
		}
		try {
			//列名
			Vector rssCol=new Vector();
			for (int j = 1; j <= colcount; j++) {
				rssCol.addElement(rsmd.getColumnLabel(j));
			}
			rss.addElement(rssCol);
			//列类型
			Vector rssType=new Vector();
			for (int j = 1; j <= colcount; j++) {
				rssType.addElement(rsmd.getColumnTypeName(j));
			}
			rss.addElement(rssType);
			//内容
			while (rs.next()) {
				Vector rsst = new Vector();
				for (int j = 1; j <= colcount; j++) {
					rsst.addElement(rs.getObject(j));
				}

				rss.addElement(rsst);
			}
		} catch (Exception e0) {
			logger.error(e0.toString());
			return rss;
		}


		return rss;

	}

	/*desc:顺序/逆序（1：顺序, 0：逆序）*/
	public Vector Sort(Vector rs, String colname, int desc) {
		// rs must already have the label/type/data layout; fewer than two data rows are returned
		// unchanged.
		int rowcount= rs.size() ;
		 rowcount=rowcount-2;
		if (rowcount <= 1) {
			return rs;
		}
		// Labels are matched exactly, so only upper-case labels are found. A missing name gives
		// colnum 0, and get(-1) then throws, returning rs unsorted.
		colname=colname.toUpperCase();
		rss=rs;
		try {
			Vector rsst = (Vector) rs.get(0);
			Vector rsst1 = (Vector) rs.get(1);
			// colnum 与 findColumn 一致，从1开始
			colnum = rsst.indexOf(colname) + 1;
			colclass = rsst1.get(colnum - 1).toString();

		} catch (Exception e) {
			logger.error(e.toString());
			return rss;
		}
		qsort(rowcount,desc);
       return rss;

	}

	/**
	 * n is the data-row count, with rows at indices 2..n+1. Each pass swaps out-of-order
	 * neighbours and records the last swap position p; rows after p are already placed, so the
	 * next pass stops at p. A pass without swaps leaves p at 1 and ends the loop.
	 */
	private void qsort(int n,int desc) {

		Object obj=new Object();
		try {
			// Matches type names such as BIGINT or DECIMAL; matches() is case-sensitive, so only
			// upper-case names take this branch. Null cells compare as 0.0, and a non-numeric
			// value makes Double.valueOf throw, which the outer catch logs, leaving rows partly
			// sorted.
			if (colclass.matches(".*(INT|NUMBER|DECIMAL|NUMERIC|FLOAT|DOUBLE|REAL).*")) { //数值型
						int h = n;
						int p;
						while (h >= 2) {
							p = 1;
							for (int j = 2; j <= h; j++) {
								obj = ((Vector) rss.get(j)).get(colnum - 1);// java从0开始
								Double rv;
								if (obj == null)
									rv = Double.valueOf("0.0");
								else
									rv = Double.valueOf(obj.toString());

								obj = ((Vector) rss.get(j + 1)).get(colnum - 1);// java从0开始
								Double lv;
								if (obj == null)
									lv = Double.valueOf("0.0");
								else
								   lv = Double.valueOf(obj.toString());
								// With desc 1 the larger value moves toward the end, giving
								// ascending order; for example, neighbours 3,1 become 1,3.
								if (desc == 1) {
									if (rv.compareTo(lv) > 0) {
										Object rsti = rss.get(j);
										rss.set(j, rss.get(j + 1));
										rss.set(j + 1, rsti);
										p = j;
									}
								} else if (rv.compareTo(lv) < 0) {
									Object rsti = rss.get(j);
									rss.set(j, rss.get(j + 1));
									rss.set(j + 1, rsti);
									p = j;
								}
							}
							h = p;
						}

		}
		else {
    		int h = n;
    		int p;
    		while (h >= 2) {
    			p = 1;
    			for (int j = 2; j <= h; j++) {
    				// Null cells compare as the empty string, so they come before any non-empty
    				// text when ascending. String.compareTo orders by UTF-16 code units.
    				obj = ((Vector) rss.get(j)).get(colnum - 1);// java从0开始
    				String rval;
    				if (obj == null) rval = "";
    				else {
    					rval = obj.toString();
    					if (rval.length() <= 0)
    						rval = "";
    				}

    				obj = ((Vector) rss.get(j + 1)).get(colnum - 1);// java从0开始
    				String lval;
    				if (obj == null)
    					lval = "";
    				else {
    					lval = obj.toString();
    					if (lval.length() <= 0)
    						lval = "";
    				}
    				if (desc == 1) {
    					if (rval.compareTo(lval) > 0) {
    						Object rsti = rss.get(j);
    						rss.set(j, rss.get(j + 1));
    						rss.set(j + 1, rsti);
    						p = j;

    					}

    				} else if (rval.compareTo(lval) < 0) {
    					Object rsti = rss.get(j);
    					rss.set(j, rss.get(j + 1));
    					rss.set(j + 1, rsti);
    					p = j;

    				}
    			}
    			h = p;
    		}

		}
	} catch (Exception ee0) {
		logger.error(ee0.toString());
	}

}
}
