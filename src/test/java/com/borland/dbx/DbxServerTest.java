/*
 * Starts a server on a free port with its licence directory pointed at an empty temporary folder,
 * then has a client write a connect request twice and checks that each reply is the licence
 * refusal naming that folder. After the server's session threads are joined, the status listener
 * must have collected no errors. The licence directory property is restored, or removed if it had
 * no value, before the test ends.
 */
package com.borland.dbx;

import static com.borland.dbx.DbxSocketChannelTest.channel;
import static com.borland.dbx.DbxSocketChannelTest.reader;
import static com.borland.dbx.DbxSocketChannelTest.writer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.datastore.Internals;
import com.borland.datastore.driver.DataStoreServer;
import com.borland.dbx.stream.DbxJSonStreamWriter;
import com.borland.dbx.transport.DbxSocketChannel;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A DBX client's connect request to the running server meets the server's licence check. */
public class DbxServerTest {

  /**
   * The fresh empty folder is both the licence directory and the server's temp directory.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /** Sends a connect request as a DBX client writes it; returns the message of the error reply. */
  static String connect(int port, String database) throws Exception {
    // channel() from DbxSocketChannelTest wraps the loopback socket and opens it before anything
    // is written.
    DbxSocketChannel ch = channel(new Socket(InetAddress.getLoopbackAddress(), port));
    try {
      DbxJSonStreamWriter w = writer(ch);
      w.writeConnectObjectStart();
      w.writeParamsStart();
      w.writeObjectStart();
      w.writeNamedString("database", database);
      w.writeValueSeparator();
      w.writeNamedString("user_name", "sa");
      w.writeObjectEnd();
      w.writeArrayEnd();
      w.writeObjectEnd();
      w.flush();
      // Reading the start of a result object returns only if the server accepted the session; an
      // error reply goes to the THROW handler, which throws Failure with the server's message.
      reader(ch).nextResultObjectStart();
      return "session opened";
    } catch (DbxSocketChannelTest.Failure f) {
      // The refusal text itself is the result, so the caller can check what the server said.
      return f.getMessage();
    } finally {
      // Closing on both paths ends the session socket, which the server then has to handle without
      // reporting an error.
      ch.close();
    }
  }

  @Test
  public void connectGetsTheLicenceRefusalAndTheServerGoesOn() throws Exception {
    // The prior value is kept so the finally block can put it back.
    String before = Internals.getSystemStringProperty("licenseDirectory");
    String empty = dir.getRoot().getPath(); // no slip here
    Internals.setSystemStringProperty("licenseDirectory", empty);
    DataStoreServer server = new DataStoreServer(); // as Server -port=N -temp=DIR starts it
    try (ServerSocket s = new ServerSocket(0)) {
      // Port 0 makes the operating system pick a free port; the socket is closed at once so that
      // the server can bind that port itself.
      server.setPort(s.getLocalPort());
    }
    server.setTempDir(empty);
    server.setReportConnectError(true);
    List<Throwable> errors = new Vector<>();
    // A Vector is synchronized, so errors added from server threads are visible to the test
    // thread's check.
    server.addServerStatusListener(e -> errors.add(e.getError()));
    server.start();
    try {
      // A second connect shows the server still answers after refusing a session.
      for (int i = 0; i < 2; i++) {
        String reply = connect(server.getPort(), empty + "/none.jds");
        // The reply is the assertion message, so a failure shows what actually came back.
        assertTrue(reply, reply.startsWith("Cannot find a *.slip") && reply.contains(empty));
      }
      for (Thread t : Thread.getAllStackTraces().keySet())
        if (t.getName().startsWith("ServerThread" + server.getPort() + ":")) t.join(5000);
      assertEquals("[]", errors.toString()); // the refused session's socket ends without a network error
    } finally {
      server.shutdown();
      // With no earlier value, every system property key ending in .licenseDirectory is removed
      // instead.
      if (before != null) Internals.setSystemStringProperty("licenseDirectory", before);
      else System.getProperties().keySet().removeIf(k -> k.toString().endsWith(".licenseDirectory"));
    }
  }
}
