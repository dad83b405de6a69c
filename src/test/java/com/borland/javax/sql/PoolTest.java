package com.borland.javax.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The data source and the pooled connections over the local driver. */
public class PoolTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static final String CREATE = "CREATE TABLE t (a INT)";

  /** A factory for user sa over a database of this name in the test's folder, made if missing. */
  private JdbcConnectionFactory factory(String name) {
    JdbcConnectionFactory factory = new JdbcConnectionFactory();
    factory.setDatabaseName(new File(dir.getRoot(), name).getPath());
    factory.setUser("sa");
    factory.setCreate(true);
    return factory;
  }

  @Test
  public void pooledConnectionGoesBackOnCloseReusesStatementsAndClosesWithItsUsers() throws Exception {
    JdbcDataSource ds = new JdbcDataSource();
    ds.setDatabaseName(new File(dir.getRoot(), "plain.jds").getPath());
    ds.setCreate(true);
    try (Connection c = ds.getConnection("sa", null)) {
      assertEquals(0, c.createStatement().executeUpdate(CREATE));
    }

    JdbcConnectionFactory factory = factory("pool.jds");
    factory.setMaxConStatements(1);
    PooledConnection pc = factory.getPooledConnection();
    List<Object> closed = new ArrayList<>();
    pc.addConnectionEventListener(new ConnectionEventListener() {
      public void connectionClosed(ConnectionEvent e) { closed.add(e.getSource()); }
      public void connectionErrorOccurred(ConnectionEvent e) { }
    });
    Connection first = pc.getConnection();
    PreparedStatement p1 = first.prepareStatement(CREATE);
    p1.close();
    assertSame(p1, first.prepareStatement(CREATE));
    p1.close();
    // a cache of one statement closes the older one when another is released
    first.prepareStatement("CREATE TABLE u (a INT)").close();
    assertNotSame(p1, first.prepareStatement(CREATE));
    first.close();
    assertEquals(Arrays.asList(pc), closed);

    // the same physical connection serves the next user
    Connection second = pc.getConnection();
    assertNotSame(first, second);
    PreparedStatement create = second.prepareStatement(CREATE);
    assertEquals(0, create.executeUpdate());

    // closing the pooled connection closes its user's connection and statements
    pc.close();
    assertTrue(second.isClosed());
    try {
      create.executeUpdate();
      fail("statement of a closed pooled connection ran");
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("closed"));
    }
  }

  /** A user's read-only setting is undone at close: the next user writes, and so does another connection. */
  @Test
  public void readOnlyUserGoesBackWritable() throws Exception {
    JdbcConnectionFactory factory = factory("ro.jds");
    PooledConnection pc = factory.getPooledConnection();
    Connection first = pc.getConnection();
    first.createStatement().executeUpdate(CREATE);
    first.createStatement().executeUpdate("INSERT INTO t VALUES (0)");
    first.setReadOnly(true);
    first.close();
    Connection second = pc.getConnection();
    assertNotSame(first, second);
    assertEquals(1, second.createStatement().executeUpdate("INSERT INTO t VALUES (1)"));
    JdbcDataSource ds = new JdbcDataSource();
    ds.setDatabaseName(new File(dir.getRoot(), "ro.jds").getPath());
    try (Connection other = ds.getConnection("sa", null)) {
      assertEquals(1, other.createStatement().executeUpdate("INSERT INTO t VALUES (2)"));
    }
    pc.close();
  }

  /** Without a statement cache, closing one statement leaves the others of the connection running. */
  @Test
  public void closingAStatementWithoutACacheKeepsTheOthersOpen() throws Exception {
    JdbcConnectionFactory factory = factory("nocache.jds");
    factory.setMaxConStatements(0);
    PooledConnection pc = factory.getPooledConnection();
    Connection c = pc.getConnection();
    c.createStatement().executeUpdate(CREATE);
    PreparedStatement older = c.prepareStatement("INSERT INTO t VALUES (1)");
    PreparedStatement newer = c.prepareStatement("INSERT INTO t VALUES (2)");
    older.close();
    assertEquals(1, newer.executeUpdate());
    pc.close();
  }

  /** A plain statement of a pooled connection hands back the keys its insert generated. */
  @Test
  public void plainStatementGivesItsGeneratedKeys() throws Exception {
    JdbcConnectionFactory factory = factory("keys.jds");
    PooledConnection pc = factory.getPooledConnection();
    Connection c = pc.getConnection();
    Statement s = c.createStatement();
    s.executeUpdate(CREATE);
    assertEquals(1, s.executeUpdate("INSERT INTO t VALUES (5)", Statement.RETURN_GENERATED_KEYS));
    ResultSet keys = s.getGeneratedKeys();
    assertTrue(keys.next());
    pc.close();
  }
}
