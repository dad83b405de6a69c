package com.borland.dbtools.common;

import java.awt.GridLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Stand-in for an outside library that can't be had: a panel for an About box that shows the
 * versions of the Java runtime and the operating system that the program runs on.
 */
public class VersionPanel extends JPanel
{
  public VersionPanel() {
    super(new GridLayout(0, 1));
    add(new JLabel("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
    add(new JLabel(System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version")));
    add(new JLabel(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")));
  }
}
