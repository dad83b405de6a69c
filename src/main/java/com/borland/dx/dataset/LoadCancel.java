package com.borland.dx.dataset;

/**
 * A long load (a sort, a restructure) that a data set can cancel.
 */
public interface LoadCancel {
  void cancelLoad();
}
