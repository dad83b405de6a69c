package com.borland.dx.dataset;

/**
 * Edit listener of a foreign key: holds the key, the referencing data set and the key tests that
 * the referential actions need.
 */
public class ForeignKeyEditListener extends EditAdapter {
  ForeignKeyDescriptor foreignKey;
  StorageDataSet referencingSet;
  /**
   * The referencing columns, the index of the referenced table and the referencing store, as
   * prepare sets them.
   */
  String[] keyColumns;
  DirectIndex keyIndex;
  Store store;

  /** The data set whose edits the listener hears. */
  StorageDataSet listened;

  /**
   * Opens the referencing data set and takes the key columns, the index and the store.
   */
  final void prepare() {
    bindStore(referencingSet);
    referencingSet.open();
    keyColumns = foreignKey.referencingColumns;
    keyIndex = foreignKey.referencedTable == null ? null : foreignKey.referencedTable.index;
    store = referencingSet.getStore();
  }

  /**
   * set works through the store that the data of the listened data set works through now.
   */
  final void bindStore(StorageDataSet set) {
    Store current = listened.data == null ? null : listened.data.getWorkingStore();
    if (current != null && set.getStore() != current) {
      set.close();
      set.setStore(current);
    }
  }

  /**
   * Refuses the change: the foreign key would be violated.
   */
  final void restrict() {
    throw new DataSetException(0, Res.bundle.format(144, foreignKey.name));
  }

  /**
   * A row of the referencing columns holding the referenced columns' values of referencedRow.
   */
  final ReadRow referencedKey(ReadRow referencedRow) {
    DataRow key = new DataRow(referencingSet, foreignKey.referencingColumns);
    ReadRow.copyTo(foreignKey.referencingColumns, referencedRow, foreignKey.referencedColumns, key);
    return key;
  }

  /**
   * True when the referencing table is the referenced one and the current row references itself.
   */
  final boolean isSelfReference(DataSet referencedSet) {
    return referencedSet.getStorageDataSet() == referencingSet
        && referencesItself(referencedSet, foreignKey.referencingColumns);
  }

  /**
   * True when row's columns names hold the values of its referenced columns.
   */
  final boolean referencesItself(ReadRow row, String[] names) {
    Variant a = new Variant();
    Variant b = new Variant();
    for (int i = 0; i < names.length; i++) {
      row.getVariant(row.findOrdinal(names[i]), a);
      row.getVariant(row.findOrdinal(foreignKey.referencedColumns[i]), b);
      if (a.compareTo(b) != 0)
        return false;
    }
    return true;
  }

  /**
   * Gives ds the foreign keys its table declares, with a ReferencedForeignKey for each that checks
   * the referenced row, and a ReferencingForeignKey for each key of referencing (as the table named
   * by referencingTables declares it) that references ds's table; the listeners ds had before go.
   */
  public static void bind(StorageDataSet ds, ForeignKeyDescriptor[] declared, ForeignKeyDescriptor[] referencing,
                          String[] referencingTables) {
    EditAdapter[] listeners = ds.editListeners;
    for (int i = 0; listeners != null && i < listeners.length; i++) {
      if (listeners[i] instanceof ForeignKeyEditListener)
        ds.removeEditListener(listeners[i]);
    }
    ds.foreignKeys = declared;
    for (int i = 0; declared != null && i < declared.length; i++) {
      ReferencedForeignKey check = new ReferencedForeignKey();
      check.foreignKey = declared[i];
      check.referencingSet = ds;
      check.listened = ds;
      check.referencedSet = new StorageDataSet();
      check.referencedSet.setStoreName(declared[i].referencedTableName);
      check.referencedSet.setStore(ds.getStore());
      ds.addEditListener(check);
    }
    for (int i = 0; referencing != null && i < referencing.length; i++) {
      ReferencingForeignKey cascade = new ReferencingForeignKey();
      cascade.foreignKey = (ForeignKeyDescriptor) referencing[i].clone();
      cascade.foreignKey.referencedTable = ds;
      cascade.listened = ds;
      cascade.referencingSet = new StorageDataSet();
      cascade.referencingSet.setStoreName(referencingTables[i]);
      cascade.referencingSet.setStore(ds.getStore());
      ds.addEditListener(cascade);
    }
  }

  /**
   * Closes the data sets that ds's foreign key listeners opened, as ds closes.
   */
  static void closeSets(StorageDataSet ds) {
    EditAdapter[] listeners = ds.editListeners;
    for (int i = 0; listeners != null && i < listeners.length; i++) {
      if (listeners[i] instanceof ReferencedForeignKey)
        ((ReferencedForeignKey) listeners[i]).referencedSet.close();
      else if (listeners[i] instanceof ForeignKeyEditListener && ((ForeignKeyEditListener) listeners[i]).referencingSet != ds)
        ((ForeignKeyEditListener) listeners[i]).referencingSet.close();
    }
  }

  /**
   * True when newRow and oldRow differ in one of the columns names.
   */
  final boolean keyChanged(ReadWriteRow newRow, ReadRow oldRow, String[] names) {
    Variant a = new Variant();
    Variant b = new Variant();
    for (int i = 0; i < names.length; i++) {
      newRow.getVariant(newRow.findOrdinal(names[i]), a);
      oldRow.getVariant(oldRow.findOrdinal(names[i]), b);
      if (a.compareTo(b) != 0)
        return true;
    }
    return false;
  }
}
