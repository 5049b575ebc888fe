/*
 * Tests ZTStd against the ztnet database and its connection pool: the label, type and row layout
 * of selects, updates, id lookups that insert missing values, stored procedures, rollback and
 * return of the connection on failure, and how the pool hands out and takes back connections. Each
 * test gets a fresh zt_test table.
 */
package poseidon.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ZTStdTest {

	ZTStd zt = new ZTStd();

	@Before
	public void createTable() throws Exception {
		// Dropping first clears a table left by an earlier run that stopped before @After.
		dropTable();
		zt.getResultByUpdate("create table zt_test (ID int primary key, VALUE nvarchar(50))");
	}

	@After
	public void dropTable() throws Exception {
		zt.getResultByUpdate("drop table if exists zt_test");
	}

	@Test
	public void selectsLabelsTypesThenRows() throws Exception {
		Vector v = zt.getVectorBySelect("select ID, NAME from employee where ID <= 2 order by ID");
		assertEquals(Arrays.asList("ID", "NAME"), v.get(0));
		// The second element holds the JDBC type names of the columns.
		assertEquals(Arrays.asList("INTEGER", "VARCHAR"), v.get(1));
		assertEquals(Arrays.asList(1, "Zhang San"), v.get(2));
		// Two employees match, so labels, types and two rows make four elements.
		assertEquals(4, v.size());
		assertEquals(3, zt.getRecNumbySelect("select * from employee"));
		assertEquals(3, zt.getRecNumbySelect("SELECT * FROM employee"));
		assertEquals("6200", zt.getColValue("employee", "SALARY", "where ID = 2"));
		// A missing row gives an empty string, as a null value does in the next test.
		assertEquals("", zt.getColValue("employee", "SALARY", "where ID = 99"));
		assertEquals(Arrays.asList(1, "Zhang San"), zt.Sort(zt.getResultBySelect("select ID, NAME from employee where ID = 1")).get(2));
		zt.closeCursor();
	}

	@Test
	public void updatesAndReadsBackNull() throws Exception {
		assertEquals(1, zt.getResultByUpdate("insert into zt_test values (1, null)"));
		assertEquals("", zt.getColValue("zt_test", "VALUE", "where ID = 1"));
		assertEquals(1, zt.getResultByUpdate("update zt_test set VALUE = N'a' where ID = 1"));
		assertEquals("a", zt.getColValue("zt_test", "VALUE", "where ID = 1"));
	}

	@Test
	public void getsOrAddsIdsByValue() throws Exception {
		// An empty table answers 1 and a table with ids 1 and 2 answers 3, so GetMaxID gives the
		// next free id, the largest id plus one.
		assertEquals(1, zt.GetMaxID("zt_test", "ID"));
		// NoAdd answers -1 for a value not in the table and does not insert it.
		assertEquals(-1, zt.GetIDByValueNoAdd("zt_test", "first"));
		assertEquals(1, zt.GetIDByValue("zt_test", "first"));
		assertEquals(2, zt.GetIDByValue("zt_test", "second"));
		// An existing value returns its id without adding a row, so four calls leave two rows.
		assertEquals(1, zt.GetIDByValue("zt_test", "first"));
		assertEquals(2, zt.GetIDByValueNoAdd("zt_test", "second"));
		assertEquals(3, zt.GetMaxID("zt_test", "ID"));
		assertEquals(2, zt.getRecNumbySelect("select * from zt_test"));
		// A quote inside the value must not break the statement; the value is stored and then
		// found again.
		assertEquals(3, zt.GetIDByValue("zt_test", "O'Brien"));
		assertEquals(3, zt.GetIDByValueNoAdd("zt_test", "O'Brien"));
	}

	@Test
	public void getsValueByIdAndInsertsAMissingOneWithZero() throws Exception {
		zt.getResultByUpdate("drop table if exists zt_value");
		zt.getResultByUpdate("create table zt_value (ID varchar(20), AMOUNT decimal(10,2))");
		try {
			zt.getResultByUpdate("insert into zt_value values ('a', 2.5)");
			assertEquals(2.5, zt.GetValueByID("zt_value", "a"), 0);
			// A missing id answers 0 and inserts a row with that amount, which reads back as 0.00.
			assertEquals(0, zt.GetValueByID("zt_value", "b"), 0);
			assertEquals("0.00", zt.getColValue("zt_value", "AMOUNT", "where ID = 'b'"));
			assertEquals(0, zt.GetValueByID("zt_value", "O'Brien"), 0);
			// Rows a, b and the quoted id: each missing lookup added one row.
			assertEquals(3, zt.getRecNumbySelect("select * from zt_value"));
		} finally {
			zt.getResultByUpdate("drop table zt_value");
		}
	}

	@Test
	public void callsStoredProcedures() throws Exception {
		zt.getResultByUpdate("create procedure zt_test_add(IN p_id int, IN p_value varchar(50)) insert into zt_test values (p_id, p_value)");
		zt.getResultByUpdate("create procedure zt_test_get(IN p_id int) select VALUE from zt_test where ID = p_id");
		try {
			assertTrue(zt.ExecStoredProcedures("zt_test_add", "7, 'seven'"));
			// A procedure that returns rows still answers true; ExecSelectStoredProcedures returns
			// those rows in the label, type and row layout.
			assertTrue(zt.ExecStoredProcedures("zt_test_get", "7"));
			Vector v = zt.ExecSelectStoredProcedures("zt_test_get", "7");
			assertEquals(Arrays.asList("VALUE"), v.get(0));
			assertEquals(Arrays.asList("seven"), v.get(2));
			assertFalse(zt.ExecStoredProcedures("zt_no_such_procedure", ""));
			// the second call fails: the first one's row must not reach the table through a pooled connection
			assertFalse(zt.ExecStoredProceduresBatch("zt_test_add", "8, 'eight';7, 'again'"));
			// Ten reads spread over pooled connections, and id 8 must be absent on every one of
			// them.
			for (int i = 0; i < 10; i++) {
				assertEquals("", zt.getColValue("zt_test", "VALUE", "where ID = 8"));
			}
		} finally {
			zt.getResultByUpdate("drop procedure zt_test_add");
			zt.getResultByUpdate("drop procedure zt_test_get");
		}
	}

	@Test
	public void failedSqlRollsBackAndGivesItsConnectionBack() throws Exception {
		// The first insert succeeds and the second fails, so the batch must roll back as a whole.
		String[] batch = { "insert into zt_test values (1, 'one')", "insert into zt_no_such_table values (1)" };
		// Ten rounds of five failing calls draw more connections than the pool's ten, so a call
		// that kept its connection would exhaust the pool during the loop.
		for (int i = 0; i < 10; i++) {
			assertThrows(SQLException.class, () -> zt.getVectorBySelect("select NO_SUCH from employee"));
			assertThrows(SQLException.class, () -> zt.getResultBySelect("select NO_SUCH from employee"));
			assertThrows(SQLException.class, () -> zt.getColValue("employee", "NO_SUCH", ""));
			assertThrows(SQLException.class, () -> zt.getResultByUpdate("update zt_no_such_table set ID = 1"));
			assertThrows(SQLException.class, () -> zt.getResultByUpdate(batch));
		}
		assertEquals(0, zt.getRecNumbySelect("select * from zt_test"));
	}

	/**
	 * Draws connections until the pool answers null, then frees them all; the list holds every
	 * connection that was idle or could still be made.
	 */
	static Vector<Connection> drawAllAndFree() {
		DBConnectionManager connMgr = DBConnectionManager.getInstance();
		Vector<Connection> out = new Vector<Connection>();
		for (Connection con = connMgr.getConnection("ztnet"); con != null; con = connMgr.getConnection("ztnet")) {
			out.add(con);
		}
		for (Connection con : out) {
			connMgr.freeConnection("ztnet", con);
		}
		return out;
	}

	@Test
	public void aCursorKeepsItsConnectionUntilItIsClosed() throws Exception {
		Connection cursor = zt.getResultBySelect("select * from employee").getStatement().getConnection();
		// While the cursor is open, its connection is not handed out.
		assertFalse(drawAllAndFree().contains(cursor));
		zt.closeCursor();
		assertTrue(drawAllAndFree().contains(cursor));
	}

	@Test
	public void poolHandsFreedConnectionsOutAgainUpToMaxconn() {
		DBConnectionManager connMgr = DBConnectionManager.getInstance();
		Connection[] out = new Connection[10];
		for (int i = 0; i < out.length; i++) {
			out[i] = connMgr.getConnection("ztnet");
			assertNotNull(out[i]);
		}
		// With all ten connections out, an eleventh request answers null.
		assertNull(connMgr.getConnection("ztnet"));
		connMgr.freeConnection("ztnet", out[3]);
		// A freed connection is the next one handed out.
		assertSame(out[3], connMgr.getConnection("ztnet"));
		for (Connection con : out) {
			connMgr.freeConnection("ztnet", con);
		}
		assertNull(connMgr.getConnection("no such datasource"));
	}
}
