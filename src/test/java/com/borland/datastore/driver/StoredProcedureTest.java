package com.borland.datastore.driver;

import static com.borland.datastore.LocalDatabase.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.datastore.Internals;
import com.borland.datastore.LocalDatabase;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.TriggerDescriptor;
import com.borland.dx.dataset.TriggerManager;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 5: SYS.DB_ADMIN and SYS.DB_UTIL calls, a user's Java method and a trigger, through the local driver. */
public class StoredProcedureTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /** A user's Java method, registered with CREATE FUNCTION. */
  public static class Udf {
    public static int twice(int x) { return 2 * x; }
  }

  /** A trigger method: names the row being inserted. */
  public static void naming(TriggerContext context) {
    TriggerReadWriteRow row = context.getNewRow();
    row.setString(row.findOrdinal("NAME"), "row " + row.getInt(row.findOrdinal("ID")));
  }

  private String licenceDir;

  @Before
  public void emptyLicenceDirectory() throws Exception {
    // No slip is made anywhere: the licence calls search this empty directory only.
    licenceDir = dir.newFolder("licence").getPath();
    Internals.setSystemStringProperty("licenseDirectory", licenceDir);
  }

  private Connection connect(String name) throws SQLException {
    return LocalDatabase.connect(new File(dir.getRoot(), name));
  }

  private static String first(ResultSet rs) throws SQLException {
    assertTrue(rs.next());
    return rs.getString(1);
  }

  /** A trigger registered through TriggerManager names each row inserted. */
  @Test
  public void triggerRunsOnInsert() throws Exception {
    try (Connection con = connect("trigger.jds")) {
      con.setAutoCommit(false);
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(40))");
      TableDataSet table = new TableDataSet();
      table.setStoreName("T");
      table.setStore(((LDriverConnection) con).getCon());
      table.open();
      TriggerDescriptor trigger = new TriggerDescriptor();
      trigger.triggerType = 1;
      trigger.triggerName = "NAMING";
      trigger.triggerMethod = StoredProcedureTest.class.getName() + ".naming";
      TriggerManager.setTriggers(() -> DriverClassFactory.createTriggerMethod(null), table,
                                 new TriggerDescriptor[] {trigger});
      table.insertRow(false);
      table.setInt("ID", 7);
      table.post();
      table.close();
      con.commit();
      assertEquals("row 7", first(s.executeQuery("SELECT name FROM t WHERE id = 7")));
    }
  }

  @Test
  public void utilAdminAndJavaMethods() throws Exception {
    try (Connection con = connect("job5.jds")) {
      con.setAutoCommit(false);
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT)");
      s.executeUpdate("INSERT INTO t VALUES (7)");
      assertEquals("2.0", first(s.executeQuery("SELECT {fn SQRT(4)} FROM t")));
      assertEquals("2.0", first(s.executeQuery("SELECT SYS.DB_UTIL.LOG10(100) FROM t")));
      refused(s, "CALL SYS.DB_ADMIN.GET_LICENSE()", "license file in any of these locations:\n" + licenceDir);
      s.executeUpdate("CREATE FUNCTION twice AS '" + Udf.class.getName() + ".twice'");
      assertEquals("42", first(s.executeQuery("SELECT twice(id * 3) FROM t")));
      refused(s, "CREATE FUNCTION nope AS '" + Udf.class.getName() + ".nope'", "No method of the name");
    }
  }

  @Test
  public void unknownMethodsAndWrongArguments() throws Exception {
    try (Connection con = connect("errors.jds")) {
      con.setAutoCommit(false);
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT)");
      refused(s, "SELECT nosuch(id) FROM t", "NOSUCH could not be found");
      refused(s, "CALL SYS.DB_ADMIN.GET_CONNECTIONS(1, 2)", "GET_CONNECTIONS could not be found");
      refused(s, "SELECT SYS.DB_UTIL.LOG10('a', 'b') FROM t", "LOG10 could not be found");
    }
  }
}
