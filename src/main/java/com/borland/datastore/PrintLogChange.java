package com.borland.datastore;

/**
 * Told when a status log's settings change.
 */
public interface PrintLogChange {
  void printLogChange();
}
