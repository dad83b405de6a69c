package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Told when a store closes or changes the data sets it serves.
 */
public interface AccessListener extends EventListener {
  void accessChange(AccessEvent event);
}
