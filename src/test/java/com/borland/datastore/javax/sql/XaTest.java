package com.borland.datastore.javax.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.javax.sql.JdbcConnectionFactory;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** XA branches on a local database, driven as a transaction manager drives them. */
public class XaTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /** The connection factory of a local database as user sa, which makes it when missing, with the properties given. */
  private static JdbcConnectionFactory factory(String path, String properties) {
    JdbcConnectionFactory factory = new JdbcConnectionFactory();
    factory.setStringProperties(properties);
    factory.setDatabaseName(path);
    factory.setUser("sa");
    factory.setCreate(true);
    return factory;
  }

  /** The XA connection of a local database, made with table t when create is set. */
  private XAConnection open(String name, boolean create) throws SQLException {
    XAConnection xa = factory(new File(dir.getRoot(), name).getPath(), null).getXAConnection();
    if (create)
      sql(xa, "CREATE TABLE t (id INT)");
    return xa;
  }

  private static void sql(XAConnection xa, String sql) throws SQLException {
    xa.getConnection().createStatement().executeUpdate(sql);
  }

  private static int count(XAConnection xa) throws SQLException {
    ResultSet rs = xa.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM t");
    return rs.next() ? rs.getInt(1) : -1;
  }

  interface XaCall { void run() throws XAException; }

  private static void fails(int code, XaCall call) {
    try { call.run(); fail("no XAException " + code); }
    catch (XAException x) { assertEquals(code, x.errorCode); }
  }

  private static Xid xid(int n) {
    return new XAXid(1, new byte[] {(byte) n}, new byte[] {7, (byte) n});
  }

  /** Starts a branch, inserts a row in it, ends and prepares it. */
  private static void prepared(XAConnection xa, Xid xid) throws Exception {
    XAResource res = xa.getXAResource();
    res.start(xid, XAResource.TMNOFLAGS);
    sql(xa, "INSERT INTO t VALUES (9)");
    res.end(xid, XAResource.TMSUCCESS);
    assertEquals(XAResource.XA_OK, res.prepare(xid));
  }

  @Test
  public void preparedBranchCommitsAndAnotherRollsBack() throws Exception {
    XAConnection xa = open("xa.jds", true);
    XAResource res = xa.getXAResource();
    prepared(xa, xid(1));
    res.commit(xid(1), false);
    assertEquals(1, count(xa));
    prepared(xa, xid(2));
    assertEquals(xid(2), res.recover(XAResource.TMSTARTRSCAN)[0]);
    res.rollback(xid(2));
    assertEquals(1, count(xa));
    assertEquals(0, res.recover(XAResource.TMSTARTRSCAN).length);
    xa.close();
  }

  @Test
  public void branchJoinedFromAnotherConnection() throws Exception {
    XAConnection a = open("join.jds", true);
    XAConnection b = open("join.jds", false);
    a.getXAResource().start(xid(4), XAResource.TMNOFLAGS);
    sql(a, "INSERT INTO t VALUES (1)");
    b.getXAResource().start(xid(4), XAResource.TMJOIN);
    a.getXAResource().end(xid(4), XAResource.TMSUCCESS);
    sql(b, "INSERT INTO t VALUES (2)");
    b.getXAResource().end(xid(4), XAResource.TMSUCCESS);
    assertEquals(XAResource.XA_OK, a.getXAResource().prepare(xid(4)));
    a.getXAResource().commit(xid(4), false);
    assertEquals(2, count(b));
    a.close();
    b.close();
  }

  @Test
  public void preparedBranchRolledBackByAnotherConnection() throws Exception {
    XAConnection xa = open("back.jds", true);
    sql(xa, "INSERT INTO t VALUES (1)");
    xa.getXAResource().start(xid(5), XAResource.TMNOFLAGS);
    sql(xa, "INSERT INTO t VALUES (9)");
    sql(xa, "DELETE FROM t WHERE id = 1");
    xa.getXAResource().end(xid(5), XAResource.TMSUCCESS);
    assertEquals(XAResource.XA_OK, xa.getXAResource().prepare(xid(5)));
    xa.close();
    xa = open("back.jds", false);
    xa.getXAResource().rollback(xid(5));
    ResultSet rs = xa.getConnection().createStatement().executeQuery("SELECT SUM(id), COUNT(*) FROM t");
    rs.next();
    assertEquals(1, rs.getInt(1));
    assertEquals(1, rs.getInt(2));
    xa.close();
  }

  @Test
  public void recoverListsPreparedBranchToAnotherConnection() throws Exception {
    XAConnection xa = open("rec.jds", true);
    prepared(xa, xid(3));
    xa.close();
    // within this process the database stays open in the store cache, and its branches with it
    xa = open("rec.jds", false);
    Xid[] xids = xa.getXAResource().recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
    assertEquals(1, xids.length);
    assertEquals(xid(3), xids[0]);
    xa.getXAResource().commit(xids[0], false);
    assertEquals(1, count(xa));
    xa.close();
  }

  /** Runs the main of the given class on the file in a new JVM; extra args go to it. Returns its exit code. */
  private static int child(Class<?> main, File file, String... extra) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), main.getName(), file.getPath()));
    cmd.addAll(Arrays.asList(extra));
    return new ProcessBuilder(cmd).inheritIO().start().waitFor();
  }

  /** Runs PrepareAndDie on the file in a new JVM; extra args go to it. */
  private File crash(String name, String... extra) throws Exception {
    File file = new File(dir.getRoot(), name);
    assertEquals(3, child(PrepareAndDie.class, file, extra));
    return file;
  }

  /** A branch prepared by a process that died is found by the log's recovery, committed heuristically (the default). */
  @Test
  public void recoverFindsBranchOfACrashedProcess() throws Exception {
    crash("crash.jds");
    XAConnection xa = open("crash.jds", false);
    XAResource res = xa.getXAResource();
    assertEquals(xid(8), res.recover(XAResource.TMSTARTRSCAN)[0]);
    fails(XAException.XA_HEURCOM, () -> res.commit(xid(8), false));
    res.forget(xid(8));
    assertEquals(0, res.recover(XAResource.TMSTARTRSCAN).length);
    assertEquals(1, count(xa));
    xa.close();
  }

  /**
   * With heuristicCompletion=rollback, two branches a process that died prepared on one table are undone at the
   * next open; a branch committed, or voted read-only at prepare, is no longer found.
   */
  @Test
  public void crashedBranchesRollBackAndEndedBranchesAreGone() throws Exception {
    crash("two.jds", "heuristicCompletion=rollback");
    XAConnection xa = open("two.jds", false);
    XAResource res = xa.getXAResource();
    assertEquals(2, res.recover(XAResource.TMSTARTRSCAN).length);
    fails(XAException.XA_HEURRB, () -> res.commit(xid(9), false));
    assertEquals(1, count(xa));
    prepared(xa, xid(1));
    res.commit(xid(1), false);
    fails(XAException.XAER_NOTA, () -> res.commit(xid(1), false));
    res.start(xid(2), XAResource.TMNOFLAGS);
    res.end(xid(2), XAResource.TMSUCCESS);
    assertEquals(XAResource.XA_RDONLY, res.prepare(xid(2)));
    fails(XAException.XAER_NOTA, () -> res.commit(xid(2), false));
    xa.close();
  }

  /**
   * With heuristicCompletion=rollback, two branches that hold the only rows of their table, prepared by a process
   * that closed its connection, are undone at the next open and leave the table readable and empty.
   */
  @Test
  public void closedProcessBranchesOnANewTableRollBack() throws Exception {
    crash("new.jds", "heuristicCompletion=rollback", "close");
    XAConnection xa = open("new.jds", false);
    XAResource res = xa.getXAResource();
    assertEquals(2, res.recover(XAResource.TMSTARTRSCAN).length);
    fails(XAException.XA_HEURRB, () -> res.commit(xid(9), false));
    assertEquals(0, count(xa));
    xa.close();
  }

  /**
   * Two branches that hold the only rows of their table, prepared and rolled back by a process that then closed its
   * connection, stay rolled back at the next open.
   */
  @Test
  public void branchesRolledBackBeforeCloseStayRolledBack() throws Exception {
    crash("undo.jds", "heuristicCompletion=rollback", "rollback");
    XAConnection xa = open("undo.jds", false);
    assertEquals(0, count(xa));
    xa.close();
  }

  /**
   * With heuristicCompletion=none, two branches holding a table's only rows, prepared by a process that closed its
   * connection or died, are rolled back after other work wrote the page the table's entry is on, oldest first; the
   * table is empty and takes rows, also at the next open.
   */
  @Test
  public void recoveredBranchesRollBackAfterOtherWork() throws Exception {
    for (String end : new String[] {"close", "halt"}) {
      File file = crash(end + ".jds", "heuristicCompletion=none", end);
      XAConnection xa = open(end + ".jds", false);
      sql(xa, "CREATE TABLE a (x INT)");
      XAResource res = xa.getXAResource();
      res.rollback(xid(8));
      res.rollback(xid(9));
      assertEquals(0, count(xa));
      sql(xa, "INSERT INTO t VALUES (1)");
      xa.close();
      assertEquals(1, child(CountAndDie.class, file));
    }
  }

  /**
   * A branch prepared before the log went on in new files and its checkpoints keeps the first file; the process dies
   * in a transaction begun before them. At the next open the branch is recovered and committed heuristically, the
   * committed rows are there and the open transaction's are not, and VERIFY finds the file clean.
   */
  @Test
  public void branchAndOpenTransactionAcrossCheckpointsAndLogFiles() throws Exception {
    File file = new File(dir.getRoot(), "log.jds");
    assertEquals(3, child(PrepareFillAndDie.class, file));
    assertTrue(new File(file.getPath() + "_LOG_000000.jds").exists() && new File(file.getPath() + "_LOG_000002.jds").exists());
    XAConnection xa = open("log.jds", false);
    XAResource res = xa.getXAResource();
    assertEquals(xid(8), res.recover(XAResource.TMSTARTRSCAN)[0]);
    fails(XAException.XA_HEURCOM, () -> res.commit(xid(8), false));
    assertEquals(1, count(xa));
    Statement s = xa.getConnection().createStatement();
    ResultSet rs = s.executeQuery("SELECT COUNT(*), SUM(id) FROM u");
    assertTrue(rs.next());
    assertEquals("1500 1", rs.getInt(1) + " " + rs.getInt(2));
    CallableStatement verify = xa.getConnection().prepareCall("{call SYS.DB_ADMIN.VERIFY('%', 0, 10, ?, ?)}");
    verify.registerOutParameter(1, Types.INTEGER);
    verify.registerOutParameter(2, Types.VARCHAR);
    verify.execute();
    assertEquals(verify.getString(2), 0, verify.getInt(1));
  }

  /**
   * Run in the child process of branchAndOpenTransactionAcrossCheckpointsAndLogFiles: with 128 KB log files and a
   * checkpoint every 8 KB, prepares branch 8, begins a transaction on u, commits 1,499 rows of u on another
   * connection, changes u in the open transaction again and dies.
   */
  public static class PrepareFillAndDie {
    public static void main(String[] args) throws Exception {
      JdbcConnectionFactory factory = factory(args[0], "Database.MAX_LOG_SIZE=131072\nDatabase.CHECKPOINT_FREQUENCY=8192");
      XAConnection xa = factory.getXAConnection();
      sql(xa, "CREATE TABLE t (id INT)");
      sql(xa, "CREATE TABLE u (id INT, name VARCHAR(100))");
      sql(xa, "INSERT INTO u VALUES (1, 'committed')");
      prepared(xa, xid(8));
      Connection open = factory.getXAConnection().getConnection();
      open.setAutoCommit(false);
      open.createStatement().executeUpdate("INSERT INTO t VALUES (2)");
      Statement insert = factory.getXAConnection().getConnection().createStatement();
      for (int i = 1; i < 1500; i++)
        insert.executeUpdate("INSERT INTO u VALUES (0, '" + "x".repeat(90) + "')");
      open.createStatement().executeUpdate("INSERT INTO t VALUES (3)");
      open.createStatement().executeUpdate("DELETE FROM u WHERE id = 1");
      Runtime.getRuntime().halt(3);
    }
  }

  /**
   * Run in the child process of the tests above: prepares branch 8 and dies. With a property argument (set on the
   * connection) a committed row goes first and a second branch 9 on the same table follows; with a third argument
   * the branches insert the table's only rows and the connection is closed before the process dies (not when that
   * argument is "halt"), the branches rolled back first when it is "rollback".
   */
  public static class PrepareAndDie {
    public static void main(String[] args) throws Exception {
      XAConnection xa = factory(args[0], args.length > 1 ? args[1] : null).getXAConnection();
      sql(xa, "CREATE TABLE t (id INT)");
      if (args.length == 2)
        sql(xa, "INSERT INTO t VALUES (1)");
      prepared(xa, xid(8));
      if (args.length > 1)
        prepared(xa, xid(9));
      if (args.length > 2) {
        if (args[2].equals("rollback")) {
          xa.getXAResource().rollback(xid(9));
          xa.getXAResource().rollback(xid(8));
        }
        if (!args[2].equals("halt"))
          xa.close();
      }
      Runtime.getRuntime().halt(3);
    }
  }

  /** Run in a child process: opens the database and dies with t's row count plus 10 for each branch recovered. */
  public static class CountAndDie {
    public static void main(String[] args) throws Exception {
      XAConnection xa = factory(args[0], null).getXAConnection();
      Runtime.getRuntime().halt(count(xa) + 10 * xa.getXAResource().recover(XAResource.TMSTARTRSCAN).length);
    }
  }

  @Test
  public void unknownXidEndedTwiceAndWorkAfterEnd() throws Exception {
    XAConnection xa = open("err.jds", true);
    XAResource res = xa.getXAResource();
    fails(XAException.XAER_NOTA, () -> res.commit(xid(9), false));
    res.start(xid(4), XAResource.TMNOFLAGS);
    sql(xa, "INSERT INTO t VALUES (4)");
    res.end(xid(4), XAResource.TMSUCCESS);
    fails(XAException.XAER_PROTO, () -> res.end(xid(4), XAResource.TMSUCCESS));
    res.start(xid(6), XAResource.TMNOFLAGS);
    res.end(xid(6), XAResource.TMFAIL);
    fails(XAException.XA_RBROLLBACK, () -> res.prepare(xid(6)));
    res.rollback(xid(6));
    // work after end is the connection's own: no branch starts while it is pending
    Connection con = xa.getConnection();
    con.setAutoCommit(false);
    sql(xa, "INSERT INTO t VALUES (5)");
    fails(XAException.XAER_OUTSIDE, () -> res.start(xid(5), XAResource.TMNOFLAGS));
    con.rollback();
    res.commit(xid(4), true);
    assertEquals(1, count(xa));
    xa.close();
  }

  /** An application closes its handle inside a branch, or before it, and reads in autocommit before one. */
  @Test
  public void branchOutlivesTheHandleAndFollowsAnAutocommitRead() throws Exception {
    XAConnection xa = open("handle.jds", true);
    XAResource res = xa.getXAResource();
    ResultSet rs = xa.getConnection().createStatement().executeQuery("SELECT * FROM t");
    while (rs.next());
    rs.close();
    res.start(xid(1), XAResource.TMNOFLAGS);
    Connection con = xa.getConnection();
    con.createStatement().executeUpdate("INSERT INTO t VALUES (3)");
    con.close();
    res.end(xid(1), XAResource.TMSUCCESS);
    res.rollback(xid(1));
    res.start(xid(2), XAResource.TMNOFLAGS);
    Connection next = xa.getConnection();
    next.createStatement().executeUpdate("INSERT INTO t VALUES (4)");
    for (XaCall local : new XaCall[] {() -> { try { next.commit(); } catch (SQLException e) { throw new XAException(e.getMessage()); } },
                                      () -> { try { next.setAutoCommit(true); } catch (SQLException e) { throw new XAException(e.getMessage()); } }})
      try { local.run(); fail(); } catch (XAException e) { assertTrue(e.getMessage(), e.getMessage().startsWith("Must use XAResource")); }
    res.end(xid(2), XAResource.TMSUCCESS);
    res.rollback(xid(2));
    assertEquals(0, count(xa));
    xa.close();
  }

  /** A branch suspended and then ended with success commits its work in one phase. */
  @Test
  public void suspendedBranchEndsAndCommits() throws Exception {
    XAConnection xa = open("suspend.jds", true);
    XAResource res = xa.getXAResource();
    res.start(xid(3), XAResource.TMNOFLAGS);
    sql(xa, "INSERT INTO t VALUES (3)");
    res.end(xid(3), XAResource.TMSUSPEND);
    res.end(xid(3), XAResource.TMSUCCESS);
    res.commit(xid(3), true);
    assertEquals(1, count(xa));
    xa.close();
  }

  /** A branch ended with TMFAIL is refused a one-phase commit and its work rolls back. */
  @Test
  public void failedBranchIsNotCommittedInOnePhase() throws Exception {
    XAConnection xa = open("failed.jds", true);
    XAResource res = xa.getXAResource();
    res.start(xid(8), XAResource.TMNOFLAGS);
    sql(xa, "INSERT INTO t VALUES (8)");
    res.end(xid(8), XAResource.TMFAIL);
    fails(XAException.XA_RBROLLBACK, () -> res.commit(xid(8), true));
    res.rollback(xid(8));
    assertEquals(0, count(xa));
    xa.close();
  }
}
