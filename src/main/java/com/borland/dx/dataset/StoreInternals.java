package com.borland.dx.dataset;

/**
 * The store side of a StorageDataSet: opens its rows as a MatrixData and serves savepoints.
 */
public interface StoreInternals {
  /**
   * Returns the rows of ds; maxRowCount -1 opens them all.
   */
  MatrixData open(StorageDataSet ds, MatrixData viewToRefresh, int options, int maxRowCount,
                  AggManager aggManager, boolean refreshStatus);

  Object getOpenMonitor(StorageDataSet ds);

  StorageDataSet[] empty(StorageDataSet ds);

  String getSchemaStoreName(String name);

  boolean isReadOnly(String name);

  /**
   * Stores the properties of ds (sort, foreign keys) with its table.
   */
  void updateProperties(StorageDataSet ds);

  java.util.Locale getLocale();

  Object setSavepoint(String name);

  boolean rollback(Object savepoint);
}
