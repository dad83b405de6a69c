package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.LocalDatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 3: a database file created and used through the local driver, as a user connects. */
public class LocalJdbcTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private Connection connect(File file) throws SQLException {
    return LocalDatabase.connect(file);
  }

  private static String column(ResultSet rs) throws SQLException {
    StringBuilder values = new StringBuilder();
    while (rs.next()) {
      values.append(rs.getString(1)).append(' ');
    }
    return values.toString().trim();
  }

  @Test
  public void createInsertQueryAndReopen() throws Exception {
    File file = new File(dir.getRoot(), "job3.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE item (id INT, name VARCHAR(20), price DECIMAL(10,2), made DATE)");
      s.executeUpdate("INSERT INTO item VALUES (1, 'one', 1.50, DATE '2020-01-02')");
      PreparedStatement insert = con.prepareStatement("INSERT INTO item (id, name, price) VALUES (?, ?, ?)");
      insert.setInt(1, 2);
      insert.setString(2, "two");
      insert.setBigDecimal(3, new java.math.BigDecimal("2.50"));
      assertEquals(1, insert.executeUpdate());
      s.executeUpdate("INSERT INTO item (id, name) VALUES (3, 'three')");

      PreparedStatement query = con.prepareStatement("SELECT name FROM item WHERE id = ?");
      query.setInt(1, 2);
      assertEquals("two", column(query.executeQuery()));
      query.setInt(1, 1);
      assertEquals("one", column(query.executeQuery()));
      assertEquals("3 2 1", column(s.executeQuery("SELECT id FROM item ORDER BY id DESC")));
      assertEquals("one three two", column(s.executeQuery("SELECT name FROM item ORDER BY name")));
    }
    try (Connection con = connect(file)) {
      ResultSet rs = con.createStatement().executeQuery("SELECT * FROM item");
      assertEquals(4, rs.getMetaData().getColumnCount());
      assertEquals("1 2 3", column(rs));
      ResultSet columns = con.getMetaData().getColumns(null, null, "ITEM", "%");
      StringBuilder names = new StringBuilder();
      while (columns.next()) {
        names.append(columns.getString(4)).append(' ');
      }
      assertEquals("ID NAME PRICE MADE", names.toString().trim());
    }
  }

  /** UPDATE and DELETE change only the rows their WHERE selects; GROUP BY groups; DROP TABLE drops. */
  @Test
  public void updateDeleteGroupAndDrop() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "change.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, grp INT, v VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, 1, 'a')");
      s.executeUpdate("INSERT INTO t VALUES (2, 1, 'b')");
      s.executeUpdate("INSERT INTO t VALUES (3, 2, NULL)");
      assertEquals(1, s.executeUpdate("UPDATE t SET v = 'B' WHERE id = 2"));
      assertEquals(1, s.executeUpdate("UPDATE t SET v = 'c' WHERE v IS NULL"));
      assertEquals("2 1", column(s.executeQuery("SELECT COUNT(*) FROM t GROUP BY grp")));
      assertEquals("1 2", column(s.executeQuery("SELECT DISTINCT grp FROM t")));
      assertEquals(1, s.executeUpdate("DELETE FROM t WHERE id = 1"));
      assertEquals("B c", column(s.executeQuery("SELECT v FROM t ORDER BY id")));
      s.executeUpdate("DROP TABLE t");
      try {
        s.executeQuery("SELECT * FROM t");
        fail("a dropped table is gone");
      } catch (SQLException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("T"));
      }
    }
  }

  /** NULL is skipped by the aggregates over a column, and counted by COUNT(*). */
  @Test
  public void aggregatesSkipNull() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "agg.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE m (id INT, v DECIMAL(10,2))");
      s.executeUpdate("INSERT INTO m VALUES (1, 1.5)");
      s.executeUpdate("INSERT INTO m VALUES (2, 2.5)");
      s.executeUpdate("INSERT INTO m VALUES (3, NULL)");
      ResultSet rs = s.executeQuery("SELECT COUNT(*), COUNT(v), SUM(v), AVG(v), MAX(id), MIN(id) FROM m");
      assertTrue(rs.next());
      assertEquals(3, rs.getInt(1));
      assertEquals(2, rs.getInt(2));
      assertEquals(new java.math.BigDecimal("4.00"), rs.getBigDecimal(3));
      assertEquals(2.0, rs.getDouble(4), 0.0);
      assertEquals(3, rs.getInt(5));
      assertEquals(1, rs.getInt(6));
      assertFalse(rs.next());
      assertEquals("2", column(s.executeQuery("SELECT COUNT(*) FROM m WHERE id > 1")));
      // A DECIMAL compares with an INT; a NULL compares with nothing.
      assertEquals("1 2", column(s.executeQuery("SELECT id FROM m WHERE v > id")));
      assertEquals("null", column(s.executeQuery("SELECT NULL AS x FROM m WHERE id = 1")));
    }
  }

  /** Rolled-back rows are gone, rows before a savepoint stay; a bad statement fails and the work goes on. */
  @Test
  public void rollbackSavepointAndBadStatement() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "tx.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT)");
      s.executeUpdate("INSERT INTO t VALUES (1)");
      con.setAutoCommit(false);
      s.executeUpdate("INSERT INTO t VALUES (2)");
      con.rollback();
      assertEquals("1", column(s.executeQuery("SELECT id FROM t")));
      s.executeUpdate("INSERT INTO t VALUES (3)");
      java.sql.Savepoint point = con.setSavepoint();
      s.executeUpdate("INSERT INTO t VALUES (4)");
      con.rollback(point);
      con.commit();
      assertEquals("1 3", column(s.executeQuery("SELECT id FROM t")));
      try {
        s.executeQuery("SELECT * FROM nosuch");
        fail("a missing table is refused");
      } catch (SQLException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("NOSUCH"));
      }
      assertEquals("1 3", column(s.executeQuery("SELECT id FROM t")));
    }
  }

  /** The committed rows are in the file: a new process reads them through its own driver. */
  @Test
  public void anotherProcessReadsTheFile() throws Exception {
    File file = new File(dir.getRoot(), "shared.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(10), filler VARCHAR(300))");
      s.executeUpdate("INSERT INTO t (id, name) VALUES (7, 'seven')");
      // rows enough to spread the table over several pages
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, 'x', ?)");
      for (int i = 100; i < 150; i++) {
        insert.setInt(1, i);
        insert.setString(2, String.format("%0300d", i));
        insert.executeUpdate();
      }
    }
    Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), ReadBack.class.getName(), file.getPath())
        .redirectErrorStream(true).start();
    String out = new String(child.getInputStream().readAllBytes()).trim();
    assertEquals(0, child.waitFor());
    assertTrue(out, out.endsWith("51 rows\n7 seven"));
  }

  /** Run in the child process of anotherProcessReadsTheFile. */
  public static class ReadBack {
    public static void main(String[] args) throws Exception {
      Properties props = new Properties();
      props.put("user", "sa");
      try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + args[0], props)) {
        ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM t");
        rs.next();
        System.out.println(rs.getInt(1) + " rows");
        rs = con.createStatement().executeQuery("SELECT id, name FROM t WHERE id = 7");
        while (rs.next()) {
          System.out.println(rs.getInt(1) + " " + rs.getString(2));
        }
      }
      System.exit(0);
    }
  }
}
