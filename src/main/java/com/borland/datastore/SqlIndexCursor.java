package com.borland.datastore;

import com.borland.datastore.query.Expr;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * A Cursor implementation to allow the rows of a table
 * to be iterated in index key order.
 */
public class SqlIndexCursor extends SqlNavCursor {
  public Object extraExprs;

  public Expr[] equis;

  public int compareCount;

  public int matchCount;

  /**
   * Lower and upper (exclusive) bounds of the most recently computed range.
   */
  long lowBound, highBound;

  private ConnectionBinding keyTree;

  /**
   * True if the index is defined to sort in descending order
   */
  boolean descending;
  boolean upperInclusive, lowerInclusive;

  /**
   * The internal row of the current position
   */
  private long currentRow;

  /**
   * Internal row of the first row of an IR range.
   */
  private long firstRow;

  /**
   * Interval list index during iteration operations.
   */
  private int rangeIndex;

  /**
   * Number of intervals in use
   */
  private int rangeCount;
  /**
   * Parallel arrays sorted by start. Entry i covers index positions from rangeStarts[i] up to but
   * not including rangeEnds[i]. Clipping can leave entries empty, and iteration skips them.
   * resetRange leaves both null for fewer than two ranges, and the single range is then held only
   * in rangeStart and endPosition.
   */
  private long[] rangeEnds, rangeStarts;
  /**
   * Total number of rows in interval list
   */
  private long rowCount, position, endPosition;

  /**
   * Base row of current interval
   */
  private long rangeStart;
  public DataStoreRowCursor indexCursor;
  /**
   * The DataStoreRowCursor holding the table rows.
   */
  DataStoreRowCursor dataCursor;

  /**
   * The owning connection
   */
  private DataStoreConnection connection;

  /**
   * The keyNames as a String array
   */
  private String[] keyNames;

  /**
   * Shares this cursor's index tree with a LockCursor.
   */
  public void initLockCursor(LockCursor ls) {
    // The lock cursor gets the index tree, not the table rows.
    ls.indexTree = indexCursor.storeTable;
  }

  /**
   * Return the maximum length of the key value by column ordinal.
   * @param i ordinal of the key column
   * @return the maximum length of the encoded byte string
   */
  public int getLength(int i) {
    return getMaxInline(i);
  }

  public int getMaxInline(int i) {
    return ((Cursor) indexCursor).keyElements[i].getEncodedLength();
  }

  public Column getTableColumn(int i) {
    String s = indexCursor.getColumns()[i].getColumnName();
    return dataCursor.dataSet.getColumn(s);
  }

  public SqlIndexCursor sqlIndexCursor() {
    return (((StoreRowState) dataCursor.storeTable).pageStream == null) ? null : this;
  }

  /**
   * @return true if the init() method has been called.
   */
  public boolean isInited() {
    return super.keyElements != null;
  }

  public void provideFieldBytes(int i, int length) {
    dataCursor.provideFieldBytes(i, length);
  }

  protected void getRowOffsets(int nLocates) {
    dataCursor.getRowOffsets(nLocates);
  }

  public long getThisInternalRow(int level) {
    return currentRow;
  }

  /**
   * Binary search for value in the first len entries of tree.
   * @return the index of value, or the index where it would be inserted
   */
  private static int searchRange(int len, long[] tree, long value) {
    int lo = 0;
    while (len > lo) {
      // + binds tighter than >>, so this is the midpoint (lo + len) / 2.
      int guess = lo + len >> 1;
      long diff = tree[guess] - value;
      if (diff == 0)
        return guess;
      if (diff > 0)
        len = guess;
      else
        lo = guess + 1;
    }
    // Not found: lo is the insertion point. Example: starts {10,20,30,40} and value 25 give 2.
    return lo;
  }

  /**
   * Clip ranges to the newly-set highBound
   * @param i index to first range to be clipped.
   */
  private void clipRanges(int i) {
    // Ranges that begin below the new highBound are now covered by the merged range, so their
    // overlap is taken out of rowCount. With highBound 50, [40,60) becomes [50,60) (-10). [30,45)
    // becomes the empty [50,50) (-15).
    while (i < rangeCount && rangeStarts[i] < highBound) {
      rowCount -= highBound - rangeStarts[i];
      rangeStarts[i] = highBound;
      if (rangeEnds[i] < highBound) {
        rowCount += highBound - rangeEnds[i];
        rangeEnds[i] = highBound;
      }
      ++i;
    }
  }

  /**
   * Compute the bounds for the given key values and add them as a range.
   * @param keys The low key values followed by the high key values
   * @param highOffset Offset of the high key values in keys
   * @param keyCount Number of key values per bound
   */
  public final void setRange(Variant[] keys, int highOffset, int keyCount) {
    DataStoreRowCursor index = indexCursor;
    // Both compute methods take the low-bound flag first, so the field lowerInclusive lands in the
    // parameter named upperInclusive.
    if (isIR)
      computeRowBounds(dataCursor, keys, keyCount, lowerInclusive, upperInclusive);
    else
      computeKeyBounds(index, keys, highOffset, keyCount, lowerInclusive, upperInclusive, descending);
    // Single-range mode: the computed bounds replace the current range instead of being merged.
    if (rangeStarts == null) {
      position = lowBound;
      rangeStart = position;
      endPosition = highBound;
      rowCount = endPosition - rangeStart;
    }
    else {
      int i = 0, k;
      if (rangeCount > 0) {
        i = searchRange(rangeCount, rangeStarts, lowBound);
        k = i - 1;
        // The previous range reaches lowBound, so it is widened rather than a new entry added.
        if (k >= 0 && rangeEnds[k] >= lowBound) {
          // Merge with low match
          if (rangeEnds[k] < highBound) {
            rowCount += highBound - rangeEnds[k];
            rangeEnds[k] = highBound; // Clip down
            clipRanges(i); // Clip up
          }
          return;
        }
        if (i < rangeCount) {
          // The arrays must have a free slot at rangeCount for this shift. resetRange sizes them
          // to the number of setRange calls.
          if (rangeStarts[i] > highBound) { // No intersection
            // Make room for the new range
            System.arraycopy(rangeStarts, i, rangeStarts, i + 1, rangeCount - i);
            System.arraycopy(rangeEnds, i, rangeEnds, i + 1, rangeCount - i);
          }
          else {
            if (rangeStarts[i] > lowBound) {
              rowCount += rangeStarts[i] - lowBound;
              rangeStarts[i] = lowBound; // Clip down
            }
            if (rangeEnds[i] < highBound) {
              rowCount += highBound - rangeEnds[i];
              rangeEnds[i] = highBound; // Clip up
              clipRanges(++i);
            }
            return;
          }
        }
      }
      // Empty bounds are never stored as a range.
      if (highBound > lowBound) {
        rangeStarts[i] = lowBound;
        rangeEnds[i] = highBound;
        rowCount += highBound - lowBound;
        ++rangeCount;
      }
    }
  }

  /**
   * Compute lowBound and highBound by searching the index for the low and high key values.
   */
  final void computeKeyBounds(DataStoreRowCursor index, Variant[] keys, int highOffset, int keyCount, boolean upperInclusive, boolean lowerInclusive, boolean invert) {
    int lowIndex = 0, highIndex = highOffset;
    long locatedRows = index.getRowCount();
    StoreRowState cursor = index.storeTable;
    // For a descending index the high keys locate the lower index position, so key sets and
    // inclusivity are swapped.
    if (invert) {
      boolean temp = upperInclusive;
      upperInclusive = lowerInclusive;
      lowerInclusive = temp;
      lowIndex = highOffset;
      highIndex = 0;
    }
    index.setRowOffset(32, -1);
    int lowCount = keyCount;
    // A bound with no usable last key drops that key and searches inclusively on the remaining
    // prefix.
    if (!hasBoundValue(index, keys, lowIndex, keyCount, false, invert)) {
      --lowCount;
      upperInclusive = true;
    }
    // No key values left: the range is open from the start of the index.
    if (lowCount == 0) {
      lowBound = 0;
    }
    else {
      index.packRowValues(null, null, keys, lowIndex, lowCount, !upperInclusive);
      int flags = cursor.locateMarked(!upperInclusive);
      lowBound = cursor.position;
      // The position moves one past the fetched entry when flag 2 is set, or, for an exclusive
      // bound only, when flag 0x200 is set.
      if ((flags & 2) != 0 || (!upperInclusive && (flags & 0x200) != 0))
        ++lowBound;
    }
    int highCount = keyCount;
    if (!hasBoundValue(index, keys, highIndex, keyCount, true, invert)) {
      --highCount;
      lowerInclusive = true;
    }
    if (highCount == 0) {
      highBound = locatedRows;
    }
    else {
      // Snapshot of the search state left by the low-bound search, so that the high-bound search
      // can be undone.
      PrefixPage layout = cursor.entryReader;
      int lastStart = layout.position;
      int lastPosition = ((ColumnDescriptor) layout).cursor;
      int lastCursor = layout.getPreviousPosition();
      int lastCount = layout.count;
      int freeStart = layout.lastKeyByte;
      int searchStamp = layout.stamp;
      long lastRow = cursor.position;
      int lastLevel = cursor.cachedEpoch;
      index.packRowValues(null, null, keys, highIndex, highCount, lowerInclusive);
      int flags = cursor.locateMarked(lowerInclusive);
      highBound = cursor.position;
      if ((flags & 2) != 0 || (lowerInclusive && (flags & 0x200) != 0))
        ++highBound;
      // The saved state is restored only if the page stamp is unchanged. Otherwise the cursor
      // generation is undone instead.
      if (layout.stamp == searchStamp) {
        layout.restoreState(searchStamp, lastCursor, lastStart, lastPosition, lastCount, freeStart);
        cursor.position = lastRow;
        cursor.cachedEpoch = lastLevel;
      }
      else
        cursor.resetCache();
    }
  }

  /**
   * Abstracts away a high/low interval check
   */
  private final boolean hasBoundValue(DataStoreRowCursor index, Variant[] keys, int column, int count, boolean high, boolean descending) {
    int column2 = column + count - 1;
    // The last key of the bound is at column + count - 1.
    if (!keys[column2].isNull())
      return true;
    // A null last key still counts only on the far side of the order (high ascending, low
    // descending) and only for a nullable column.
    return (high ^ descending) && !index.getColumns()[count - 1].isRequired();
  }

  /**
   * Compute the bounds from two internal row values.
   */
  final void computeRowBounds(DataStoreRowCursor index, Variant[] keys, int keyCount, boolean upperInclusive, boolean lowerInclusive) {
    boolean hasLower;

    DataStoreRowCursor rowIndex = ((StoreRowState) index.storeTable).keyCursor;
    if (keys[0].isNull()) {
      lowBound = 0;
      hasLower = rowIndex.first();
      firstRow = rowIndex.storeTable.cachedKey;
    }
    else {
      // A non-null low value
      long rowLimit = keys[0].getAsLong();

      hasLower = rowIndex.seekRow(rowLimit);
      firstRow = rowIndex.storeTable.cachedKey;
      lowBound = rowIndex.storeTable.position;
      // An exact match that is exclusive, or a landing row below the limit, starts the range one
      // row later, and firstRow follows it.
      if (hasLower ? !upperInclusive : firstRow < rowLimit) {
        // On the next row
        ++lowBound;
        rowIndex.next();
        firstRow = rowIndex.getThisInternalRow(0);
      }
    }
    // A unique match yields at most one row.
    if (isUnique)
      highBound = lowBound + (hasLower ? 1 : 0);
    else {
      if (keys[1].isNull())
        highBound = rowIndex.getRowCount();
      else {
        long rowLimit = keys[1].getAsLong();
        boolean hasHigher = rowIndex.seekRow(rowLimit);
        // The high bound is exclusive, hence the +1. It is taken back for an exact exclusive match
        // or a landing row past the limit.
        highBound = rowIndex.storeTable.position + 1;
        if (hasHigher ? !lowerInclusive : rowIndex.storeTable.cachedKey > rowLimit)
          --highBound;
      }
    }
    rangeStart = lowBound;
    endPosition = highBound;
  }

  final void computeUniqueBounds(DataStoreRowCursor index, Variant[] keys, int keyCount) {
    DataStoreRowCursor rowIndex = ((StoreRowState) index.storeTable).keyCursor;
    isUnique = true;
    rowIndex.setRowOffset(32, -1);
    rowIndex.packRowValues(null, null, keys, 0, keyCount, false);
    // Found: the range is the single row [0,1). Otherwise it is empty.
    if ((rowIndex.storeTable.find(rowIndex) & 0x200) == 512) {
      lowBound = 0;
      highBound = 1;
    }
    else {
      lowBound = highBound = 0;
    }
  }

  /**
   * @return an array of the column descriptors
   */
  public Column[] getColumns() {
    return dataCursor.getColumns();
  }

  /**
   * Return the number of rows
   */
  public long getEstimatedRowCount() {
    return rowCount;
  }

  public long getRowCount() {
    return rowCount;
  }

  /**
   * The keyNames as an array of strings.
   */
  public String[] getKeyColumnNames() {
    if (isIR) {
      if (keyNames == null) {
        keyNames = new String[0];
      }
    }
    else if (keyNames == null) {
      // Make an array of equi column names
      Column[] table = indexCursor.getColumns();
      // The index's last column is left out of the key names.
      keyNames = new String[table.length - 1];
      for (int i = 0; i < keyNames.length; i++)
        keyNames[i] = table[i].getColumnName();
    }
    return keyNames;
  }

  public void close() {
    // Neither cursor is closed unless flag 8 is set.
    if ((cursorFlags & 8) != 0) {
      super.close();
      dataCursor.close();
    }
  }

  /**
  * Move the current positions of the cursor.
  */
  public boolean next() {
    if (++position >= endPosition) {
      if (rangeStarts == null)
        return false;
      // Advance through the stored ranges until one holds rows. Empty ranges left by clipRanges
      // satisfy endPosition <= position and are passed over.
      for (; rangeIndex < rangeCount && endPosition <= position; position = rangeStart = rangeStarts[rangeIndex], endPosition = rangeEnds[rangeIndex++])
        ;
      if (position >= endPosition)
        return false;
    }
    indexCursor.storeTable.refreshPosition(position);
    // A separate index holds the internal row of the data row. Otherwise the data cursor is
    // already positioned.
    if (indexCursor != dataCursor) {
      currentRow = indexCursor.storeTable.cachedKey;
      dataCursor.storeTable.moveTo(currentRow); // Position data cursor on the next row
    }
    else
      currentRow = dataCursor.storeTable.cachedKey;
    dataCursor.newGen();
    return true;
  }

  public boolean first() {
    if (rangeStarts != null) {
      // Skip empty initial ranges
      for (rangeIndex = 0, rangeStart = endPosition = 0; rangeIndex < rangeCount && endPosition <= rangeStart; rangeStart = rangeStarts[rangeIndex], endPosition = rangeEnds[rangeIndex++], position = rangeStart)
        ;
    }
    // Also reached when the range list is empty or holds only empty ranges.
    if (endPosition <= rangeStart) // Nothing to return
      return false;

    // Internal-row ranges reuse firstRow from computeRowBounds, with no index reposition.
    if (isIR && rangeStarts == null) {
      dataCursor.storeTable.moveTo(firstRow);
      dataCursor.storeTable.cachedKey = firstRow;
      currentRow = firstRow;
    }
    else {
      if (isUnique) {
        currentRow = indexCursor.getThisInternalRow(0);
        dataCursor.storeTable.moveTo(currentRow);
        dataCursor.storeTable.cachedKey = currentRow;
      }
      else {
        indexCursor.storeTable.refreshPosition(rangeStart);
        if (indexCursor != dataCursor) {
          currentRow = indexCursor.getThisInternalRow(0);
          dataCursor.storeTable.moveTo(currentRow);
        }
        else
          currentRow = dataCursor.storeTable.cachedKey;
        dataCursor.storeTable.cachedKey = currentRow;
      }
    }
    dataCursor.newGen();
    // next() pre-increments, so the first call moves to rangeStart + 1.
    position = rangeStart;
    return true;
  }

  final int columnCount() {
    return dataCursor.getColumnCount();
  }

  final void copyFrom(DataStoreConnection conn, DataStoreRowCursor table, SqlIndexCursor source) {
    initCursor(conn, table, source.indexCursor, source.lowerInclusive, source.lowBound, source.upperInclusive, source.highBound, source.descending, source.isUnique);
    isEmpty = source.isEmpty;
    if (source.isIR)
      setRangeFrom(source);
    // The range arrays are shared by reference with the source cursor, not copied.
    rangeStarts = source.rangeStarts;
    rangeEnds = source.rangeEnds;
    rangeCount = source.rangeCount;
    rowCount = source.rowCount;
  }

  /**
   * Initialize the cursor, setting the flags and other valued fields.
   */
  final void initCursor(DataStoreConnection conn, DataStoreRowCursor table, DataStoreRowCursor index, boolean upperInclusive, long lowBound, boolean lowerInclusive, long highBound, boolean descending, boolean unique) {
    dataCursor = table;
    indexCursor = index;
    // The parameter named upperInclusive is the low-bound flag. copyFrom passes
    // source.lowerInclusive in that slot.
    this.lowerInclusive = upperInclusive;
    this.upperInclusive = lowerInclusive;
    this.descending = descending;
    position = lowBound;
    rangeStart = lowBound;
    endPosition = highBound;
    rowCount = highBound - lowBound;
    keyTree = ((CacheListener) table.storeTable).context;
    connection = conn;
    isUnique = unique;
    isIR = false;
    isEmpty = false;
    int columnCount = table.getColumnCount();
    ColumnCodec[] kele = new ColumnCodec[columnCount];
    RowVariant[] kvar = new RowVariant[columnCount];
    for (int col = 0; col < columnCount; ++col) {
      kvar[col] = table.getRowVariant(col);
      kele[col] = table.getKeyElement(col);
    }
    setup(kele, kvar, table.encoder, table.decoder);
  }

  final void setRangeFrom(SqlIndexCursor source) {
    firstRow = source.firstRow;
    isIR = true;
  }

  public void resetRange(int rangeCount) {
    // Release any previous ranges
    this.rangeCount = 0;
    this.rangeStarts = null;
    this.rangeEnds = null;
    // No ranges: the range is unbounded and rowCount becomes Long.MAX_VALUE.
    if (rangeCount <= 0)
      setBounds(0, 0x7FFFFFFFFFFFFFFFL);
    else {
      // The ranges are filled by setRange()
      setBounds(0, 0);
      // Exactly one range needs no arrays, because setRange writes the bounds directly.
      if (rangeCount > 1) {
        rangeStarts = new long[rangeCount];
        rangeEnds = new long[rangeCount];
      }
    }
  }

  final void setBounds(long low, long high) {
    position = low;
    rangeStart = low;
    endPosition = high;
    rowCount = high - low;
  }
}
