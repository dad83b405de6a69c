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

  /**
   * Opens the referencing data set and takes the key columns, the index and the store.
   */
  final void prepare() {
    referencingSet.open();
    keyColumns = foreignKey.referencingColumns;
    keyIndex = foreignKey.referencedTable == null ? null : foreignKey.referencedTable.index;
    store = referencingSet.getStore();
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
