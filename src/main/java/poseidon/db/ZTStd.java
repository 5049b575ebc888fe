/*
 * Runs SQL against a connection obtained by name from DBConnectionManager and returns the results
 * as row vectors, counts or success flags. Most methods take a connection, run one statement and
 * hand the connection back with freeConnection on both their normal and error paths.
 * getResultBySelect is the exception: it keeps the statement, result set and connection in
 * instance fields until closeCursor is called. Statement text and parameters are re-decoded from
 * ISO-8859-1 bytes into the platform charset before running, except in getResultByUpdateUtf8 and
 * the stored-procedure calls. The lookup helpers near the end build on these calls and treat a
 * table's first column as an ID and its second as a value.
 */
package poseidon.db;

import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ZTStd {
    /**
     * Shared by every instance and by main, which configures it before first use.
     */
    static Logger logger = Logger.getLogger(ZTStd.class.getName());

    /**
     * The name is passed unchanged to DBConnectionManager on every getConnection and
     * freeConnection call, so it selects which database all methods of this instance use.
     */
    public ZTStd(String DBTypeName) {
        this.DBTypeName = DBTypeName;
    }
    /**
     * Falls back to the connection name "ztnet".
     */
    public ZTStd() {
        this.DBTypeName="ztnet";
    }

    /**
     * Together with pub_stm and pub_conn, this holds the cursor opened by getResultBySelect. Only
     * one such cursor per instance can be open at a time, because a second call overwrites all
     * three fields before closeCursor releases the first.
     */
    ResultSet pub_rs = null;
    Statement pub_stm = null;
    Connection pub_conn = null;

    String DBTypeName="";
    /**
     * The caller must read the returned rows and then call closeCursor, which closes the statement
     * and gives the connection back. If the query fails, the statement is closed and the
     * connection is freed here before the exception is rethrown.
     */
    public ResultSet getResultBySelect(String selectstring) throws SQLException {
        Connection conn = null;
        DBConnectionManager connMgr = null;
        connMgr = DBConnectionManager.getInstance();
        conn = connMgr.getConnection(DBTypeName);
        pub_stm = conn.createStatement();
        try {
            // getBytes("ISO8859_1") turns each char up to U+00FF into one byte, and new String
            // then decodes those bytes with the platform default charset, so multi-byte text
            // carried one byte per char is rebuilt.
            String strSQL = new String(selectstring.getBytes("ISO8859_1"));
            pub_rs = pub_stm.executeQuery(strSQL);
            // freed by closeCursor, once the rows are read
            pub_conn = conn;
        } catch (UnsupportedEncodingException fe) {
            logger.error(fe);
            connMgr.freeConnection(DBTypeName, conn);
            // On an encoding failure, the value returned is whatever pub_rs already holds: null
            // unless an earlier call left a result set there.
            return pub_rs;
        } catch (SQLException se) {
            pub_stm.close();
            connMgr.freeConnection(DBTypeName, conn);
            throw se;
        }
        return pub_rs;
    }

    /**
     * Unlike getResultBySelect, this closes the statement and frees the connection before
     * returning, so the caller gets only the vector built by QuickSort.Sort.
     */
    public Vector getVectorBySelect(String selectstring) throws SQLException {
        ResultSet rs = null;
        Vector vec = new Vector();
        QuickSort qst = new QuickSort();
        DBConnectionManager connMgr = DBConnectionManager.getInstance();
        Connection conn = connMgr.getConnection(DBTypeName);
        Statement stm = null;
        try {
            stm = conn.createStatement();
            String strSQL = new String(selectstring.getBytes("ISO8859_1"));
            rs = stm.executeQuery(strSQL);
            vec = qst.Sort(rs);
            stm.close();
            connMgr.freeConnection(DBTypeName, conn);
            return vec;
        } catch (UnsupportedEncodingException fe) {
            logger.error(fe);
            connMgr.freeConnection(DBTypeName, conn);
            stm.close();
            // On an encoding failure, the result is the empty vector created at the start.
            return vec;
        } catch (SQLException se) {
            if (stm != null)
                stm.close();
            connMgr.freeConnection(DBTypeName, conn);
            throw se;
        }
    }

    /**
     * Values are bound as parameters through prepare, not spliced into the text. The finally block
     * closes the statement and frees the connection on every path, including the encoding failure,
     * which yields an empty vector.
     */
    public Vector getVectorBySelect(String selectstring, String[] paraArray) throws SQLException {
        Vector vec = new Vector();
        DBConnectionManager connMgr = DBConnectionManager.getInstance();
        Connection conn = connMgr.getConnection(DBTypeName);
        PreparedStatement pstm = null;
        try {
            pstm = prepare(conn, selectstring, paraArray);
            vec = new QuickSort().Sort(pstm.executeQuery());
        } catch (UnsupportedEncodingException fe) {
            logger.error(fe);
        } finally {
            if (pstm != null)
                pstm.close();
            connMgr.freeConnection(DBTypeName, conn);
        }
        return vec;
    }

    public int getRecNumbySelect(String selectstring) throws SQLException,
            UnsupportedEncodingException {
        DBConnectionManager connMgr = DBConnectionManager.getInstance();
        Connection conn = connMgr.getConnection(DBTypeName);
        ResultSet std_rs = null;
        int recnum = 0;
        // Strips everything up to and including the first whole word "from", in any case and
        // across line breaks. For example, "select a, b from t where x=1" becomes " t where x=1"
        // and then "select count(1) from  t where x=1".
        String fixedString = selectstring.replaceFirst("(?is)^.*?\\bfrom\\b", "");
        fixedString = "select count(1) from " + fixedString;
        try {
            Statement stm = conn.createStatement();
            std_rs = stm.executeQuery(fixedString);
            if (std_rs.next()) {
                String temp = std_rs.getString(1);
                // The count is read as text and parsed, so any value that does not parse as an int
                // ends in the catch below.
                recnum = Integer.parseInt(temp);
            } else {
                recnum = 0;
            }
            std_rs.close();
            stm.close();
            connMgr.freeConnection(DBTypeName, conn);
            return recnum;
        } catch (Exception fe) {
            logger.error(fe);
            connMgr.freeConnection(DBTypeName, conn);
            return 0;
        }
    }

    public String getColValue(String tablename, String colname, String where) throws SQLException {
        DBConnectionManager connMgr = DBConnectionManager.getInstance();
        Connection conn = connMgr.getConnection(DBTypeName);
        Statement stm = conn.createStatement();
        String colValue = "";
        // The where argument is appended as given, so it must carry its own keyword. For example,
        // ("t", "c", "where id=1") gives "select c from t where id=1", and an empty where selects
        // from the whole table.
        String strSql = "select " + colname + " from " + tablename + " " + where;
        try {
            stm = conn.createStatement();
            strSql = new String(strSql.getBytes("ISO8859_1"));
            ResultSet rs = stm.executeQuery(strSql);
            // Only the first row's first column is used, and no rows gives "".
            if (rs.next()) {
                colValue = rs.getString(1);
                // SQL NULL is returned as an empty string
                if (colValue == null) {
                    colValue = "";
                }
            } else {
                colValue = "";
            }
            stm.close();
            connMgr.freeConnection(DBTypeName, conn);
            return colValue;
        } catch (UnsupportedEncodingException fe) {
            logger.error(fe);
            connMgr.freeConnection(DBTypeName, conn);
            stm.close();
            return "";
        } catch (SQLException se) {
            stm.close();
            connMgr.freeConnection(DBTypeName, conn);
            throw se;
        }
    }

    /**
     * Runs one statement inside an explicit transaction and returns its affected-row count. A SQL
     * failure is rolled back before being rethrown, while an encoding failure is rolled back,
     * logged and reported as 0.
     */
    public int getResultByUpdate(String instring) throws SQLException {
        int rs = 0;
        DBConnectionManager connMgr = DBConnectionManager.getInstance();
        Connection conn = connMgr.getConnection(DBTypeName);
        Statement stm = null;
        try {
            stm = conn.createStatement();
            instring = new String(instring.getBytes("ISO8859_1"));
            conn.setAutoCommit(false);
            rs = stm.executeUpdate(instring);
            conn.commit();
            stm.close();
            connMgr.freeConnection(DBTypeName, conn);
        } catch (UnsupportedEncodingException fe) {
            logger.error(fe);
            conn.rollback();
            connMgr.freeConnection(DBTypeName, conn);
        } catch (SQLException se) {
            conn.rollback();
            if (stm != null)
                stm.close();
            connMgr.freeConnection(DBTypeName, conn);
            throw se;
        }
        return rs;
    }

    /**
     * All statements share one transaction, so a failure in any of them rolls back the ones before
     * it. The return value is only the last statement's count: three statements touching 2, 0 and
     * 5 rows return 5. An empty array commits nothing and returns 0.
     */
    public int getResultByUpdate(String[] sqlArray) throws SQLException {
        int rs = 0;
        DBConnectionManager connMgr = DBConnectionManager.getInstance();
        Connection conn = connMgr.getConnection(DBTypeName);
        Statement stm = null;
        try {
            stm = conn.createStatement();
            conn.setAutoCommit(false);
            for (int i = 0; i < sqlArray.length; i++) {
                rs = stm.executeUpdate(new String(sqlArray[i].getBytes("ISO8859_1")));
            }
            conn.commit();
            stm.close();
            connMgr.freeConnection(DBTypeName, conn);
        } catch (UnsupportedEncodingException fe) {
            logger.error(fe);
            conn.rollback();
            connMgr.freeConnection(DBTypeName, conn);
        } catch (SQLException se) {
            conn.rollback();
            if (stm != null)
                stm.close();
            connMgr.freeConnection(DBTypeName, conn);
            throw se;
        }
        return rs;
    }

    public int getResultByUpdate(String instring, String[] paraArray) throws SQLException {
        int rs = 0;
        DBConnectionManager connMgr = DBConnectionManager.getInstance();
        Connection conn = connMgr.getConnection(DBTypeName);
        PreparedStatement pstm = null;
        try {
            // An encoding failure arises inside prepare, before auto-commit is turned off and
            // before any statement runs, so that branch only logs and returns 0.
            pstm = prepare(conn, instring, paraArray);
            conn.setAutoCommit(false);
            rs = pstm.executeUpdate();
            conn.commit();
        } catch (UnsupportedEncodingException fe) {
            logger.error(fe);
        } catch (SQLException se) {
            conn.rollback();
            throw se;
        } finally {
            if (pstm != null)
                pstm.close();
            connMgr.freeConnection(DBTypeName, conn);
        }
        return rs;
    }

    /* the statement with each value as a parameter, both carried in ISO-8859-1 as the statements above */
    private PreparedStatement prepare(Connection conn, String sql, String[] paraArray) throws SQLException, UnsupportedEncodingException {
        PreparedStatement pstm = conn.prepareStatement(new String(sql.getBytes("ISO8859_1")));
        for (int i = 0; i < paraArray.length; i++) {
            pstm.setString(i + 1, new String(paraArray[i].getBytes("ISO8859_1")));
        }
        return pstm;
    }

    /**
     * The text is executed exactly as given, without the ISO-8859-1 re-decoding used elsewhere.
     * Any failure is logged, rolled back and reported as 0, indistinguishable from a statement
     * that touched no rows.
     */
    public int getResultByUpdateUtf8(String instring) throws SQLException {
        int rs = 0;
        DBConnectionManager connMgr = DBConnectionManager.getInstance();
        Connection conn = connMgr.getConnection(DBTypeName);
        try {
            Statement stm = conn.createStatement();
            conn.setAutoCommit(false);
            rs = stm.executeUpdate(instring);
            conn.commit();
            stm.close();
            connMgr.freeConnection(DBTypeName, conn);
        } catch (Exception fe) {
            logger.error(fe);
            conn.rollback();
            connMgr.freeConnection(DBTypeName, conn);
        }
        return rs;
    }

    public boolean ExecStoredProcedures(String psName, String psParaList) {
        DBConnectionManager connMgr = DBConnectionManager.getInstance();
        Connection conn = connMgr.getConnection(DBTypeName);

        CallableStatement cs = null;
        // JDBC call escape syntax. psParaList is inserted as literal text, so name "p" with
        // "1,'a'" gives "{call p(1,'a')}", and string arguments must already carry their quotes.
        String callPsStr = "{call " + psName + "(" + psParaList + ")}";
        boolean isSucc = false;
        try {
            conn.setAutoCommit(false);
            cs = conn.prepareCall(callPsStr);
            cs.execute();
            cs.close();
            conn.commit();
            // true is set only after the commit succeeds, and every exception path returns false
            // after logging the call text.
            isSucc = true;
            connMgr.freeConnection(DBTypeName, conn);
        } catch (Exception fe) {
            logger.error(fe);
            logger.info(callPsStr);
            rollback(conn);
            connMgr.freeConnection(DBTypeName, conn);
            return false;
        }
        return isSucc;
    }

    public boolean ExecStoredProceduresBatch(String psName, String psParaList) {
        DBConnectionManager connMgr = DBConnectionManager.getInstance();
        Connection conn = connMgr.getConnection(DBTypeName);
        CallableStatement cs = null;
        boolean isSucc = false;
        try {
            conn.setAutoCommit(false);
            // Each ';'-separated piece is the argument list of one call, all in one transaction.
            // For example, "1,'a';2,'b'" runs {call p(1,'a')} then {call p(2,'b')}, and a failure
            // in the second also undoes the first.
            String[] paraArray=psParaList.split(";");
            for(int i=0;i<paraArray.length;i++) {
                String callPsStr = "{call " + psName + "(" + paraArray[i] + ")}";
                cs = conn.prepareCall(callPsStr);
                cs.execute();
                cs.close();
            }
            conn.commit();
            isSucc = true;
            connMgr.freeConnection(DBTypeName, conn);
        } catch (Exception fe) {
            logger.error(fe);
            logger.info(psParaList);
            rollback(conn);
            connMgr.freeConnection(DBTypeName, conn);
            return false;
        }
        return isSucc;
    }

    /* undoes what a failed call did, so that it does not stay on the pooled connection */
    private void rollback(Connection conn) {
        try {
            conn.rollback();
        } catch (SQLException se) {
            logger.error(se);
        }
    }

    /**
     * No transaction is set up here; the procedure's result set is read with QuickSort.Sort. On
     * any failure the call text is logged at debug level, and the vector is returned as it stands,
     * empty when Sort was not reached.
     */
    public Vector ExecSelectStoredProcedures(String psName, String psParaList) {
        ResultSet rs = null;
        DBConnectionManager connMgr = DBConnectionManager.getInstance();
        Connection conn = connMgr.getConnection(DBTypeName);
        Vector vec = new Vector();
        QuickSort qst = new QuickSort();

        CallableStatement cs = null;
        String callPsStr = "{call " + psName + "(" + psParaList + ")}";
        try {
            cs = conn.prepareCall(callPsStr);
            rs = cs.executeQuery();
            vec = qst.Sort(rs);
            cs.close();
            connMgr.freeConnection(DBTypeName, conn);
        } catch (Exception fe) {
            logger.error(fe);
            logger.debug(callPsStr);
            connMgr.freeConnection(DBTypeName, conn);
        }
        return vec;
    }


    /**
     * Builds a vector whose element 0 holds the column labels. During the row loop, element 1
     * holds the column type names, which pick how each cell is read; after the loop it is replaced
     * by the row count.
     */
    public Vector Sort(ResultSet rs) {
        Vector rss = new Vector();
        int colcount;
        ResultSetMetaData rsmd;
        try {
            // Without metadata there are no headers to build, so an empty vector is returned.
            colcount = rs.getMetaData().getColumnCount();
            rsmd = rs.getMetaData();
        } catch (Exception e) {
            logger.error(e);
            return rss;
        }
        try {
            Vector rssCol = new Vector();
            for (int j = 1; j <= colcount; ++j) {
                rssCol.addElement(rsmd.getColumnLabel(j));
            }
            rss.addElement(rssCol);
            Vector rssType = new Vector();
            for (int j = 1; j <= colcount; ++j) {
                rssType.addElement(rsmd.getColumnTypeName(j));
            }
            rss.addElement(rssType);
            while (rs.next()) {
                Vector rsst = new Vector();
                for (int j = 1; j <= colcount; ++j) {
                    String coltype = (String) rssType.get(j - 1);
                    // VARCHAR2 and NUMBER cells are read as strings and DATE cells with getDate;
                    // every other type keeps the driver's own object from getObject.
                    if (coltype.equals("VARCHAR2")) {
                        rsst.addElement(rs.getString(j));
                    } else {
                        if (coltype.equals("NUMBER")) {
                            rsst.addElement(rs.getString(j));
                        } else {
                            if (coltype.equals("DATE")) {
                                rsst.addElement(rs.getDate(j));
                            } else {
                                rsst.addElement(rs.getObject(j));
                            }
                        }
                    }
                }
                rss.addElement(rsst);
            }

            // element 0: column labels, element 1: row count, rows follow
            int rowcount = rss.size() - 2;
            rss.remove(1);
            rss.add(1, rowcount + "");
            return rss;
        } catch (Exception e) {
            logger.error(e);
            return rss;
        }
    }

    /**
     * Finishes the cursor left open by getResultBySelect. The connection is handed back even when
     * closing fails, and then cleared so that a second call does not free it again.
     */
    public void closeCursor() {
        try {
            pub_rs.close();
            pub_stm.close();
        } catch (Exception fe) {
            logger.error(fe);
        }
        if (pub_conn != null) {
            DBConnectionManager.getInstance().freeConnection(DBTypeName, pub_conn);
            pub_conn = null;
        }
    }

    public int GetIDByValue(String tableName, String value) {
        // "where 0=1" matches no rows but still yields metadata, which is how the first two column
        // names are found without reading any data.
        String getTableColumnSql = "select * from " + tableName + " where 0=1";
        String Column1 = "";
        String Column2 = "";
        try {
            ResultSet myRs = getResultBySelect(getTableColumnSql);
            ResultSetMetaData myRsm = myRs.getMetaData();
            Column1 = myRsm.getColumnName(1);
            Column2 = myRsm.getColumnName(2);
            closeCursor();
            String isExistThisValueSql = "select " + Column1 + " from " + tableName + " where " + Column2 + " = ?";

            Vector myv = getVectorBySelect(isExistThisValueSql, new String[] { value });
            // With the header layout read here, size 3 or more means at least one matching row,
            // and element 2 is the first row, whose single column is the ID.
            if (myv.size() >= 3) {
                Vector myv0 = (Vector) myv.get(2);
                return Integer.parseInt(myv0.get(0).toString());
            } else {
                // A new ID is the largest existing one plus one. For example, IDs 4 and 7 give 8.
                // On an empty table max yields null, which leads to the insert with ID 1.
                String getNewID = "Select max(cast(" + Column1 + " as int))+1 as ID from " + tableName;
                myv = getVectorBySelect(getNewID);
                Vector v = (Vector) myv.get(2);
                if (v.get(0) != null) {
                    String id = v.get(0).toString();
                    String isInsertThisValue = "insert into " + tableName + " (" + Column1 + "," + Column2 + ") values ( " + id + ", ?)";
                    // The lookup, the max query and this insert each run on their own connection
                    // and in separate transactions.
                    getResultByUpdate(isInsertThisValue, new String[] { value });
                    return Integer.parseInt(id);
                } else {
                    String isInsertThisValue = "insert into " + tableName + " (" + Column1 + "," + Column2 + ") values ( 1, ?)";
                    getResultByUpdate(isInsertThisValue, new String[] { value });
                    return 1;
                }
            }
        } catch (Exception e) {
            // Any failure, including an ID that does not parse as an int, is reported as -1.
            logger.error(e);
            return -1;
        }
    }

    /**
     * Same lookup as GetIDByValue, but a missing value gives -1 instead of inserting a row, so -1
     * means either not found or failed.
     */
    public int GetIDByValueNoAdd(String tableName, String value) {
        String getTableColumnSql = "select * from " + tableName + " where 0=1";
        String Column1 = "";
        String Column2 = "";
        try {
            ResultSet myRs = getResultBySelect(getTableColumnSql);
            ResultSetMetaData myRsm = myRs.getMetaData();
            Column1 = myRsm.getColumnName(1);
            Column2 = myRsm.getColumnName(2);
            closeCursor();
            String isExistThisValueSql = "select " + Column1 + " from " + tableName + " where " + Column2 + " = ?";

            Vector myv = getVectorBySelect(isExistThisValueSql, new String[] { value });
            if (myv.size() >= 3) {
                Vector myv0 = (Vector) myv.get(2);
                return Integer.parseInt(myv0.get(0).toString());
            } else {
                return -1;
            }
        } catch (Exception e) {
            logger.error(e);
            return -1;
        }
    }

    public int GetMaxID(String tableName, String colname) {
        int MaxID = 1;
        String getNewID = "Select max(cast(" + colname + " as int))+1 as ID from " + tableName;
        try {
            Vector myv = getVectorBySelect(getNewID);
            // An aggregate query returns exactly one row, so size 3 means header, count and that
            // row. An empty table (null max) or any failure leaves the default of 1.
            if (myv.size() == 3) {
                Vector v = (Vector) myv.get(2);
                if (v.get(0) != null) {
                    String id = v.get(0).toString();
                    MaxID = Integer.parseInt(id);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return MaxID;
    }

    /**
     * The reverse of GetIDByValue: it finds the second column by the first and parses it as a
     * double.
     */
    public double GetValueByID(String tableName, String ID) {
        String getTableColumnSql = "select * from " + tableName + " where 0=1";
        String Column1 = "";
        String Column2 = "";
        try {
            ResultSet myRs = getResultBySelect(getTableColumnSql);
            ResultSetMetaData myRsm = myRs.getMetaData();
            Column1 = myRsm.getColumnName(1);
            Column2 = myRsm.getColumnName(2);
            closeCursor();
            String isExistThisValueSql = "select " + Column2 + " from " + tableName + " where " + Column1 + " = ?";

            Vector myv = getVectorBySelect(isExistThisValueSql, new String[] { ID });
            if (myv.size() >= 3) {
                Vector myv0 = (Vector) myv.get(2);
                return Double.parseDouble(myv0.get(0).toString());
            } else {
                // The insert has no column list, so it fits only a table with exactly two columns.
                // A missing ID is stored with value 0, and 0 is returned.
                String isInsertThisID = "insert into " + tableName + " values ( ?, 0)";
                getResultByUpdate(isInsertThisID, new String[] { ID });
                return 0;
            }
        } catch (Exception e) {
            // Failures also return 0, the same as a newly inserted ID.
            logger.error(e);
            return 0;
        }
    }

    public static void main(String args[]) {
        // Logging is configured from a path relative to the working directory before any query
        // runs.
        PropertyConfigurator.configure("config/log4j.properties");
        // Uses the default connection name and logs only the size of the vector returned.
        ZTStd myzts = new ZTStd();
        try {
            Vector v = myzts.getVectorBySelect("select * from employee");
            logger.info(v.size() + "");
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
