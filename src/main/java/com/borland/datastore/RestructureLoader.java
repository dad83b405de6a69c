package com.borland.datastore;

import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.StorageDataSet;

/**
 * Carries a table over to the restructured columns of its data set. The stored rows are read
 * through the table's column map, which gives each new column its stored value (or null), so the
 * restructure is made durable by storing the new columns and their map.
 */
class RestructureLoader {
  private volatile boolean cancelled;

  /** Stops a restructure that has not been committed yet. */
  final void cancelLoad() {
    cancelled = true;
  }

  final void restructure(StorageDataSet dataSet, PersistentStoreDataSet table, ColumnMap view,
                         CalcFieldsListener calcListener, CalcAggFieldsListener aggListener) {
    if (!cancelled && view != null) {
      table.commitRestructure(dataSet);
    }
  }
}
