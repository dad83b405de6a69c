package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.borland.datastore.LocalDatabase;

/** Numbers of different types and scales compared and combined through the local driver. */
public class NumberCompareTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private Connection connect() throws Exception {
    Connection con = LocalDatabase.connect(new File(dir.getRoot(), "n.jds"));
    Statement s = con.createStatement();
    s.executeUpdate("CREATE TABLE t (id INT, b BIGINT, d2 DECIMAL(10,2), d4 DECIMAL(10,4), f DOUBLE)");
    s.executeUpdate("INSERT INTO t VALUES (1, 10, 1.50, 1.2345, 2.5)");
    s.executeUpdate("INSERT INTO t VALUES (2, 20, 2.25, 0.0001, 3.5)");
    return con;
  }

  /** The count of rows where the condition holds, its parameters set by setObject without a type. */
  private static int count(Connection con, String where, Object... values) throws SQLException {
    try (PreparedStatement p = con.prepareStatement("SELECT COUNT(*) FROM t WHERE " + where)) {
      for (int i = 0; i < values.length; i++)
        p.setObject(i + 1, values[i]);
      ResultSet rs = p.executeQuery();
      rs.next();
      return rs.getInt(1);
    }
  }

  /** The first column of every row, joined by spaces. */
  private static String column(Statement s, String sql) throws SQLException {
    StringBuilder values = new StringBuilder();
    try (ResultSet rs = s.executeQuery(sql)) {
      while (rs.next())
        values.append(rs.getString(1)).append(' ');
    }
    return values.toString().trim();
  }

  /** A value set by setObject compares by its number value, whatever its class or scale. */
  @Test
  public void setObjectComparesByValue() throws Exception {
    try (Connection con = connect()) {
      assertEquals(1, count(con, "d2 = ?", new BigDecimal("1.5")));
      assertEquals(1, count(con, "d2 = ?", new BigDecimal("1.500")));
      assertEquals(1, count(con, "d2 = ?", 1.5));
      assertEquals(1, count(con, "d2 = ?", 1.5f));
      assertEquals(1, count(con, "id = ?", 1.0));
      assertEquals(1, count(con, "id = ?", new BigDecimal("1.0")));
      assertEquals(1, count(con, "b = ?", 10.0));
      assertEquals(1, count(con, "f = ?", new BigDecimal("2.50")));
      assertEquals(1, count(con, "d4 >= ? AND d4 <= ?", new BigDecimal("1.23450"), new BigDecimal("1.23450")));
      assertEquals(1, count(con, "d2 IN (?, ?)", new BigDecimal("2.250"), 9));
      assertEquals(1, count(con, "d2 <> ?", new BigDecimal("1.5")));
    }
  }

  /** A DECIMAL beside a DECIMAL of a larger scale takes that scale: no digit of either is cut. */
  @Test
  public void decimalsKeepTheLargerScale() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      assertEquals("1.5000 2.2500 1.2345 0.0001", column(s, "SELECT d2 FROM t UNION ALL SELECT d4 FROM t"));
      assertEquals("0.0001 1.2345 1.5000 2.2500", column(s, "SELECT d2 FROM t UNION SELECT d4 FROM t ORDER BY 1"));
      assertEquals("1.2345 2.2500", column(s, "SELECT CASE WHEN id = 1 THEN d4 ELSE d2 END FROM t"));
      assertEquals("1.2345 0.0001", column(s, "SELECT COALESCE(NULLIF(d2, d2), d4) FROM t"));
      // nor are the integer digits cut to those DECIMAL(10,4) leaves
      String big = "SELECT d4 AS x FROM t WHERE id = 2 UNION ALL SELECT 123456789012.5 FROM t";
      assertEquals("0.0001 123456789012.5000 123456789012.5000", column(s, big));
      assertEquals("0.0001 123456789012.5000", column(s, "SELECT DISTINCT x FROM (" + big + ") v ORDER BY x"));
    }
  }

  /** A DECIMAL beside a number of another type or precision cuts no integer digit of either. */
  @Test
  public void decimalsOfOtherPrecisionsKeepTheirDigits() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE a (d DECIMAL(5,2), i INT)");
      s.executeUpdate("CREATE TABLE b (d DECIMAL(12,2), e DECIMAL(10,4))");
      s.executeUpdate("INSERT INTO a VALUES (1.25, 123456789)");
      s.executeUpdate("INSERT INTO a VALUES (-2.5, 7)");
      s.executeUpdate("INSERT INTO b VALUES (1234567.89, 1.2345)");
      assertEquals("1.25 -2.50 1234567.89", column(s, "SELECT d FROM a UNION ALL SELECT d FROM b"));
      assertEquals("-2.50 1.25 1234567.89", column(s, "SELECT d FROM a UNION SELECT d FROM b ORDER BY 1"));
      assertEquals("1.25 -2.50 1234567.89", column(s, "SELECT x FROM (SELECT d AS x FROM a UNION ALL SELECT d FROM b) v"));
      assertEquals("123456789.0000 7.0000 1.2345", column(s, "SELECT i FROM a UNION ALL SELECT e FROM b"));
      assertEquals("1.2345 123456789.0000 7.0000", column(s, "SELECT e FROM b UNION ALL SELECT i FROM a"));
    }
  }
}
