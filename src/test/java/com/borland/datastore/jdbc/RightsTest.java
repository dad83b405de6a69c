package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.datastore.LocalDatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rights of users on a database as sa makes it: the administrator ADM, users BOB, CAROL and DAVE,
 * the role R1, ADM's table T with one row and view V on it; each user on a connection of his own.
 */
public class RightsTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private File file;
  private final List<Connection> open = new ArrayList<>();
  private Statement adm, bob, carol, dave;

  @Before
  public void setUp() throws Exception {
    file = new File(dir.getRoot(), "rights.jds");
    Connection con = LocalDatabase.connect(file);
    open.add(con);
    Statement s = con.createStatement();
    s.executeUpdate("CREATE USER ADM PASSWORD adm");
    s.executeUpdate("CREATE USER BOB PASSWORD bob");
    s.executeUpdate("CREATE USER CAROL PASSWORD carol");
    s.executeUpdate("CREATE USER DAVE PASSWORD dave");
    s.executeUpdate("CREATE ROLE R1");
    s.executeUpdate("CREATE TABLE T (A INT PRIMARY KEY, B VARCHAR(10), C INT)");
    s.executeUpdate("INSERT INTO T VALUES (1, 'one', 1)");
    s.executeUpdate("CREATE VIEW V AS SELECT A, B FROM T");
    s.execute("COMMIT");
    adm = s;
    bob = as("BOB");
    carol = as("CAROL");
    dave = as("DAVE");
  }

  @After
  public void tearDown() throws Exception {
    for (Connection con : open) {
      con.close();
    }
  }

  private Statement as(String user) throws SQLException {
    Connection con = connect(file.getPath(), user);
    open.add(con);
    return con.createStatement();
  }

  /** A connection as the user, whose password is the name. */
  private static Connection connect(String file, String user) throws SQLException {
    Properties props = new Properties();
    props.put("user", user);
    props.put("password", user);
    return DriverManager.getConnection("jdbc:borland:dslocal:" + file, props);
  }

  private static String column(ResultSet rs) throws SQLException {
    StringBuilder values = new StringBuilder();
    while (rs.next()) {
      values.append(rs.getString(1)).append(' ');
    }
    return values.toString().trim();
  }

  /** The message of the statement's failure, or "passed". */
  private static String outcome(Statement s, String sql) {
    try {
      s.execute(sql);
      return "passed";
    } catch (SQLException e) {
      return e.getMessage();
    }
  }

  /** What the class's main printed in a new process, its lines joined by spaces. */
  private static String inChild(Class<?> main, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), main.getName()));
    command.addAll(Arrays.asList(args));
    Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
    StringBuilder out = new StringBuilder();
    try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(child.getInputStream()))) {
      for (String line; (line = r.readLine()) != null; ) {
        out.append(line.trim()).append(' ');
      }
    }
    child.waitFor();
    return out.toString().trim();
  }

  /** GRANT TO PUBLIC gives the right to every user. */
  @Test
  public void grantToPublic() throws Exception {
    adm.executeUpdate("GRANT SELECT ON T TO PUBLIC");
    assertEquals("1", column(carol.executeQuery("SELECT A FROM T")));
    assertEquals("1", column(dave.executeQuery("SELECT A FROM T")));
    LocalDatabase.refused(dave, "INSERT INTO T VALUES (2, 'two', 2)", "Insufficient privileges");
  }

  /**
   * DROP ROLE drops no user, and only an administrator drops a role; DROP USER
   * drops no role.
   */
  @Test
  public void dropRoleOfAUser() throws Exception {
    LocalDatabase.refused(bob, "DROP ROLE CAROL", "Insufficient privileges");
    LocalDatabase.refused(bob, "DROP ROLE ADM", "Insufficient privileges");
    LocalDatabase.refused(bob, "DROP ROLE R1", "Insufficient privileges");
    LocalDatabase.refused(adm, "DROP ROLE CAROL", "No role was found with the name: CAROL");
    LocalDatabase.refused(adm, "DROP USER R1", "No user was found with the name: R1");
    bob.execute("COMMIT");
    adm.execute("COMMIT");
    assertEquals("ADM BOB CAROL DAVE R1", column(adm.executeQuery("SELECT NAME FROM SYS.USERS WHERE ID >= 1 OR ID <= -20 ORDER BY NAME")));
    adm.executeUpdate("DROP ROLE R1");
    assertEquals("ADM BOB CAROL DAVE", column(adm.executeQuery("SELECT NAME FROM SYS.USERS WHERE ID >= 1 OR ID <= -20 ORDER BY NAME")));
  }

  /** Neither the last administrator nor a connected user is dropped. */
  @Test
  public void dropLastAdministratorOrConnectedUser() throws Exception {
    LocalDatabase.refused(adm, "DROP USER ADM", "Need at least one user with ADMINISTRATOR and STARTUP rights");
    LocalDatabase.refused(adm, "DROP USER CAROL", "User CAROL cannot be dropped as long as an active connection exists");
    assertEquals("1", column(carol.executeQuery("SELECT COUNT(*) FROM SYS.USERS WHERE NAME = 'CAROL'")));
    carol.getConnection().close();
    adm.executeUpdate("DROP USER CAROL");
    assertEquals("ADM BOB DAVE", column(adm.executeQuery("SELECT NAME FROM SYS.USERS WHERE ID >= 1 ORDER BY NAME")));
  }

  /** DROP TABLE needs the right to drop the table, as DROP VIEW does. */
  @Test
  public void dropTableOfAnother() throws Exception {
    // the creating connection keeps its lock on T
    adm.getConnection().close();
    adm = as("ADM");
    adm.executeUpdate("GRANT ALL ON T TO BOB");
    adm.execute("COMMIT");
    LocalDatabase.refused(bob, "DROP VIEW V", "Insufficient privileges");
    LocalDatabase.refused(bob, "DROP TABLE T", "Insufficient privileges");
    bob.executeUpdate("CREATE TABLE BT (A INT)");
    bob.executeUpdate("DROP TABLE BT");
    bob.execute("COMMIT");
    assertEquals("1", column(adm.executeQuery("SELECT A FROM T")));
  }

  /** SET ROLE takes up only a role granted to the user. */
  @Test
  public void setRoleWithoutMembership() throws Exception {
    adm.executeUpdate("GRANT SELECT ON T TO R1");
    adm.executeUpdate("GRANT R1 TO BOB");
    adm.execute("COMMIT");
    LocalDatabase.refused(carol, "SET ROLE R1", "Insufficient privileges");
    LocalDatabase.refused(carol, "SELECT A FROM T", "Insufficient privileges");
    bob.execute("SET ROLE R1");
    assertEquals("1", column(bob.executeQuery("SELECT A FROM T")));
  }

  /**
   * Only an administrator, the object's creator or a holder of the right with grant option grants
   * it.
   */
  @Test
  public void grantByAUserWhoHoldsNothing() throws Exception {
    LocalDatabase.refused(bob, "GRANT ALL ON T TO BOB", "Insufficient privileges");
    LocalDatabase.refused(bob, "SELECT A FROM T", "Insufficient privileges");
    adm.executeUpdate("GRANT SELECT ON T TO BOB");
    adm.execute("COMMIT");
    LocalDatabase.refused(bob, "GRANT SELECT ON T TO CAROL", "Insufficient privileges");
    LocalDatabase.refused(carol, "SELECT A FROM T", "Insufficient privileges");
    adm.executeUpdate("GRANT SELECT ON T TO BOB WITH GRANT OPTION");
    adm.execute("COMMIT");
    bob.executeUpdate("GRANT SELECT ON T TO CAROL");
    assertEquals("1", column(carol.executeQuery("SELECT A FROM T")));
    LocalDatabase.refused(bob, "GRANT INSERT ON T TO CAROL", "Insufficient privileges");
    bob.executeUpdate("CREATE TABLE BT (A INT)");
    bob.executeUpdate("INSERT INTO BT VALUES (2)");
    bob.executeUpdate("GRANT SELECT ON BT TO DAVE");
    bob.execute("COMMIT");
    assertEquals("2", column(dave.executeQuery("SELECT A FROM BT")));
  }

  /** A REVOKE takes back only the current user's own grants. */
  @Test
  public void revokeOfAnothersGrant() throws Exception {
    adm.executeUpdate("GRANT INSERT ON T TO BOB");
    adm.execute("COMMIT");
    LocalDatabase.refused(carol, "REVOKE INSERT ON T FROM BOB", "Cannot revoke a privilege or role, that was not previously granted");
    carol.execute("COMMIT");
    assertEquals(1, bob.executeUpdate("INSERT INTO T VALUES (2, 'two', 2)"));
    bob.execute("COMMIT");
    adm.executeUpdate("REVOKE INSERT ON T FROM BOB");
    adm.execute("COMMIT");
    LocalDatabase.refused(bob, "INSERT INTO T VALUES (3, 'three', 3)", "Insufficient privileges");
  }

  /**
   * REVOKE RESTRICT is refused while a grant the grantee made of the right stands; CASCADE takes
   * that grant too, and the grants made from it.
   */
  @Test
  public void revokeOverADependentGrant() throws Exception {
    adm.executeUpdate("GRANT SELECT ON T TO BOB WITH GRANT OPTION");
    adm.execute("COMMIT");
    bob.executeUpdate("GRANT SELECT ON T TO CAROL WITH GRANT OPTION");
    bob.execute("COMMIT");
    carol.executeUpdate("GRANT SELECT ON T TO DAVE");
    carol.execute("COMMIT");
    LocalDatabase.refused(adm, "REVOKE SELECT ON T FROM BOB RESTRICT",
        "The operation cannot be completed because a dependent SELECT privilege on T to CAROL granted by BOB exists.");
    adm.execute("COMMIT");
    assertEquals("1", column(carol.executeQuery("SELECT A FROM T")));
    adm.executeUpdate("REVOKE SELECT ON T FROM BOB CASCADE");
    adm.execute("COMMIT");
    LocalDatabase.refused(bob, "SELECT A FROM T", "Insufficient privileges");
    LocalDatabase.refused(carol, "SELECT A FROM T", "Insufficient privileges");
    LocalDatabase.refused(dave, "SELECT A FROM T", "Insufficient privileges");
  }

  /**
   * SELECT on a view needs SELECT on the view, not on its table, which its owner's rights cover.
   */
  @Test
  public void viewRights() throws Exception {
    adm.executeUpdate("GRANT SELECT ON V TO CAROL");
    adm.executeUpdate("GRANT SELECT ON T TO DAVE");
    adm.execute("COMMIT");
    assertEquals("one", column(carol.executeQuery("SELECT B FROM V")));
    LocalDatabase.refused(carol, "SELECT B FROM T", "Insufficient privileges");
    LocalDatabase.refused(dave, "SELECT B FROM V", "Insufficient privileges");
    assertEquals("one", column(dave.executeQuery("SELECT B FROM T")));
  }

  /**
   * Revoked database rights are taken from the user, for his connections in a new process too:
   * without WRITE he writes nothing (his data sets are read-only), without
   * DROP the directory refuses him a drop.
   */
  @Test
  public void revokedDatabaseRights() throws Exception {
    dave.executeUpdate("CREATE TABLE DX (A INT)");
    dave.execute("COMMIT");
    carol.executeUpdate("CREATE TABLE CX (A INT)");
    carol.execute("COMMIT");
    adm.executeUpdate("REVOKE CREATE, DROP, WRITE FROM DAVE");
    adm.executeUpdate("REVOKE CREATE, DROP FROM CAROL");
    adm.execute("COMMIT");
    assertEquals((505 & ~(8 | 16 | 32)) + " " + (505 & ~(16 | 32)),
                 column(adm.executeQuery("SELECT RIGHTS FROM SYS.USERS WHERE NAME IN ('DAVE', 'CAROL') ORDER BY NAME DESC")));
    tearDown();
    open.clear();
    assertEquals("read-only read-only read-only " + (505 & ~(8 | 16 | 32)),
                 inChild(AsUser.class, file.getPath(), "DAVE", "INSERT INTO DX VALUES (1)", "DROP TABLE DX", "CREATE TABLE DT (A INT)"));
    assertEquals("Insufficient privileges " + (505 & ~(16 | 32)),
                 inChild(AsUser.class, file.getPath(), "CAROL", "DROP TABLE CX"));
  }

  /**
   * A user without WRITE closes his connection after refused CREATE TABLEs: they leave nothing to
   * post and take no block of the file, which then opens and verifies.
   */
  @Test
  public void closeAfterRefusedCreateTable() throws Exception {
    adm.executeUpdate("GRANT SELECT ON T TO DAVE");
    adm.executeUpdate("REVOKE CREATE, DROP, WRITE FROM DAVE");
    adm.execute("COMMIT");
    tearDown();
    open.clear();
    long length = file.length();
    Connection con = connect(file.getPath(), "DAVE");
    Statement s = con.createStatement();
    for (int i = 0; i < 100; i++) {
      LocalDatabase.refused(s, "CREATE TABLE DT (A INT)", "/SYS/OBJECT_ID Store property is read-only");
    }
    assertEquals("1", column(s.executeQuery("SELECT A FROM T")));
    con.close();
    con = connect(file.getPath(), "ADM");
    LocalDatabase.verify(con, 0);
    con.close();
    assertTrue(length + " bytes, then " + file.length(), file.length() - length < 50 * 4096);
  }

  /**
   * Run in the child process of revokedDatabaseRights: as the user, how each statement is refused
   * ("passed" if it is not), then the user's rights.
   */
  public static class AsUser {
    public static void main(String[] args) throws Exception {
      Connection con = connect(args[0], args[1]);
      Statement s = con.createStatement();
      for (int i = 2; i < args.length; i++) {
        String out = outcome(s, args[i]);
        System.out.println(out.contains("Store property is read-only") ? "read-only"
                           : out.contains("Insufficient privileges") ? "Insufficient privileges" : out);
      }
      System.out.println(column(s.executeQuery("SELECT RIGHTS FROM SYS.USERS WHERE NAME = '" + args[1] + "'")));
      con.close();
      System.exit(0);
    }
  }

  /** A REVOKE from a name that is no user is refused, and the grant to PUBLIC stands. */
  @Test
  public void revokeFromAnUnknownName() throws Exception {
    adm.executeUpdate("GRANT SELECT ON T TO PUBLIC");
    adm.execute("COMMIT");
    LocalDatabase.refused(adm, "REVOKE SELECT ON T FROM NOBODY", "No user was found with the name: NOBODY");
    adm.execute("COMMIT");
    assertEquals("1", column(carol.executeQuery("SELECT A FROM T")));
  }

  /** A role taken up in a transaction that rolls back gives way to the role held before it. */
  @Test
  public void rolledBackSetRoleRestoresThePreviousRole() throws Exception {
    adm.executeUpdate("CREATE ROLE R2");
    adm.executeUpdate("GRANT SELECT ON T TO R1");
    adm.executeUpdate("GRANT R1 TO BOB");
    adm.executeUpdate("GRANT R2 TO BOB");
    adm.execute("COMMIT");
    bob.execute("SET ROLE R1");
    bob.execute("COMMIT");
    Connection con = bob.getConnection();
    con.setAutoCommit(false);
    bob.execute("SET ROLE R2");
    LocalDatabase.refused(bob, "SELECT A FROM T", "Insufficient privileges");
    con.rollback();
    assertEquals("1", column(bob.executeQuery("SELECT A FROM T")));
  }
}
