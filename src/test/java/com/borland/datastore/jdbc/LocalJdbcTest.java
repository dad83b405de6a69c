package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    Properties props = new Properties();
    props.put("user", "sa");
    props.put("create", "true");
    return DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), props);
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

      assertEquals("two", column(s.executeQuery("SELECT name FROM item WHERE id = 2")));
      assertEquals("3 2 1", column(s.executeQuery("SELECT id FROM item ORDER BY id DESC")));
      assertEquals("one three two", column(s.executeQuery("SELECT name FROM item ORDER BY name")));
    }
    try (Connection con = connect(file)) {
      ResultSet rs = con.createStatement().executeQuery("SELECT * FROM item");
      assertEquals(4, rs.getMetaData().getColumnCount());
      assertEquals("1 2 3", column(rs));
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
    }
  }
}
