/*
 * Base for stores that serve dataset rows from an attached StoreRowState stream. attach2 binds the
 * stream; initCursor then checks the columns and builds the cursor's row variants. After that,
 * getRowData and getVariant read under the monitor lock through the subclass's fetchRow and
 * positionAt, translating column positions through the optional ColumnMap view. The column-change
 * and restructure hooks do nothing, restructure and getOriginalVariant raise an open error, and
 * detach closes and drops the stream.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

abstract class AbstractStore extends IndexData {

  String name;
  StreamProperties properties;
  StoreOwner owner;
  StoreRowState store;
  DataStoreRowCursor cursor;
  /**
   * Lock for every row read; the constructor uses the store itself when no monitor is supplied,
   * and attach2 hands this lock to the blob store.
   */
  Object monitor;
  /**
   * When set, maps requested column positions to cursor columns; an entry of -1 or less means the
   * column has no backing value.
   */
  ColumnMap view;

  void setView(ColumnMap view) { }

  public void setResolved(long row, boolean stat) { }

  public void commitRestructure(StorageDataSet set) { }

  public void prepareRestructure(StorageDataSet set) { }

  public void changeColumn(int col, Column oldcol, Column newcol) { }

  public void moveColumn(int oldPos, int newPos) { }

  public void dropColumn(int pos) { }

  public void addColumn(Column newCol) { }

  abstract RowVariant[] fetchRow(long row);

  abstract void positionAt(long row);

  ColumnMap getView() {
    return view;
  }

  public boolean getNeedsRestructure() {
    return false;
  }

  public MatrixData restructure(StorageDataSet set,
                                CalcFieldsListener calcListener,
                                CalcAggFieldsListener aggListener) {
    unsupported();
    return null;
  }

  void detach() {
    if (store != null) {
      store.closeStream();
      store = null;
    }
  }

  public final MatrixData setColumns(StorageDataSet set, Column[] cols) {
    return this;
  }

  public final boolean copyStreams() {
    return false;
  }

  void close() { }

  public MatrixData closeDataSet(StorageDataSet myStore, int options,
                                 AggManager aggManager, StorageDataSet tempStore, int tempColCnt, boolean deleting) {
    if (tempStore != null) {
      tempStore.close();
    }
    // The temporary store is closed before the owner builds the replacement data, and the
    // aggregate manager is closed only after that.
    MatrixData newData = owner.closeDataSet(myStore, options, false, tempColCnt, deleting);
    if (aggManager != null) {
      aggManager.close();
    }
    return newData;
  }

  public final long getRowCount() {
    // Requires attach2 to have run; before that, or after detach, store is null.
    return store.getTotalRows();
  }

  public int getStatus(long row) {
    return 0;
  }

  public void setStatus(long row, int status) {
  }

  static final void checkColumn(Column c) {
    if (!isSupportedType(c)) {
      DataSetException.invalidColumnType(c);
    }
  }

  private static final boolean isSupportedType(Column c) {
    // Only the listed type codes are accepted; any other code returns false, and checkColumn then
    // raises an invalid column type error.
    switch (c.getDataType()) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        return true;
    }
    return false;
  }

  public final boolean validColumnType(Column c) {
    // Clustered or auto-increment columns are rejected unless their type code is 4 or 5. For those
    // two codes a table error is raised, naming the file, when the file limit is below 524288; the
    // column must then still pass the general type check.
    if (c.isClusteredOrAutoIncrement()) {
      int type = c.getDataType();
      if ( (type == 4) ||
          (type == 5)) {
        if (owner.storeFile.fileLimit < 524288) {
          DataStoreException.raiseTableError(owner.storeFile.getFileName());
        }
      } else {
        return false;
      }
    }
    return isSupportedType(c);

  }

  public void getModifiedRows(DataSet orig, DataSet deletes,
                              DataSet inserts) {
  }

  public void getOriginalRow(long row, Variant[] buff) {
  }

  public void getOriginalVariant(long row, int col, Variant value) {
    unsupported();
  }

  public void getDeletedRows(DataSet holder) {
  }

  public Object getDataMonitor() {
    return monitor;
  }

  final StoreRowState getStore() {
    return store;
  }

  final void attach2(StoreRowState store) {
    this.store = store;
    // Handing the monitor to the blob store lets blob access share the same lock as row reads.
    if (store.keyCursor.blobStore != null) {
      store.keyCursor.blobStore.setAttachment(getDataMonitor());
    }
  }

  /**
   * Must follow attach2, because the cursor comes from the attached store; any invalid column
   * raises before the cursor is replaced.
   */
  final void initCursor(Column[] cols) {
    for (int i = 0; i < cols.length; i++) {
      Column c = cols[i];
      if (!validColumnType(c)) {
        DataSetException.invalidColumnType(c);
      }
    }
    cursor = store.getRowCursor();
    // Row variants follow the view's mapped columns when a view is set, so their order matches
    // what fetchRow and cursor.getValue return.
    if (view == null) {
      cursor.rowVariants = createRowVariants(cols);
    } else {
      cursor.rowVariants = createRowVariants(view.mappedColumns.getColumns());
    }
  }

  public void getRowData(long row, Variant[] vary) {
    synchronized (monitor) {
      RowVariant[] values = fetchRow(row);

      if (view == null) {
        // When the caller passed the very array fetchRow returned, the values are already in place
        // and copying is skipped.
        if (vary != values) {
          for (int i = 0; i < vary.length; ++i) {
            vary[i].setVariant(values[i]);
          }
        }
      } else {
        view.assignVariants(values, vary);
      }
    }
  }

  public final void getVariant(long row, int col, Variant value) {
    synchronized (monitor) {
      // An empty store or an unmapped column gives an unassigned null without moving the cursor.
      if (store.getTotalRows() <= 0 ||
          view != null && view.columnMap[col] <= -1) {
        value.setUnassignedNull();
        return;
      }

      if (view != null) {
        col = view.columnMap[col];
      }

      // positionAt must run before the read, so the cursor holds the requested row when getValue
      // is called.
      positionAt(row);
      value.setVariant(cursor.getValue(col));
    }
  }

  static final void unsupported() {
    DataStoreException.raiseOpenError();
  }

  void seekRow(int row) {
    store.release(row);
  }

  static final RowVariant[] createRowVariants(Column[] cols) {
    RowVariant[] rowVariant = new RowVariant[cols.length];
    for (int i = 0; i < rowVariant.length; i++) {
      rowVariant[i] = new RowVariant(cols[i].getDataType());
    }
    return rowVariant;
  }

  AbstractStore(StoreOwner owner, String name, Object monitor) {
    this.owner = owner;
    this.name = name;
    if (monitor == null) {
      this.monitor = this;
    } else {
      this.monitor = monitor;
    }
  }
}
