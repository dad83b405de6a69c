package com.borland.datastore.driver;

import static com.borland.datastore.LocalDatabase.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

  /** CREATE TRIGGER keeps the trigger with the table: it names the rows inserted after it, also after reopening. */
  @Test
  public void sqlTriggerIsKept() throws Exception {
    try (Connection con = connect("sqltrigger.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(40))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'plain')");
      s.executeUpdate("CREATE TRIGGER naming BEFORE INSERT ON t AS '" + StoredProcedureTest.class.getName() + ".naming'");
      s.executeUpdate("INSERT INTO t (id) VALUES (7)");
      assertEquals("row 7", first(s.executeQuery("SELECT name FROM t WHERE id = 7")));
    }
    try (Connection con = connect("sqltrigger.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("INSERT INTO t (id) VALUES (8)");
      assertEquals("row 8", first(s.executeQuery("SELECT name FROM t WHERE id = 8")));
      assertEquals("plain", first(s.executeQuery("SELECT name FROM t WHERE id = 1")));
    }
  }

  /** DB_ADMIN lists every routine with its parameters, and the triggers of a table. */
  @Test
  public void adminListsRoutinesAndTriggers() throws Exception {
    try (Connection con = connect("listing.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(40))");
      s.executeUpdate("CREATE FUNCTION twice AS '" + Udf.class.getName() + ".twice'");
      s.executeUpdate("CREATE TRIGGER naming BEFORE INSERT ON t AS '" + StoredProcedureTest.class.getName() + ".naming'");
      ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_PROCEDURES(NULL, NULL, '%', NULL)");
      assertEquals("TWICE", rs.next() ? rs.getString(3) : null);
      rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_PROCEDURE_COLUMNS(NULL, NULL, 'TWICE', '%')");
      assertEquals("RETURN_VALUE", rs.next() ? rs.getString(4) : null);
      assertEquals("PARAMETER1", rs.next() ? rs.getString(4) : null);
      rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_TRIGGERS(NULL, NULL, 'T', '%')");
      assertTrue(rs.next());
      assertEquals("T NAMING BEFORE INSERT", rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5));
    }
  }

  /** A new database answers DB_ADMIN's user, role and schema listings before any CREATE USER. */
  @Test
  public void adminListsUsersOfANewDatabase() throws Exception {
    try (Connection con = connect("users.jds")) {
      Statement s = con.createStatement();
      assertFalse(s.executeQuery("CALL SYS.DB_ADMIN.GET_USERS()").next());
      assertFalse(s.executeQuery("CALL SYS.DB_ADMIN.GET_ROLES()").next());
      s.executeQuery("CALL SYS.DB_ADMIN.GET_SCHEMAS(NULL)").close();
    }
  }

  /** DB_ADMIN.COPY_STREAMS copies the tables with their rows into another database. */
  @Test
  public void copyStreamsCopiesRows() throws Exception {
    String copy = new File(dir.getRoot(), "copy.jds").getPath();
    connect("copy.jds").close();
    try (Connection con = connect("source.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(2000))");
      for (int i = 0; i < 5; i++)
        s.executeUpdate("INSERT INTO t VALUES (" + i + ", 'row " + i + "')");
      // a value too long for its row, in the table's blob stream
      s.executeUpdate("INSERT INTO t VALUES (5, '" + "x".repeat(1500) + "')");
      s.execute("CALL SYS.DB_ADMIN.COPY_STREAMS('" + copy + "', 'sa', '', false, false)");
    }
    try (Connection con = connect("copy.jds")) {
      Statement s = con.createStatement();
      assertEquals("6", first(s.executeQuery("SELECT COUNT(*) FROM t")));
      assertEquals("row 3", first(s.executeQuery("SELECT name FROM t WHERE id = 3")));
      assertEquals("x".repeat(1500), first(s.executeQuery("SELECT name FROM t WHERE id = 5")));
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
