package com.borland.datastore.driver;

import static com.borland.datastore.LocalDatabase.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.DataStore;
import com.borland.datastore.Internals;
import com.borland.datastore.LocalDatabase;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.TriggerDescriptor;
import com.borland.dx.dataset.TriggerManager;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SYS.DB_ADMIN and SYS.DB_UTIL calls, a user's Java method and a trigger, through the local driver. */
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

  /** A trigger added with TriggerManager.addTrigger on a table data set names the rows SQL inserts, until it is removed. */
  @Test
  public void addedTriggerRunsOnSqlInsert() throws Exception {
    try (Connection con = connect("addtrigger.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE m (id INT, name VARCHAR(40))");
      TableDataSet table = new TableDataSet();
      table.setStoreName("M");
      table.setStore(((LDriverConnection) con).getCon());
      table.open();
      TriggerDescriptor d = new TriggerDescriptor();
      d.triggerType = 1;
      d.triggerName = "NAMING";
      d.triggerMethod = StoredProcedureTest.class.getName() + ".naming";
      TriggerManager.addTrigger(table, d);
      assertEquals("NAMING", TriggerManager.getTriggers(table)[0].triggerName);
      s.executeUpdate("INSERT INTO m (id) VALUES (7)");
      assertEquals("row 7", first(s.executeQuery("SELECT name FROM m WHERE id = 7")));
      TriggerManager.removeTrigger(table, d);
      s.executeUpdate("INSERT INTO m (id) VALUES (8)");
      assertEquals(null, first(s.executeQuery("SELECT name FROM m WHERE id = 8")));
      table.close();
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

  /** CREATE TRIGGER refuses a method that isn't there, keeping no trigger, and the table goes on taking rows. */
  @Test
  public void createTriggerRefusesAMissingMethod() throws Exception {
    try (Connection con = connect("badtrigger.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(40))");
      refused(s, "CREATE TRIGGER bad BEFORE INSERT ON t AS '" + StoredProcedureTest.class.getName() + ".nope'",
              "chain of 2 or more exceptions");
      s.executeUpdate("INSERT INTO t (id) VALUES (1)");
      assertEquals("1", first(s.executeQuery("SELECT COUNT(*) FROM t")));
      refused(s, "DROP TRIGGER bad ON t", "BAD trigger does not exist");
      // refused as well while a transaction holds the table open, and then not kept
      con.setAutoCommit(false);
      s.executeUpdate("INSERT INTO t (id) VALUES (2)");
      refused(s, "CREATE TRIGGER bad BEFORE INSERT ON t AS '" + StoredProcedureTest.class.getName() + ".nope'",
              "chain of 2 or more exceptions");
      assertFalse(s.executeQuery("CALL SYS.DB_ADMIN.GET_TRIGGERS(NULL, NULL, 'T', '%')").next());
      con.commit();
    }
  }

  /**
   * DB_ADMIN lists every routine with its parameters, and the triggers of a table, or of every
   * table whose trigger names match the last argument.
   */
  @Test
  public void adminListsRoutinesAndTriggers() throws Exception {
    try (Connection con = connect("listing.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(40))");
      s.executeUpdate("CREATE TABLE u (id INT, name VARCHAR(40))");
      s.executeUpdate("CREATE FUNCTION twice AS '" + Udf.class.getName() + ".twice'");
      s.executeUpdate("CREATE TRIGGER naming BEFORE INSERT ON t AS '" + StoredProcedureTest.class.getName() + ".naming'");
      s.executeUpdate("CREATE TRIGGER later AFTER INSERT ON u AS '" + StoredProcedureTest.class.getName() + ".naming'");
      ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_PROCEDURES(NULL, NULL, '%', NULL)");
      assertEquals("TWICE", rs.next() ? rs.getString(3) : null);
      rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_PROCEDURE_COLUMNS(NULL, NULL, 'TWICE', '%')");
      assertEquals("RETURN_VALUE", rs.next() ? rs.getString(4) : null);
      assertEquals("PARAMETER1", rs.next() ? rs.getString(4) : null);
      rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_TRIGGERS(NULL, NULL, 'T', '%')");
      assertTrue(rs.next());
      assertEquals("T NAMING BEFORE INSERT", rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5));
      rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_TRIGGERS(NULL, NULL, '%', 'LAT%')");
      assertEquals("U LATER", rs.next() ? rs.getString(3) + " " + rs.getString(4) : null);
      assertFalse(rs.next());
    }
  }

  /**
   * DB_ADMIN lists a grant on a routine, which its query finds by the object id that is the row's
   * INTERNALROW in SYS.OBJECT_ID; INTERNALROW also reads a row's id in plain SQL, as in a join.
   */
  @Test
  public void adminListsProcedurePrivileges() throws Exception {
    try (Connection con = connect("grants.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE USER sa PASSWORD \"pw\"");
      s.executeUpdate("CREATE USER ann PASSWORD \"pw\"");
      s.executeUpdate("CREATE FUNCTION twice AS '" + Udf.class.getName() + ".twice'");
      s.executeUpdate("GRANT EXECUTE ON FUNCTION twice TO ann");
      ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_PROCEDURE_PRIVILEGES()");
      assertTrue(rs.next());
      assertEquals("DEFAULT_SCHEMA TWICE SA ANN EXECUTE",
                   rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5) + " " + rs.getString(6));
      assertFalse(rs.next());
      s.executeUpdate("CREATE TABLE u (a INT)");
      s.executeUpdate("INSERT INTO u VALUES (5)");
      s.executeUpdate("INSERT INTO u VALUES (6)");
      rs = s.executeQuery("SELECT INTERNALROW, a FROM u");
      assertEquals("0 5 1 6", (rs.next() ? rs.getLong(1) + " " + rs.getInt(2) : "") + " " + (rs.next() ? rs.getLong(1) + " " + rs.getInt(2) : ""));
      rs = s.executeQuery("SELECT y.a FROM u x, u y WHERE x.INTERNALROW = y.INTERNALROW AND x.a = 6");
      assertEquals(6, rs.next() ? rs.getInt(1) : 0);
      assertFalse(rs.next());
    }
  }

  /**
   * A new database answers DB_ADMIN's user, role and schema listings before any CREATE USER (its
   * schemas are the system ones); a created schema is listed, also after reopening, and is no
   * user: any name still connects, and the first CREATE USER still becomes the connection's user.
   */
  @Test
  public void adminListsUsersOfANewDatabase() throws Exception {
    try (Connection con = connect("users.jds")) {
      Statement s = con.createStatement();
      assertFalse(s.executeQuery("CALL SYS.DB_ADMIN.GET_USERS()").next());
      assertFalse(s.executeQuery("CALL SYS.DB_ADMIN.GET_ROLES()").next());
      ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_SCHEMAS(NULL)");
      assertEquals("DEFAULT_SCHEMA SYS", (rs.next() ? rs.getString(2) : "") + " " + (rs.next() ? rs.getString(2) : ""));
      assertFalse(rs.next());
      s.executeUpdate("CREATE SCHEMA shop");
    }
    Properties props = new Properties();
    props.put("user", "bob");
    try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + new File(dir.getRoot(), "users.jds"), props)) {
      Statement s = con.createStatement();
      ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_SCHEMAS(NULL)");
      rs.next();
      rs.next();
      assertEquals("SHOP", rs.next() ? rs.getString(2) : null);
      assertFalse(rs.next());
      assertFalse(s.executeQuery("CALL SYS.DB_ADMIN.GET_USERS()").next());
      s.executeUpdate("CREATE USER ann PASSWORD \"pw\"");
      s.executeUpdate("CREATE USER cy PASSWORD \"pw\"");
      rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_USERS()");
      assertEquals("ANN CY", (rs.next() ? rs.getString(1) : "") + " " + (rs.next() ? rs.getString(1) : ""));
    }
  }

  /** After a rolled-back CREATE USER the user is refused as an unknown one and not listed; after a rolled-back DROP USER the user still logs in. */
  @Test
  public void rolledBackUserChanges() throws Exception {
    String url = "jdbc:borland:dslocal:" + new File(dir.getRoot(), "rollback.jds");
    Properties ann = new Properties();
    ann.put("user", "ann");
    ann.put("password", "x");
    Properties bob = new Properties();
    bob.put("user", "bob");
    bob.put("password", "y");
    try (Connection con = connect("rollback.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE USER sa PASSWORD \"pw\"");
      s.executeUpdate("CREATE USER bob PASSWORD \"y\"");
      con.setAutoCommit(false);
      s.executeUpdate("CREATE USER ann PASSWORD \"x\"");
      s.executeUpdate("DROP USER bob");
      con.rollback();
      ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_USERS()");
      assertEquals("SA BOB", (rs.next() ? rs.getString(1) : "") + " " + (rs.next() ? rs.getString(1) : ""));
      assertFalse(rs.next());
      try {
        DriverManager.getConnection(url, ann).close();
        fail("ann logs in");
      } catch (SQLException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("Insufficient privileges"));
      }
      DriverManager.getConnection(url, bob).close();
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

  /** DB_ADMIN.ENCRYPT writes the file through the cipher; the database opens again with the user's password. */
  @Test
  public void encryptHidesRowsAndReopens() throws Exception {
    File file = new File(dir.getRoot(), "secret.jds");
    Properties props = new Properties();
    props.put("user", "sa");
    props.put("password", "secret");
    props.put("create", "true");
    String url = "jdbc:borland:dslocal:" + file.getPath();
    DataStore store;
    try (Connection con = DriverManager.getConnection(url, props)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(40))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'HiddenWordAlpha')");
      s.execute("CALL SYS.DB_ADMIN.ENCRYPT('sa', 'secret')");
      assertEquals("true", first(s.executeQuery("SELECT SYS.DB_ADMIN.IS_ENCRYPTED() FROM t")));
      refused(s, "CALL SYS.DB_ADMIN.ENCRYPT('sa', 'secret')", "Already encrypted");
      // the connection goes on working on the reopened store
      s.executeUpdate("INSERT INTO t VALUES (3, 'HiddenWordGamma')");
    }
    try (Connection con = DriverManager.getConnection(url, props)) {
      con.createStatement().executeUpdate("INSERT INTO t VALUES (2, 'HiddenWordBeta')");
      store = ((LDriverConnection) con).getCon().getDataStore();
    }
    // closed, so the next connection opens the file again
    store.shutdown();
    for (String name : new String[] {"secret.jds", "secret.jds_LOG_000000.jds"}) {
      String bytes = new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), StandardCharsets.ISO_8859_1);
      assertFalse(name, bytes.contains("HiddenWord"));
    }
    props.put("password", "wrong");
    try {
      DriverManager.getConnection(url, props).close();
      fail("opened with a wrong password");
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Not a valid user or password"));
    }
    props.put("password", "secret");
    try (Connection con = DriverManager.getConnection(url, props)) {
      Statement s = con.createStatement();
      assertEquals("HiddenWordAlpha", first(s.executeQuery("SELECT name FROM t WHERE id = 1")));
      assertEquals("HiddenWordBeta", first(s.executeQuery("SELECT name FROM t WHERE id = 2")));
      assertEquals("HiddenWordGamma", first(s.executeQuery("SELECT name FROM t WHERE id = 3")));
    }
  }

  /**
   * Every user with the STARTUP right opens an encrypted database with the own password, in a new
   * process: after a password change, a CREATE USER and an administrator's ALTER USER SET PASSWORD
   * made after ENCRYPT too; an old or wrong password is refused.
   */
  @Test
  public void encryptedDatabaseOpensForEachUser() throws Exception {
    File file = new File(dir.getRoot(), "enc.jds");
    DataStore store;
    try (Connection con = connect("enc.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE USER sa PASSWORD \"PW\"");
      s.executeUpdate("CREATE USER bob PASSWORD \"BPW\"");
      s.executeUpdate("CREATE TABLE t (id INT)");
      s.executeUpdate("INSERT INTO t VALUES (1)");
      s.executeUpdate("GRANT SELECT ON t TO bob");
      s.execute("CALL SYS.DB_ADMIN.ENCRYPT('sa', 'PW')");
      s.execute("CALL SYS.DB_ADMIN.CHANGE_PASSWORD('PW', 'PW2')");
      s.executeUpdate("CREATE USER cy PASSWORD \"CPW\"");
      s.executeUpdate("GRANT SELECT ON t TO cy");
      s.executeUpdate("ALTER USER cy SET PASSWORD \"CPW2\"");
      store = ((LDriverConnection) con).getCon().getDataStore();
    }
    store.shutdown();
    // each user in a new process; a refused open leaves the file closed, so the next open reads its key again
    assertEquals("Not a valid user or password 1", inChild(OpenAs.class, file.getPath(), "sa", "PW", "sa", "PW2"));
    assertEquals("Not a valid user or password 1", inChild(OpenAs.class, file.getPath(), "bob", "wrong", "bob", "BPW"));
    assertEquals("Not a valid user or password 1", inChild(OpenAs.class, file.getPath(), "cy", "CPW", "cy", "CPW2"));
  }

  /** What the class's main printed in a new process, its lines joined by spaces. */
  private static String inChild(Class<?> main, String... args) throws Exception {
    java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), main.getName()));
    command.addAll(java.util.Arrays.asList(args));
    Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(child.getInputStream().readAllBytes()).trim();
    assertEquals(out, 0, child.waitFor());
    return out.replace('\n', ' ');
  }

  /** Run in the child process of encryptedDatabaseOpensForEachUser: opens the file as each user and password given and counts t's rows. */
  public static class OpenAs {
    public static void main(String[] args) throws Exception {
      for (int i = 1; i < args.length; i += 2) {
        Properties props = new Properties();
        props.put("user", args[i]);
        props.put("password", args[i + 1]);
        try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + args[0], props)) {
          System.out.println(first(con.createStatement().executeQuery("SELECT COUNT(*) FROM t")));
        } catch (SQLException e) {
          System.out.println(e.getMessage().contains("Not a valid user or password") ? "Not a valid user or password" : e.getMessage());
        }
      }
      System.exit(0);
    }
  }

  /** DB_ADMIN.COPY_USERS checks the password and reads the users in the source, and writes them to the destination. */
  @Test
  public void copyUsersToAnotherDatabase() throws Exception {
    File copy = new File(dir.getRoot(), "users-copy.jds");
    connect("users-copy.jds").close();
    try (Connection con = connect("users.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE USER sa PASSWORD pw");
      s.executeUpdate("CREATE USER bob PASSWORD pw2");
      s.execute("CALL SYS.DB_ADMIN.COPY_USERS('" + copy.getPath() + "', 'sa', 'PW', false, false)");
    }
    Properties bob = new Properties();
    bob.put("user", "bob");
    bob.put("password", "PW2");
    DriverManager.getConnection("jdbc:borland:dslocal:" + copy.getPath(), bob).close();
  }

  /**
   * DB_ADMIN.GET_DATABASE_PROPS shows the database's settings (the defaults in force where none
   * was set), and ALTER_DATABASE changes one of them: the status log starts, the connection goes
   * on working, and the setting is kept.
   */
  @Test
  public void alterDatabaseProperties() throws Exception {
    DataStore store;
    try (Connection con = connect("props.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT)");
      s.executeUpdate("INSERT INTO t VALUES (1)");
      ResultSet defaults = s.executeQuery("CALL SYS.DB_ADMIN.GET_DATABASE_PROPS()");
      assertTrue(defaults.next());
      assertEquals(4, defaults.getInt("LOG_BLOCK_SIZE"));
      assertEquals(67108864, defaults.getInt("MAX_LOG_SIZE"));
      assertEquals(2, defaults.getInt("MAX_OPEN_LOGS"));
      assertEquals(12582912, defaults.getInt("CHECKPOINT_FREQUENCY"));
      s.execute("CALL SYS.DB_ADMIN.ALTER_DATABASE('RECORD_STATUS=true')");
      assertTrue(new File(dir.getRoot(), "props.jds_STATUS_0.txt").exists());
      s.executeUpdate("INSERT INTO t VALUES (7)");
      ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_DATABASE_PROPS()");
      assertTrue(rs.next());
      assertTrue(rs.getBoolean("RECORD_STATUS"));
      assertEquals(false, rs.getBoolean("SOFT_COMMIT"));
      assertFalse(rs.wasNull());
      assertEquals("DEFAULT_SCHEMA", rs.getString("DEFAULT_SCHEMA_NAME"));
      store = ((LDriverConnection) con).getCon().getDataStore();
    }
    store.shutdown();
    try (Connection con = connect("props.jds")) {
      Statement s = con.createStatement();
      assertEquals("7", first(s.executeQuery("SELECT id FROM t WHERE id = 7")));
      ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_DATABASE_PROPS()");
      assertTrue(rs.next());
      assertTrue(rs.getBoolean("RECORD_STATUS"));
      // and changed again: the anchor file kept it is written over
      s.execute("CALL SYS.DB_ADMIN.ALTER_DATABASE('RECORD_STATUS=false')");
    }
  }

  /** Settings ALTER_DATABASE changes are kept with the database: a new process opens it with them. */
  @Test
  public void alteredSettingsSeenByAnotherProcess() throws Exception {
    File file = new File(dir.getRoot(), "kept.jds");
    try (Connection con = connect("kept.jds")) {
      Statement s = con.createStatement();
      s.execute("CALL SYS.DB_ADMIN.ALTER_DATABASE('SOFT_COMMIT=true')");
      s.execute("CALL SYS.DB_ADMIN.ALTER_DATABASE('MAX_OPEN_LOGS=6')");
    }
    assertEquals("true 6", inChild(ShowProps.class, file.getPath()));
  }

  /** Run in the child process of alteredSettingsSeenByAnotherProcess. */
  public static class ShowProps {
    public static void main(String[] args) throws Exception {
      try (Connection con = LocalDatabase.connect(new File(args[0]))) {
        ResultSet rs = con.createStatement().executeQuery("CALL SYS.DB_ADMIN.GET_DATABASE_PROPS()");
        rs.next();
        System.out.println(rs.getBoolean("SOFT_COMMIT") + " " + rs.getInt("MAX_OPEN_LOGS"));
      }
      System.exit(0);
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

  /** A decimal routine result keeps its digits: it is not cut to the scale of the last argument. */
  @Test
  public void decimalRoutineResultsKeepTheirScale() throws Exception {
    try (Connection con = connect("decimal.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (d DECIMAL(10, 5))");
      s.executeUpdate("INSERT INTO t VALUES (3.14159)");
      ResultSet rs = s.executeQuery("SELECT {fn ROUND(d, 2)}, {fn TRUNCATE(d, 3)}, {fn MOD(7.5, 2)}, {fn MOD(d, 2)} FROM t");
      assertTrue(rs.next());
      assertEquals(0, new BigDecimal("3.14").compareTo(rs.getBigDecimal(1)));
      assertEquals(0, new BigDecimal("3.141").compareTo(rs.getBigDecimal(2)));
      assertEquals(0, new BigDecimal("1.5").compareTo(rs.getBigDecimal(3)));
      assertEquals(0, new BigDecimal("1.14159").compareTo(rs.getBigDecimal(4)));
    }
  }

  /** DROP FUNCTION and DROP PROCEDURE drop a routine, DROP METHOD a class; each is gone afterwards. */
  @Test
  public void dropRoutinesAndClasses() throws Exception {
    try (Connection con = connect("drop.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT)");
      s.executeUpdate("INSERT INTO t VALUES (7)");
      s.executeUpdate("CREATE FUNCTION twice AS '" + Udf.class.getName() + ".twice'");
      s.executeUpdate("CREATE PROCEDURE proc AS '" + Udf.class.getName() + ".twice'");
      s.executeUpdate("CREATE METHOD udf AS '" + Udf.class.getName() + "'");
      assertEquals("14", first(s.executeQuery("SELECT udf.\"twice\"(id) FROM t")));
      refused(s, "DROP FUNCTION udf", "doesn't exist");
      s.executeUpdate("DROP FUNCTION twice");
      s.executeUpdate("DROP PROCEDURE proc");
      s.executeUpdate("DROP METHOD udf");
      refused(s, "SELECT twice(id) FROM t", "TWICE could not be found");
      refused(s, "SELECT udf.\"twice\"(id) FROM t", "twice could not be found");
      refused(s, "DROP PROCEDURE proc", "doesn't exist");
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

  /** A trigger method: refuses a row whose ID is 2, the new row's or, for a delete, the old row's. */
  public static void refuse2(TriggerContext context) {
    TriggerReadRow row = context.getNewRow() != null ? context.getNewRow() : context.getOldRow();
    if (row.getInt(row.findOrdinal("ID")) == 2) {
      throw new IllegalStateException("row 2 is refused");
    }
  }

  private static String ids(Statement s, String table) throws SQLException {
    StringBuilder ids = new StringBuilder();
    ResultSet rs = s.executeQuery("SELECT id FROM " + table + " ORDER BY id");
    while (rs.next()) {
      ids.append(rs.getInt(1)).append(' ');
    }
    return ids.toString().trim();
  }

  /** A statement whose AFTER trigger refuses its first row leaves no change, in a transaction. */
  @Test
  public void afterTriggerRefusingTheFirstRowUndoesTheStatement() throws Exception {
    try (Connection con = connect("refuse.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'a')");
      s.executeUpdate("INSERT INTO t VALUES (5, 'e')");
      s.executeUpdate("CREATE TABLE d (id INT)");
      s.executeUpdate("INSERT INTO d VALUES (2)");
      s.executeUpdate("INSERT INTO d VALUES (5)");
      String refuse2 = " AS '" + StoredProcedureTest.class.getName() + ".refuse2'";
      s.executeUpdate("CREATE TRIGGER au AFTER UPDATE ON t" + refuse2);
      s.executeUpdate("CREATE TRIGGER ai AFTER INSERT ON t" + refuse2);
      s.executeUpdate("CREATE TRIGGER ad AFTER DELETE ON d" + refuse2);
      con.setAutoCommit(false);
      refused(s, "UPDATE t SET id = id + 1", "exceptions");
      refused(s, "INSERT INTO t VALUES (2, 'b')", "exceptions");
      refused(s, "DELETE FROM d WHERE id > 0", "exceptions");
      refused(s, "DELETE FROM d", "exceptions");
      con.commit();
      assertEquals("1 5", ids(s, "t"));
      assertEquals("2 5", ids(s, "d"));
    }
  }

  /** A trigger method: writes the new row's ID into audit through the trigger's connection, then refuses ID 2. */
  public static void auditThenRefuse2(TriggerContext context) throws SQLException {
    TriggerReadRow row = context.getNewRow();
    try (Statement s = context.getConnection().createStatement()) {
      s.executeUpdate("INSERT INTO audit VALUES (" + row.getInt(row.findOrdinal("ID")) + ")");
    }
    refuse2(context);
  }

  /** A trigger's SQL belongs to the statement that fires it: with autocommit on, a failing statement leaves neither table changed. */
  @Test
  public void triggerSqlIsUndoneWithItsStatement() throws Exception {
    try (Connection con = connect("audit.jds")) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY)");
      s.executeUpdate("CREATE TABLE audit (id INT)");
      s.executeUpdate("CREATE TABLE src (id INT)");
      s.executeUpdate("INSERT INTO src VALUES (1)");
      s.executeUpdate("INSERT INTO src VALUES (3)");
      s.executeUpdate("INSERT INTO src VALUES (3)");
      s.executeUpdate("CREATE TRIGGER ai AFTER INSERT ON t AS '" + StoredProcedureTest.class.getName() + ".auditThenRefuse2'");
      refused(s, "INSERT INTO t VALUES (2)", "exceptions");
      refused(s, "INSERT INTO t SELECT id FROM src", "Duplicate key");
      assertEquals("", ids(s, "t"));
      assertEquals("", ids(s, "audit"));
    }
  }
}
