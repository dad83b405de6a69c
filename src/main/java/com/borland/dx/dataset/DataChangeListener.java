package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Told when a row of a data set is posted and when its data changes.
 */
public interface DataChangeListener extends EventListener {
  void postRow(DataChangeEvent event);

  void dataChanged(DataChangeEvent event);
}
