package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 3: joins of two tables through the local driver. */
public class JoinTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static String rows(ResultSet rs) throws Exception {
    StringBuilder values = new StringBuilder();
    while (rs.next()) {
      values.append(rs.getString(1)).append('=').append(rs.getString(2)).append(' ');
    }
    return values.toString().trim();
  }

  @Test
  public void joins() throws Exception {
    Properties props = new Properties();
    props.put("user", "sa");
    props.put("create", "true");
    File file = new File(dir.getRoot(), "join.jds");
    try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), props)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE a (id INT, name VARCHAR(20))");
      s.executeUpdate("CREATE TABLE b (aid INT, qty INT)");
      s.executeUpdate("INSERT INTO a VALUES (1, 'one')");
      s.executeUpdate("INSERT INTO a VALUES (2, 'two')");
      s.executeUpdate("INSERT INTO a VALUES (3, 'three')");
      s.executeUpdate("INSERT INTO b VALUES (1, 10)");
      s.executeUpdate("INSERT INTO b VALUES (1, 11)");
      s.executeUpdate("INSERT INTO b VALUES (3, 30)");
      String inner = "one=10 one=11 three=30";
      assertEquals(inner, rows(s.executeQuery("SELECT a.name, b.qty FROM a, b WHERE a.id = b.aid ORDER BY b.qty")));
      assertEquals(inner, rows(s.executeQuery("SELECT a.name, b.qty FROM a INNER JOIN b ON a.id = b.aid ORDER BY b.qty")));
      assertEquals("one=10 one=11 two=null three=30",
          rows(s.executeQuery("SELECT a.name, b.qty FROM a LEFT OUTER JOIN b ON a.id = b.aid ORDER BY a.id, b.qty")));
      assertEquals("one=2 three=1",
          rows(s.executeQuery("SELECT a.name, COUNT(*) FROM a INNER JOIN b ON a.id = b.aid GROUP BY a.name")));
      // the tables read alone afterwards keep their own column numbers
      assertEquals("1=10 1=11 3=30", rows(s.executeQuery("SELECT aid, qty FROM b ORDER BY qty")));
    }
  }
}
