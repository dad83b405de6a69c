package com.borland.dbtools.dsx;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Stand-in for an outside program that can't be had, the database explorer: a plain window that
 * says the explorer is not present. Closing it ends the process unless setShutDownOnExit(false).
 */
public class DataStoreExplorer extends JFrame
{
  private boolean shutDownOnExit = true;

  public DataStoreExplorer() {
    super("Explorer");
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    getContentPane().add(new JLabel("The database explorer is not part of this installation.", SwingConstants.CENTER), BorderLayout.CENTER);
    setSize(400, 150);
    addWindowListener(new WindowAdapter() {
      public void windowClosed(WindowEvent e) {
        if (shutDownOnExit)
          System.exit(0);
      }
    });
  }

  public void setShutDownOnExit(boolean shutDownOnExit) {
    this.shutDownOnExit = shutDownOnExit;
  }
}
