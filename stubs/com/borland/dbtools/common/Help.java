package com.borland.dbtools.common;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import javax.swing.JOptionPane;

/**
 * Stand-in for an outside library that can't be had: the tools' online help. It opens the help
 * directory given with setHelpDir in the desktop's file browser, or says where help was looked for.
 */
public class Help
{
  private static String helpDir;

  public static void setHelpDir(String dir) {
    helpDir = dir;
  }

  /** Shows help on topic for the window parent. */
  public static void invoke(Component parent, int topic) {
    File dir = helpDir == null ? null : new File(helpDir);
    try {
      if (dir != null && dir.isDirectory() && Desktop.isDesktopSupported()
          && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
        Desktop.getDesktop().open(dir);
        return;
      }
    }
    catch (Exception e) {
      // falls through to the message
    }
    JOptionPane.showMessageDialog(parent, "No help found for topic " + topic
        + (dir == null ? ": no help directory is set (-doc=<helpDir>)." : " in " + dir.getAbsolutePath() + "."),
        "Help", JOptionPane.INFORMATION_MESSAGE);
  }
}
