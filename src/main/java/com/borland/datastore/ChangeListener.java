package com.borland.datastore;

import java.util.EventListener;

/**
 * A store kept on the shutdown daemon's timer list: woken at its interval, shut down at exit.
 */
public interface ChangeListener extends EventListener {
  void wakeUp();

  void autoShutdown();

  boolean findListener(ChangeListener listener);
}
