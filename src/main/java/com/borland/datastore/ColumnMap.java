/*
 * Maps each column position of a StorageDataSet to a column ordinal in a private, never-opened
 * TableDataSet that holds the stored column layout. Each columnMap entry is one of three values:
 * the plain ordinal, the ordinal with MISMATCH_FLAG set when the two columns differ in type or
 * another checked attribute, or UNASSIGNED when no stored column has that name. The constructors
 * build the map by identity, from a saved map, or by name lookup. addColumn, removeColumn,
 * moveColumn and updateColumn keep the map in step with later dataset changes, and assignVariants
 * and mapRowVariants translate row values through it.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

class ColumnMap {
  /**
   * Indexed by dataset column position. A negative entry, with MISMATCH_FLAG or UNASSIGNED set,
   * means the column has no usable stored counterpart.
   */
  int[] columnMap;
  /**
   * One shared placeholder, written into every rowBuffer slot that no dataset column maps to.
   */
  RowVariant nullRow;
  /**
   * Output array of mapRowVariants, sized to the stored column count by initBuffers; callers get
   * this same array back on every call.
   */
  RowVariant[] rowBuffer;
  TableDataSet mappedColumns;
  StorageDataSet dataSet;

  /**
   * Strips the top bit and leaves the stored ordinal. UNASSIGNED masks to 0x40000000, which is far
   * above any real column count.
   */
  final static int INDEX_MASK = 0x7fffffff;
  final static int MISMATCH_FLAG = 0x80000000;
  /**
   * Both top bits are set, so the value stays negative and differs from MISMATCH_FLAG with any
   * ordinal below 0x40000000.
   */
  final static int UNASSIGNED = 0xC0000000;

  /**
   * True only when the stream's stored field indexes equal this map element for element, flag bits
   * included.
   */
  boolean matchesStream(StreamProperties properties) {
    int[] storedMap = properties.fieldIndexes;
    if (storedMap.length != columnMap.length) {
      return false;
    }

    for (int i = 0; i < columnMap.length; i++) {
      if (storedMap[i] != columnMap[i]) {
        return false;
      }
    }

    return true;
  }

  /**
   * Fills target in dataset column order from source in stored order, and turns columns with a
   * negative entry into unassigned nulls. target must not be longer than columnMap.
   */
  final Variant[] assignVariants(Variant[] source, Variant[] target) {
    for (int i = 0; i < target.length; i++) {
      if (columnMap[i] < 0) {
        target[i].setUnassignedNull();
      }
      else {
        target[i].setVariant(source[columnMap[i]]);
      }
    }
    return target;
  }

  /**
   * Returns the names of stored columns that no map entry refers to, in stored order.
   */
  final String[] getUnmappedColumnNames() {
    int[] unmapped = new int[mappedColumns.getColumnCount()];
    for (int i = 0; i < unmapped.length; i++) {
      unmapped[i] = i;
    }

    int count = unmapped.length;
    for (int i = 0; i < columnMap.length; i++) {
      // Masking lets mismatch-flagged entries still count as mapped, while UNASSIGNED masks to
      // 0x40000000 and fails the range check.
      int index = columnMap[i] & INDEX_MASK;
      // The unmapped[index] test stops two entries with the same ordinal from decrementing count
      // twice. Example: 3 stored columns and map {2, MISMATCH_FLAG|0, UNASSIGNED} clear ordinals 2
      // and 0, so count ends at 1 and the result holds column 1's name.
      if (index >= 0 && index < unmapped.length && unmapped[index] >= 0) {
        unmapped[index] = -1;
        count--;
      }
    }
    int last = -1;

    String[] names = new String[count];

    for (int i = 0; i < unmapped.length; i++) {
      if (unmapped[i] >= 0) {
        last++;
        names[last] = mappedColumns.getColumn(i).getColumnName();
      }
    }

    return names;
  }

  final int getMappedIndex(int index) {
    return columnMap[index];
  }

  /**
   * Spreads a row in dataset order into rowBuffer in stored order and fills unmapped stored
   * columns with nullRow. Passing rowBuffer itself returns it unchanged.
   */
  final RowVariant[] mapRowVariants(RowVariant[] variants) {
    if (rowBuffer != variants) {
      for (int i = 0; i < rowBuffer.length; i++) {
        rowBuffer[i] = nullRow;
      }

      for (int i = 0; i < variants.length; i++) {
        if (columnMap[i] < 0) {
          // A column with no usable mapping may only carry an unassigned null; any other value
          // goes to DataStoreException.raiseColumnError.
          if (!variants[i].isUnassignedNull()) {
            DataStoreException.raiseColumnError(dataSet.getColumn(i));
          }
        }
        else {
          rowBuffer[columnMap[i]] = variants[i];
        }
      }
    }

    return rowBuffer;
  }

  /**
   * False only for an identity map as long as the stored layout. Mismatch-flagged entries differ
   * from i, so they count as remapped.
   */
  final boolean isRemapped() {
    if (columnMap.length != mappedColumns.getColumnCount()) {
      return true;
    }

    for (int i = 0; i < columnMap.length; i++) {
      if (columnMap[i] != i) {
        return true;
      }
    }

    return false;
  }

  /**
   * Shifts the entries between from and to by one place and puts the moved entry at to. Example:
   * map {a,b,c,d} with moveColumn(3,1) gives {a,d,b,c}.
   */
  final void moveColumn(int from, int to) {
    int moved = columnMap[from];

    int i;
    if (to < from) {
      for (i = from; i > to; i--) {
        columnMap[i] = columnMap[i - 1];
      }
    }
    else {
      for (i = from; to > i; i++) {
        columnMap[i] = columnMap[i + 1];
      }
    }

    columnMap[i] = moved;
  }

  /**
   * Re-checks one entry after a dataset column changes and leaves UNASSIGNED entries alone. A
   * rename that differs by more than case renames the stored column and its index keys first; the
   * flag is then recomputed from isCompatible.
   */
  final void updateColumn(int index, Column column, PersistentStoreDataSet store) {
    if (columnMap[index] != UNASSIGNED) {
      int ordinal = columnMap[index] & INDEX_MASK;
      Column mapped = mappedColumns.getColumn(ordinal);
      String newName = column.getColumnName();
      String oldName = mapped.getColumnName();
      if (newName != null && newName != oldName && !newName.equalsIgnoreCase(oldName)) {
        store.updateIndexKeys(oldName, newName);
        mapped.setColumnName(newName);
      }

      if (!isCompatible(column, mapped)) {
        columnMap[index] = ordinal | MISMATCH_FLAG;
      }
      else {
        columnMap[index] = ordinal;
      }
    }
  }

  /**
   * Compares the attributes that must agree before stored values can be reused. Precision and
   * scale count only when they are set on the dataset column, and Java classes are compared with
   * equals, where two nulls match.
   */
  final static boolean isCompatible(Column column, Column mapped) {
    if (column.getDataType() != mapped.getDataType()) {
      return false;
    }
    else if (column.getPrecision() != mapped.getPrecision() && column.isPrecisionSet()) {
      return false;
    }
    else if (column.getScale() != mapped.getScale() && column.isScaleSet()) {
      return false;
    }
    else if (column.isClusteredOrAutoIncrement() != mapped.isClusteredOrAutoIncrement()) {
      return false;
    }
    else if (column.getMaxInline() != mapped.getMaxInline()) {
      return false;
    }
    else if (column.getCalcType() != mapped.getCalcType()) {
      return false;
    }
    else if (column.getJavaClass() != null ? !column.getJavaClass().equals(mapped.getJavaClass()) : mapped.getJavaClass() != null) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Drops the entry of a removed dataset column and shifts later entries down; the stored layout
   * is not touched.
   */
  final void removeColumn(int index) {
    int[] newMap = new int[columnMap.length - 1];
    System.arraycopy(columnMap, 0, newMap, 0, index);
    System.arraycopy(columnMap, index + 1, newMap, index, columnMap.length - index - 1);
    columnMap = newMap;
  }

  /**
   * Appends an entry for a new last dataset column, matched by name against the stored columns in
   * the same way as the name-matching constructor.
   */
  final void addColumn(Column column) {
    int[] newMap = new int[columnMap.length + 1];
    System.arraycopy(columnMap, 0, newMap, 0, columnMap.length);
    newMap[columnMap.length] = UNASSIGNED;
    Column mapped = mappedColumns.hasColumn(column.getColumnName());
    if (mapped != null) {
      if (!isCompatible(column, mapped)) {
        newMap[columnMap.length] = MISMATCH_FLAG | mapped.getOrdinal();
      }
      else {
        newMap[columnMap.length] = mapped.getOrdinal();
      }
    }

    columnMap = newMap;
  }

  /**
   * Returns the dataset position mapped to a stored ordinal, ignoring the mismatch flag, or -1
   * when there is none.
   */
  int indexOf(int ordinal) {
    for (int i = 0; i < columnMap.length; i++) {
      if (columnMap[i] == ordinal || (columnMap[i] & INDEX_MASK) == ordinal) {
        return i;
      }
    }
    return -1;
  }

  private final static int[] identityMap(int count) {
    int[] map = new int[count];
    for (int i = 0; i < count; i++) {
      map[i] = i;
    }
    return map;
  }

  private void initBuffers() {
    nullRow = new RowVariant(0);
    rowBuffer = new RowVariant[mappedColumns.getColumnCount()];
  }

  /**
   * Identity mapping, where the stored layout is a clone of the dataset's current columns.
   */
  ColumnMap(StorageDataSet storage) {
    createDataSet();
    dataSet = storage;
    mappedColumns.setColumns(storage.cloneColumns());
    columnMap = identityMap(storage.getColumnCount());
    initBuffers();
  }

  /**
   * Uses the saved map array itself, not a copy, until addColumn replaces it.
   */
  ColumnMap(StorageDataSet storage, Column[] columns, int[] map) {
    createDataSet();
    mappedColumns.setColumns(columns);
    columnMap = map;
    dataSet = storage;

    Column[] storageColumns = storage.getColumns();
    // Dataset columns beyond the saved map's length are new, so each one is matched by name and
    // appended.
    for (int i = map.length; i < storageColumns.length; i++) {
      addColumn(storage.getColumn(i));
    }
    initBuffers();
  }

  /**
   * Builds the map by matching dataset column names against clones of the given columns. With null
   * columns, no stored columns are set on mappedColumns.
   */
  ColumnMap(StorageDataSet storage, Column[] columns) {
    dataSet = storage;
    createDataSet();

    if (columns != null) {
      Column[] source = columns;
      columns = new Column[columns.length];

      for (int i = 0; i < columns.length; i++) {
        columns[i] = source[i].cloneColumn();
      }

      mappedColumns.setColumns(columns);
    }

    columnMap = new int[storage.getColumnCount()];

    for (int i = 0; i < columnMap.length; i++) {
      Column column = storage.getColumn(i);
      Column mapped = mappedColumns.hasColumn(column.getColumnName());
      if (mapped == null) {
        columnMap[i] = UNASSIGNED;
      }
      else if (!isCompatible(column, mapped)) {
        columnMap[i] = MISMATCH_FLAG | mapped.getOrdinal();
      }
      else {
        columnMap[i] = mapped.getOrdinal();
      }
    }
    initBuffers();
  }

  /**
   * mappedColumns only describes the stored layout, so it is marked through
   * MatrixData.setNeverOpen.
   */
  private final void createDataSet() {
    mappedColumns = new TableDataSet();
    MatrixData.setNeverOpen(mappedColumns);
  }
}
