/*
 * Binds a query table to its main StorageDataSet, an optional auxiliary dataset and a Cursor, and
 * listens for access changes on the main dataset. Key state from DataSetAccessor is copied into an
 * optional keyInfo, which updateKey, setRowIndex, resetKeyRange, resetCounters and registerKey
 * keep in step. An access change marks the object and its State stale; release detaches the
 * listener, closes what it holds and drops the references.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;

public class TableObj extends DataSetAccessor implements AccessListener {
  TableObj master;
  TableObj detail;
  String name;
  int flags;
  int position;
  boolean stale;
  boolean pending;
  State state;
  DataStoreConnection connection;
  private StorageDataSet mainDataSet;
  private StorageDataSet auxDataSet;
  Cursor cursor;
  Identifier descriptor;
  KeyInfo keyInfo;

  /**
   * The dataSet argument is ignored; the cursor gets a link back to this table.
   */
  Cursor attachCursor(QueryContext dataSet) {
    cursor.tableObj = this;
    return cursor;
  }

  final TableObj asTableObj() {
    return this;
  }

  final String getName() {
    return name;
  }

  final StorageDataSet getDataSet() {
    return mainDataSet;
  }

  final StorageDataSet getAuxDataSet() {
    return auxDataSet;
  }

  void updateKey(int type, QueryNode index, QueryNode key, QueryNode[] index2) {
    super.updateKey(type, index, key, index2);
    // keyInfo is rewritten only when its type or key node differs, keeping its range type in step
    // with it.
    if (keyInfo != null && (keyInfo.type != type || ((KeyBase) keyInfo).keyNode != key)) {
      keyInfo.type = type;
      keyInfo.range.type = type;
      ((KeyBase) keyInfo).keyNode = key;
      ((KeyBase) keyInfo).indexNode = index;
    }

  }

  /**
   * Checks the first inherited key before keyInfo; either mismatch counts as a change.
   */
  final boolean keyChanged(int type, QueryNode key) {
    if (super.keys.length > 0 && (super.keys[0].type != type || ((KeyBase) super.keys[0]).keyNode != key)) {
      return true;
    } else {
      return keyInfo != null && (keyInfo.type != type || ((KeyBase) keyInfo).keyNode != key);
    }
  }

  public void accessChange(AccessEvent e) {
    // Event id 2 always marks the table stale; with reason 7 and no auxiliary dataset the table is
    // also released, and a DataSetException from that is ignored.
    if (e.getID() == 2) {
      invalidate();
      if (auxDataSet == null && e.getReason() == 7) {
        try {
          release(true);
        } catch (DataSetException ex) {
          ;
        }
      }

    }
  }

  /**
   * Stale flags are set on both this object and the State, and the State is dropped so it is not
   * reused.
   */
  private final void invalidate() {
    stale = true;
    if (state != null) {
      ((State) state).stale = true;
      state = null;
    }
  }

  /**
   * normalClose false only drops references and listeners without closing the auxiliary dataset or
   * cursor.
   */
  final void release(boolean normalClose) {
    try {
      if (mainDataSet != null) {
        mainDataSet.removeAccessListener(this);
      }

      if (auxDataSet != null && normalClose) {
        SqlHelp.close(connection, auxDataSet);
      }
    } catch (IllegalArgumentException ex) {
      ;
    }

    // The cursor is closed before auxDataSet is nulled, because the close call takes it.
    if (cursor != null && normalClose) {
      SqlHelp.close(connection, cursor, auxDataSet);
    }

    cursor = null;
    auxDataSet = null;
    mainDataSet = null;
    invalidate();
  }

  final int resetKeyRange(int i) {
    if (keyInfo != null) {
      // Encodes the key type as a negative start, for example type 2 gives -3.
      keyInfo.rangeStart = -(keyInfo.type + 1);
    }

    return super.resetKeyRange(i);
  }

  final void registerKey(KeyCollector key) {
    super.registerKey(key);
    // keyInfo is offered to the collector only after it has been used.
    if (keyInfo != null && keyInfo.useCount > 0) {
      key.add(keyInfo);
    }

  }

  public void remap(boolean dataKeyMustExist) {
    setRowIndex(0);
  }

  /**
   * -1 marks no position; getPosition reports it as 0, and restrictFlags on -1 leaves just the
   * mask.
   */
  void resetPosition() {
    flags = -1;
  }

  int getPosition() {
    return flags < 0 ? 0 : flags;
  }

  void restrictFlags(int clearFlags) {
    flags &= clearFlags;
  }

  final void setRowIndex(int index) {
    super.setRowIndex(index);
    // A new row makes the cached key invalid, and both range ends reset to -2.
    if (keyInfo != null) {
      keyInfo.cachedKey = null;
      keyInfo.rowIndex = index;
      keyInfo.rangeEnd = -2;
      keyInfo.rangeStart = -2;
    }

  }

  final void resetCounters() {
    for (int i = 0; i < super.keys.length; ++i) {
      super.keys[i].useCount = 0;
    }

    if (keyInfo != null) {
      keyInfo.useCount = 0;
    }

  }

  final boolean isCurrentKey(KeyInfo key) {
    return key == keyInfo;
  }

  KeyInfo getOrCreateKey() {
    if (keyInfo == null) {
      keyInfo = new KeyInfo(super.scope, super.source);
      keyInfo.options |= 1;
    }

    return keyInfo;
  }

  public String toString() {
    return descriptor.toString();
  }

  TableObj(DataStoreConnection connection, Identifier alias, Identifier descriptor, Cursor cursor, StorageDataSet auxDs, StorageDataSet realDs, ColumnInfo[] columns, int mode) {
    super(alias, null, mode, columns);
    this.descriptor = descriptor;
    this.cursor = cursor;
    auxDataSet = auxDs;
    mainDataSet = realDs;
    this.connection = connection;
    // With no real dataset the auxiliary one serves as main, so at least one of them must be
    // non-null before the listener is added.
    if (mainDataSet == null) {
      mainDataSet = auxDs;
    }

    mainDataSet.addAccessListener(this);
  }
}
