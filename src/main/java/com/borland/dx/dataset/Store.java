package com.borland.dx.dataset;

/**
 * Where a StorageDataSet keeps its rows; its internals open the data set's MatrixData.
 */
public interface Store {
  StoreInternals getStoreInternals();
}
