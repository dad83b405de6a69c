package com.borland.dbtools.common;

import java.awt.FlowLayout;
import javax.swing.JPanel;

/**
 * Stand-in for an outside library that can't be had: a row of a dialog's buttons, right-aligned.
 */
public class ButtonStrip extends JPanel
{
  public ButtonStrip() {
    super(new FlowLayout(FlowLayout.RIGHT, 5, 5));
  }
}
