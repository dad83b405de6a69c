package com.borland.dbswing;

import java.awt.Component;
import java.awt.Frame;
import javax.swing.SwingUtilities;

/**
 * Stand-in for an outside library that can't be had: helpers for data-aware Swing components.
 */
public class DBUtilities
{
  /** The frame that holds component, or null when it is in none. */
  public static Frame getFrame(Component component) {
    return component instanceof Frame ? (Frame) component
        : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, component);
  }
}
