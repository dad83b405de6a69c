package com.borland.dx.dataset;

/**
 * Keeps the aggregated columns of a data set; a store closes it with the data set.
 */
public class AggManager {
  public void close() {
  }
}
