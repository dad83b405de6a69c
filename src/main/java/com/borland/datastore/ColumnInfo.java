package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ValidationException;

/**
 * The columns of a stored table and the name its row id errors are reported under.
 */
class ColumnInfo {
  String tableName;
  Column[] columns;
  int autoIncColumn = -1;

  ColumnInfo(String tableName, Column[] columns, int autoIncColumn) {
    this.tableName = tableName;
    this.columns = columns;
    this.autoIncColumn = autoIncColumn;
  }

  final Column[] getColumns() {
    return columns;
  }

  /**
   * A given auto-increment value names a row that already exists.
   */
  final void onDuplicateRowId() {
    String key = autoIncColumn >= 0 && autoIncColumn < columns.length ? columns[autoIncColumn].getColumnName() : null;
    ValidationException.duplicateKey(tableName, key);
  }
}
