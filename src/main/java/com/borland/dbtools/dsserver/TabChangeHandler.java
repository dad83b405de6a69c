package com.borland.dbtools.dsserver;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Hands the tabbed pane's selection changes to the server frame.
 */
class TabChangeHandler implements ChangeListener {
  private final ServerFrame frame;

  TabChangeHandler(ServerFrame frame) {
    this.frame = frame;
  }

  public void stateChanged(ChangeEvent e) {
    frame.onTabChanged(e);
  }
}
