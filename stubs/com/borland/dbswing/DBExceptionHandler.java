package com.borland.dbswing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Stand-in for an outside library that can't be had: reports an error to the user. With a screen
 * it shows the message and stack trace in a dialog, offering to exit the program when exit is
 * allowed; without one it prints them to System.err.
 */
public class DBExceptionHandler
{
  private static final DBExceptionHandler instance = new DBExceptionHandler();
  private boolean allowExit = true;

  public static DBExceptionHandler getInstance() {
    return instance;
  }

  public void setAllowExit(boolean allowExit) {
    this.allowExit = allowExit;
  }

  /** Reports t, which source raised, over parent; modal has the dialog block until closed. */
  public static void handleException(Object source, Component parent, Throwable t, boolean modal) {
    if (GraphicsEnvironment.isHeadless()) {
      t.printStackTrace();
      return;
    }
    StringWriter trace = new StringWriter();
    t.printStackTrace(new PrintWriter(trace));
    JTextArea area = new JTextArea(trace.toString());
    area.setEditable(false);
    JScrollPane pane = new JScrollPane(area);
    pane.setPreferredSize(new Dimension(500, 200));
    Object message = new Object[] {String.valueOf(t.getMessage() != null ? t.getMessage() : t), pane};
    Object[] options = instance.allowExit ? new Object[] {"OK", "Exit"} : new Object[] {"OK"};
    JOptionPane optionPane = new JOptionPane(message, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0]);
    JDialog dialog = optionPane.createDialog(parent, "Error");
    dialog.setModal(modal);
    if (!modal)
      optionPane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> exitIfChosen(dialog, e.getNewValue()));
    dialog.setVisible(true);
    if (modal)
      exitIfChosen(dialog, optionPane.getValue());
  }

  private static void exitIfChosen(JDialog dialog, Object value) {
    dialog.dispose();
    if ("Exit".equals(value))
      System.exit(1);
  }
}
