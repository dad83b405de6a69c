package com.borland.dbtools.dsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.Internals;
import com.borland.datastore.driver.DataStoreServer;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server program as a user starts it, and a remote client that meets the licence check. */
public class ServerTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  static String[] bootArgs;

  /** Run by -bootclass once the server has started. */
  public static class Boot {
    public static void main(String[] args) {
      bootArgs = args;
    }
  }

  private String licenseDirBefore;

  @Before
  public void noSlip() {
    // an empty licence directory: no slip, so the server refuses every session
    licenseDirBefore = Internals.getSystemStringProperty("licenseDirectory");
    Internals.setSystemStringProperty("licenseDirectory", dir.getRoot().getPath());
  }

  @After
  public void stop() {
    Server.cleanup(true);
    if (licenseDirBefore != null)
      Internals.setSystemStringProperty("licenseDirectory", licenseDirBefore);
    else
      System.getProperties().keySet().removeIf(k -> k.toString().endsWith(".licenseDirectory"));
  }

  private static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  private static void connect(int port) throws SQLException {
    Properties props = new Properties();
    props.setProperty("port", Integer.toString(port));
    DriverManager.getConnection("jdbc:borland:dsremote://localhost/none.jds", props);
  }

  private void assertRefused(SQLException e) {
    assertTrue(e.getMessage(), e.getMessage().contains(dir.getRoot().getPath()));
  }

  @Test
  public void serverStartsRefusesUnlicensedSessionsAndStops() throws Exception {
    Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
    int port = freePort();
    Server.main(new String[] {"-port=" + port, "-temp=" + System.getProperty("java.io.tmpdir"),
                              "-bootclass", Boot.class.getName(), "a", "b"});
    assertEquals("a", bootArgs[0]);
    assertEquals(2, bootArgs.length);
    new Socket("localhost", port).close();
    try {
      connect(port);
      fail("a session without a licence");
    }
    catch (SQLException e) {
      assertRefused(e);
    }
    try {
      Server.main(new String[] {"-shutdown", "-port=" + port});
      fail("a shutdown without a licence");
    }
    catch (SQLException e) {
      assertRefused(e);
    }
    assertFalse(DataStoreServer.ping("localhost", port));
    new Socket("localhost", port).close();
    Server.cleanup(true);
    try {
      new Socket("localhost", port).close();
      fail("port still open");
    }
    catch (ConnectException e) { // freed
    }
  }

  private static String run(int status, String... args) throws Exception {
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = Server.class.getName();
    System.arraycopy(args, 0, cmd, 4, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(status, p.waitFor());
    return out;
  }

  @Test
  public void helpPrintsUsage() throws Exception {
    assertTrue(run(1, "-?").contains(Res.bundle.getString(6)));
  }

  @Test
  public void badOptionIsRefused() throws Exception {
    assertTrue(run(1, "-bogus").contains(Res.bundle.format(33, "-bogus")));
  }

  /** With no server on the port, a session and a shutdown both end in the driver's own message for no server found. */
  @Test
  public void noServerNoConnection() throws Exception {
    Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
    int port = freePort();
    try {
      connect(port);
      fail("a session without a server");
    }
    catch (SQLException e) {
      assertEquals(e.getMessage(), "08001", e.getSQLState());
      assertTrue(e.getMessage(), e.getMessage().contains(Integer.toString(port)));
    }
    try {
      Server.main(new String[] {"-shutdown", "-port=" + port});
      fail("a shutdown without a server");
    }
    catch (SQLException e) {
      assertEquals(e.getMessage(), "08001", e.getSQLState());
    }
  }
}
