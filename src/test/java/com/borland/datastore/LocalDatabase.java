package com.borland.datastore;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/** Test helper: a local database file opened through the driver as user sa, created when missing. */
public final class LocalDatabase {
  private LocalDatabase() {
  }

  public static Connection connect(File file) throws SQLException {
    Properties props = new Properties();
    props.put("user", "sa");
    props.put("create", "true");
    return DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), props);
  }

  /** The statement fails with an SQLException whose message holds the given text. */
  public static void refused(Statement s, String sql, String message) {
    try {
      s.execute(sql);
      fail(sql + " is refused");
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }
}
