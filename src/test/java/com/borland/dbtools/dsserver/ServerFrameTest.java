package com.borland.dbtools.dsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The server window through the real frame, under a display (xvfb-run on a headless box).
 */
public class ServerFrameTest {
  static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  @Before
  public void needsDisplay() {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
  }

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) {
      return s.getLocalPort();
    }
  }

  static boolean answers(int port) {
    try (Socket s = new Socket(LOOPBACK, port)) { return true; }
    catch (Exception e) { return false; }
  }

  /** The frame starts the server as Server does; the menu stops it, starts it on a new port, stops it. */
  @Test
  public void menuStartsAndStopsTheServer() throws Exception {
    File dir = Files.createTempDirectory("serverframe").toFile();
    String home = System.getProperty("user.home");
    // The server's status log goes under user.home unless a directory is given.
    System.setProperty("user.home", dir.getPath());
    int port = freePort(), port2 = freePort();
    ServerFrame[] frame = new ServerFrame[1];
    try {
      SwingUtilities.invokeAndWait(() -> {
        frame[0] = new ServerFrame(port, dir.getPath(), new Server());
        frame[0].pack(); frame[0].setVisible(true);
      });
      ServerFrame f = frame[0];
      assertTrue(f.server.dataStore.isAlive());
      assertTrue(f.statusLabel.getText().startsWith(Res.bundle.format(37, "").trim()));
      assertTrue(answers(port));
      // The connect attempt (closed at once) shows in the Events tab.
      for (int i = 0; i < 50 && f.eventsPanel.eventsDataSet.getRowCount() == 0; i++)
        Thread.sleep(100);
      assertTrue(f.eventsPanel.eventsDataSet.getRowCount() > 0);
      assertFalse(f.optionsPanel.getPortTextField().isEnabled());

      SwingUtilities.invokeAndWait(() -> f.stopItem.doClick());
      assertEquals(Res.bundle.getString(4), f.statusLabel.getText());
      assertFalse(answers(port));

      SwingUtilities.invokeAndWait(() -> {
        f.optionsPanel.getPortTextField().setText("" + port2);
        f.startItem.doClick();
      });
      assertEquals(port2, f.server.dataStore.getPort());
      assertTrue(f.statusLabel.getText().startsWith(Res.bundle.format(37, "").trim()));
      assertTrue(answers(port2));

      SwingUtilities.invokeAndWait(() -> f.stopItem.doClick());
      assertEquals(Res.bundle.getString(4), f.statusLabel.getText());
      // The port is free again: it can be bound.
      new ServerSocket(port2, 1, LOOPBACK).close();
    }
    finally {
      System.setProperty("user.home", home);
      if (frame[0] != null) {
        frame[0].server.stopDataStore();
        SwingUtilities.invokeAndWait(() -> frame[0].dispose());
      }
      try (Stream<Path> files = Files.walk(dir.toPath())) {
        files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
  }

  /** The port field takes digits only: a non-numeric port is refused. */
  @Test
  public void optionsRefuseANonNumericPort() throws Exception {
    OptionsPanel options = new OptionsPanel();
    JTextField field = options.getPortTextField();
    field.setText("2600");
    field.getDocument().insertString(2, "x", null);
    field.replaceSelection("7a");
    assertEquals("2600", field.getText());
    field.setText("port");
    assertEquals("", field.getText());
    field.setText("2700");
    assertEquals(2700, options.getPort());
  }
}
