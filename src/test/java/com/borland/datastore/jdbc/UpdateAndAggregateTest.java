package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.borland.datastore.LocalDatabase;

/** UPDATEs of every row or of the primary key, DECIMAL aggregates, CAST of a TIMESTAMP, a derived table over a join. */
public class UpdateAndAggregateTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private Connection connect() throws Exception {
    return LocalDatabase.connect(new File(dir.getRoot(), "t.jds"));
  }

  /** The rows of a query, each as its values joined by commas, the rows by spaces. */
  private static String rows(Statement s, String sql) throws SQLException {
    StringBuilder values = new StringBuilder();
    try (ResultSet rs = s.executeQuery(sql)) {
      int columns = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        for (int i = 1; i <= columns; i++) {
          values.append(rs.getString(i)).append(i < columns ? "," : " ");
        }
      }
    }
    return values.toString().trim();
  }

  /** A subquery of SET over the updated table reads it as it was before the statement. */
  @Test
  public void setSubqueryReadsTheTableAsBeforeTheUpdate() throws Exception {
    try (Connection con = connect(); Statement s = con.createStatement()) {
      s.executeUpdate("CREATE TABLE u (id INT, b INT)");
      for (int id = 1; id <= 3; id++) {
        s.executeUpdate("INSERT INTO u VALUES (" + id + ", " + id * 10 + ")");
      }
      assertEquals(3, s.executeUpdate("UPDATE u SET b = (SELECT SUM(q.b) FROM u q WHERE q.id <= u.id)"));
      assertEquals("1,10 2,30 3,60", rows(s, "SELECT * FROM u ORDER BY id"));
      s.executeUpdate("UPDATE u SET b = id * 10");
      assertEquals(3, s.executeUpdate("UPDATE u SET b = (SELECT MAX(q.b) FROM u q WHERE q.id < u.id)"));
      assertEquals("1,null 2,10 3,20", rows(s, "SELECT * FROM u ORDER BY id"));
    }
  }

  @Test
  public void primaryKeySetToZeroKeepsTheRow() throws Exception {
    try (Connection con = connect(); Statement s = con.createStatement()) {
      s.executeUpdate("CREATE TABLE u (id INT PRIMARY KEY, k INT, s VARCHAR(5))");
      s.executeUpdate("INSERT INTO u VALUES (1, 5, 'hi')");
      assertEquals(1, s.executeUpdate("UPDATE u SET id = 0"));
      assertEquals("0,5,hi", rows(s, "SELECT * FROM u"));
      assertEquals(1, s.executeUpdate("UPDATE u SET id = 300"));
      assertEquals("300,5,hi", rows(s, "SELECT * FROM u"));
    }
  }

  @Test
  public void updateOfEveryRowMovesEveryPrimaryKey() throws Exception {
    try (Connection con = connect(); Statement s = con.createStatement()) {
      s.executeUpdate("CREATE TABLE p (id INT PRIMARY KEY, k INT)");
      for (int id = 1; id <= 3; id++) {
        s.executeUpdate("INSERT INTO p VALUES (" + id + ", " + id * 10 + ")");
      }
      assertEquals(3, s.executeUpdate("UPDATE p SET id = id + 10"));
      assertEquals("11,10 12,20 13,30", rows(s, "SELECT * FROM p ORDER BY id"));
    }
  }

  @Test
  public void updateOfEveryRowAfterASelfJoin() throws Exception {
    try (Connection con = connect()) {
      try (Statement s = con.createStatement()) {
        s.executeUpdate("CREATE TABLE w (id INT, a INT)");
        s.executeUpdate("INSERT INTO w VALUES (1, 5)");
        s.executeUpdate("INSERT INTO w VALUES (2, 11)");
        s.executeUpdate("INSERT INTO w VALUES (3, 17)");
      }
      // the self-join opens a cursor of its own on w, which the next statements take up
      try (Statement s = con.createStatement()) {
        assertEquals(9, rows(s, "SELECT * FROM w t3, w").split(" ").length);
      }
      try (Statement s = con.createStatement()) {
        assertEquals("1 2 3", rows(s, "SELECT id FROM w"));
      }
      try (Statement s = con.createStatement()) {
        assertEquals(3, s.executeUpdate("UPDATE w SET a = id * 1000"));
        assertEquals("1,1000 2,2000 3,3000", rows(s, "SELECT * FROM w ORDER BY id"));
      }
    }
  }

  @Test
  public void decimalSumMinAndMaxKeepTheScale() throws Exception {
    try (Connection con = connect(); Statement s = con.createStatement()) {
      s.executeUpdate("CREATE TABLE m (e DECIMAL(8,3))");
      s.executeUpdate("INSERT INTO m VALUES (1.005)");
      s.executeUpdate("INSERT INTO m VALUES (3.333)");
      assertEquals("4.338,1.005,3.333,8.676", rows(s, "SELECT SUM(e), MIN(e), MAX(e), SUM(e * 2) FROM m"));
    }
  }

  @Test
  public void castOfATimestampToDateAndTime() throws Exception {
    try (Connection con = connect(); Statement s = con.createStatement()) {
      s.executeUpdate("CREATE TABLE d (ts TIMESTAMP)");
      s.executeUpdate("INSERT INTO d VALUES (TIMESTAMP '2020-01-31 10:15:30.5')");
      assertEquals("1", rows(s, "SELECT COUNT(*) FROM d WHERE CAST(ts AS DATE) = DATE '2020-01-31'"));
      assertEquals("1", rows(s, "SELECT COUNT(*) FROM d WHERE CAST(ts AS TIME) = TIME '10:15:30'"));
      assertEquals("2020-01-31 00:00:00.0", rows(s, "SELECT CAST(CAST(ts AS DATE) AS TIMESTAMP) FROM d"));
    }
  }

  @Test
  public void derivedTableOverAJoinFilteredAndSorted() throws Exception {
    try (Connection con = connect(); Statement s = con.createStatement()) {
      s.executeUpdate("CREATE TABLE e (id INT, dept INT, sal DECIMAL(10,2), nm VARCHAR(10))");
      s.executeUpdate("CREATE TABLE dp (dept INT, dname VARCHAR(10))");
      s.executeUpdate("INSERT INTO e VALUES (1, 1, 100.10, 'a')");
      s.executeUpdate("INSERT INTO dp VALUES (1, 'eng')");
      String join = "SELECT e.id, d.dname, e.sal*2 AS dbl FROM e, dp d WHERE e.dept = d.dept";
      assertEquals("1,eng,200.20", rows(s, "SELECT * FROM (" + join + ") x WHERE id > 0 ORDER BY dbl"));
      s.executeUpdate("CREATE VIEW v1 AS " + join);
      assertEquals("1,eng,200.20", rows(s, "SELECT * FROM v1 WHERE dname = 'eng' ORDER BY dbl"));
    }
  }

  /** Each row an INSERT ... SELECT adds has its own source row's computed values, in a second run too. */
  @Test
  public void insertSelectComputesEachRowsValues() throws Exception {
    try (Connection con = connect(); Statement s = con.createStatement()) {
      s.executeUpdate("CREATE TABLE t (id INT, b INT, s VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, 10, ' p')");
      s.executeUpdate("INSERT INTO t VALUES (2, 20, ' q')");
      s.executeUpdate("INSERT INTO t VALUES (3, 30, ' r')");
      s.executeUpdate("CREATE TABLE w (id INT, n INT, u VARCHAR(10), v VARCHAR(10))");
      String insert = "INSERT INTO w SELECT id, (SELECT COUNT(*) FROM t q WHERE q.b <= t.b), UPPER(s), TRIM(s) FROM t";
      assertEquals(3, s.executeUpdate(insert));
      assertEquals(3, s.executeUpdate(insert));
      assertEquals("1,1, P,p 1,1, P,p 2,2, Q,q 2,2, Q,q 3,3, R,r 3,3, R,r", rows(s, "SELECT * FROM w ORDER BY id"));
      // a subquery that reads no column of the row is read again at each run of a prepared INSERT
      s.executeUpdate("CREATE TABLE c (n INT)");
      PreparedStatement count = con.prepareStatement("INSERT INTO c SELECT (SELECT COUNT(*) FROM t) FROM t WHERE id = 1");
      count.executeUpdate();
      s.executeUpdate("INSERT INTO t VALUES (4, 40, 's')");
      count.executeUpdate();
      assertEquals("3 4", rows(s, "SELECT n FROM c ORDER BY n"));
    }
  }
}
