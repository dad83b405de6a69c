package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

/**
 * A Cursor implementation to iterate the rows of a table
 * that match a set of locate values.
 */
public class SqlLocateCursor extends SqlNavCursor {
  private ConnectionBinding keyTree;

  /**
   * A buffer for the encoded locate values
   */
  private byte[] keyBuffer;

  /**
   * The locate ordinals in ascending order.
   */
  private int[] sortedOrdinals;

  /**
   * The locate values in the order of sortedOrdinals
   */
  private RowVariant[] sortedValues;

  /**
   * The column ordinals to locate on
   */
  public int[] locateOrdinals;

  /**
   * The values to locate, parallel to locateOrdinals.
   */
  public RowVariant[] locateValues;

  /** 
   * The current row number
   */
  private long currentRow;

  /**
   * The owning connection
   */
  private DataStoreConnection connection;

  /**
   * The DataStoreRowCursor with the key for the locate operation
   */
  private DataStoreRowCursor seekCursor;

  /**
   * The DataStoreRowCursor holding the table rows.
   */
  private DataStoreRowCursor dataCursor;

  /**
   * The keyNames as a String array
   */
  private String[] keyNames;

  /**
   * Shares this cursor's index tree with a LockCursor.
   */
  public void initLockCursor(LockCursor ls) {
    ls.indexTree = dataCursor.storeTable;
  }

  public String[] getKeyColumnNames() {
    Column[] cols = getColumns();

    // First time initialization
    if (keyNames == null) {
      keyNames = new String[locateOrdinals.length];
      for (int i = 0; i < keyNames.length; i++) {
        // A negative ordinal stands for the internal row, not a table column.
        if (locateOrdinals[i] < 0)
          keyNames[i] = "INTERNALROW";
        else
          keyNames[i] = cols[locateOrdinals[i]].getColumnName();
      }
    }
    return keyNames;
  }

  public SqlLocateCursor sqlLocateCursor() {
    return (((StoreRowState) dataCursor.storeTable).pageStream == null) ? null : this;
  }

  public void provideFieldBytes(int i, int length) {
    dataCursor.provideFieldBytes(i, length);
  }

  protected void getRowOffsets(int nLocates) {
    dataCursor.getRowOffsets(nLocates);
  }

  /**
   * @return an array of the column descriptors
   */
  public Column[] getColumns() {
    return dataCursor.getColumns();
  }

  public void close() {
    super.close();
    dataCursor.close();
  }

  public long getThisInternalRow(int level) {
    return dataCursor.getThisInternalRow(level);
  }

  public long getRowCount() {
    long count = dataCursor.getRowCount();
    // A positive count is reported as -1, since the number of matching rows is not known.
    return count <= 0 ? count : -1;
  }

  public long getEstimatedRowCount() {
    long count = dataCursor.getRowCount();
    // One fifth of the table, at least 1. 100 rows give 20, and 3 rows give 1.
    return count > 5 ? count / 5 : 1;
  }

  public final void init() {
    int columnCount = dataCursor.getColumnCount();
    ColumnCodec[] kele = new ColumnCodec[columnCount];
    RowVariant[] kvar = new RowVariant[columnCount];
    for (int col = 0; col < columnCount; ++col) {
      kvar[col] = dataCursor.getRowVariant(col);
      kele[col] = dataCursor.getKeyElement(col);
    }
    setup(kele, kvar, ((Cursor) dataCursor).encoder, ((Cursor) dataCursor).decoder);
  }

  public boolean prior() {
    seekCursor.setRowOffset(132, -1);
    currentRow = seekCursor.storeTable.search(seekCursor, currentRow, 132, null);
    if (currentRow < 0)
      return false;
    else {
      dataCursor.newGen();
      return true;
    }
  }

  public boolean next() {
    if (++currentRow >= seekCursor.getRowCount())
      return false;
    else {
      seekCursor.setRowOffset(130, -1);
      currentRow = seekCursor.storeTable.search(seekCursor, currentRow, 130, null);
      if (currentRow < 0)
        return false;
      else {
        dataCursor.newGen();
        return true;
      }
    }
  }

  public boolean first() {
    sortOrdinals();
    allocateKeyBuffer();
    try {
      seekCursor.packRowValues(sortedOrdinals, keyBuffer, sortedValues, 0, sortedOrdinals.length, false);
    }
    catch (DataStoreException ex) {
      switch (ex.getErrorCode()) {
        // Error 2029 ends the locate with no rows instead of propagating.
        case 2029:
          currentRow = Long.MAX_VALUE;
          return false;
        default:
          throw ex;
      }
    }
    seekCursor.setRowOffset(32, -1);
    // Searches from row 0. next() and prior() continue from currentRow with their own modes, and a
    // negative result means no further match.
    currentRow = seekCursor.storeTable.search(seekCursor, 0, 32, null);
    if (currentRow < 0)
      return false;
    else {
      dataCursor.newGen();
      return true;
    }
  }

  private final void sortOrdinals() {
    // One-time sort of the locate ordinals into ascending order
    if (sortedOrdinals == null) {
      // Insertion sort that copies the arrays only on the first swap. Already-ascending input
      // leaves the sorted arrays as the very arrays passed in. {3,1,2} becomes {1,2,3}, with the
      // values moved in step.
      sortedOrdinals = locateOrdinals;
      sortedValues = locateValues;
      for (int i = 1; i < locateOrdinals.length; ++i)
        for (int j = i; j > 0 && sortedOrdinals[j] < sortedOrdinals[j - 1]; --j) {
          if (sortedOrdinals == locateOrdinals) { // One-time allocation on first swap
            sortedOrdinals = new int[locateOrdinals.length];
            sortedValues = new RowVariant[locateOrdinals.length];
            for (int k = 0; k < locateOrdinals.length; ++k) {
              sortedOrdinals[k] = locateOrdinals[k];
              sortedValues[k] = locateValues[k];
            }
          }
          int temp = sortedOrdinals[j];
          sortedOrdinals[j] = sortedOrdinals[j - 1];
          sortedOrdinals[j - 1] = temp;
          RowVariant tvar = sortedValues[j];
          sortedValues[j] = sortedValues[j - 1];
          sortedValues[j - 1] = tvar;
        }
    }
  }

  private final void allocateKeyBuffer() {
    if (keyBuffer == null) {
      int nBytes = 0;
      for (int i = 0; i < sortedOrdinals.length; ++i)
        nBytes += ((Cursor) seekCursor).keyElements[((Cursor) seekCursor).columnBase + sortedOrdinals[i]].headerLength();
      keyBuffer = new byte[nBytes];
    }
  }

  final int columnCount() {
    return dataCursor.getColumnCount();
  }

  /**
   * @param conn The owning connection
   * @param table The DataStoreRowCursor whose rows are located
   */
  SqlLocateCursor(DataStoreConnection conn, DataStoreRowCursor table, int[] locateOrdinals, RowVariant[] locateValues) {
    dataCursor = table;
    // Locate seeks go through the store's rows cursor. Rows are read through the table cursor.
    seekCursor = table.storeTable.rowCursor;
    this.locateOrdinals = locateOrdinals;
    this.locateValues = locateValues;
    keyTree = ((CacheListener) table.storeTable).context;
    connection = conn;
  }
}
