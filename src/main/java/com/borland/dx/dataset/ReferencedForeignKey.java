package com.borland.dx.dataset;

/**
 * The edit listener of a foreign key on its referencing data set: a row added, or whose key
 * changes, must find its key among the rows of the referenced table, unless a key column is null
 * or the row references itself.
 */
class ReferencedForeignKey extends ForeignKeyEditListener {
  /** The referenced table, opened at the first check and again at the first after it closed. */
  StorageDataSet referencedSet;

  public void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception {
    check(newRow);
  }

  public void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception {
    if (keyChanged(newRow, oldRow, foreignKey.referencingColumns))
      check(newRow);
  }

  private final void check(ReadRow row) {
    for (int i = 0; i < foreignKey.referencingColumns.length; i++) {
      if (row.isNull(foreignKey.referencingColumns[i]))
        return;
    }
    if (referencedSet.getSchemaStoreName().equals(referencingSet.getSchemaStoreName())
        && referencesItself(row, foreignKey.referencingColumns))
      return;
    bindStore(referencedSet);
    if (!referencedSet.isOpen()) {
      // closed with its table (an ALTER of it closes the table's data sets), it opens with the
      // table's columns as they are now, not those it took when it first opened
      StorageDataSet fresh = new StorageDataSet();
      fresh.setStoreName(referencedSet.getStoreName());
      fresh.setStore(referencedSet.getStore());
      referencedSet = fresh;
    }
    referencedSet.open();
    DataRow key = new DataRow(referencedSet, foreignKey.referencedColumns);
    ReadRow.copyTo(foreignKey.referencedColumns, row, foreignKey.referencingColumns, key);
    if (!referencedSet.locate(key, 32))
      restrict();
  }
}
