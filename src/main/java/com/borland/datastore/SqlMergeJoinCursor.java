/*
 * Joins two cursors sorted on the same key by walking them in step and comparing the raw encoded
 * key bytes of the current left and right rows. first() resets the row counters and lines both
 * cursors up on the first equal key. next() then moves the right cursor through a run of equal
 * keys. When the left cursor repeats a key, next() seeks the right cursor back to savedPosition to
 * replay the run. Output columns are the left projections followed by the right ones, and field
 * reads are split between the two cursors at leftColumnCount.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

// INNER JOIN  
public class SqlMergeJoinCursor extends Cursor
{
  private long rightRow;
  private long leftRow;
  private int rightOffset;
  private int leftOffset;
  /**
   * rightRow of the first right row in the current equal-key run, recorded by advanceBy; next()
   * seeks back here to pair the run with a following left row of the same key.
   */
  private long savedPosition;
  /**
   * Outcome of measureKey for the current left row: its key length in bytes, which compareKeys
   * then uses as the number of bytes to compare.
   */
  private int compareResult;
  private int keyCount;
  private boolean rightUnique;
  private boolean outerJoin;
  private int leftColumnCount;

  private Cursor leftCursor;
  private Cursor rightCursor;
  
  private Column[] columns;

  public Column[] getColumns()
  {
    return columns;
  }
  
  public void close() {
    leftCursor.close();
    rightCursor.close();
  }
  
  /**
   * Fields up to leftColumnCount come from the left cursor, the rest from the right cursor.
   */
  protected void getRowOffsets(int fieldCount)
  {
    // For example, with leftColumnCount 3 a request for 5 fields reads 3 from the left cursor and
    // 2 from the right one.
    if (fieldCount <= leftColumnCount)
      leftCursor.getRowOffsets(fieldCount);
    else {
      leftCursor.getRowOffsets(leftColumnCount);
      rightCursor.getRowOffsets(fieldCount - leftColumnCount);
    }
  }


  public void provideFieldBytes(int fieldCount, int chopCount) {
    leftCursor.provideFieldBytes(fieldCount, chopCount);
    rightCursor.provideFieldBytes(fieldCount, chopCount);
  }
 
  private final void seekRight(final long newPosition)
  {
    //
    // set positions
    //
    rightCursor.findPosition(newPosition);
    rightRow = newPosition;
    rightCursor.provideFieldBytes(0 , 0);
    rightOffset = rightCursor.descriptor.index;
    if (rightCursor.keyOffset > 0)
      rightOffset += rightCursor.keyLengthAt(rightCursor.keyOffset);
  }


  /**
   * Advances the left cursor, skipping rows with a null in a later key column.
   * Returns false at the end or when the first key column is null.
   */
  private final boolean advanceLeft()
  {
    boolean atEot;
    do {
      if (leftRow < 0)
        atEot = !leftCursor.first();
      else 
        atEot = !leftCursor.next();
      
      if (atEot)
        return false;
     
      leftRow++;
      leftCursor.provideFieldBytes(0, 0);
      leftOffset = leftCursor.descriptor.index;
      if (leftCursor.keyOffset > 0)
        leftOffset += leftCursor.keyLengthAt(leftCursor.keyOffset);
      compareResult = measureKey(leftCursor.columnCodecs, leftCursor.descriptor.source, leftOffset, leftCursor.keyOffset, keyCount);
    } while (compareResult == 0);

    return compareResult > 0;
  }
  private final boolean advanceRight()
  {
    boolean cannotAdvance;
    if (rightRow < 0)
      cannotAdvance = !rightCursor.first();
    else
      cannotAdvance = !rightCursor.next();

    if (cannotAdvance)
      return false;    
    
    rightRow++;
    rightCursor.provideFieldBytes(0, 0);    
    rightOffset = rightCursor.descriptor.index;
    if (rightCursor.keyOffset > 0)
      rightOffset += rightCursor.keyLengthAt(rightCursor.keyOffset);

    return true;
  }
  
  /**
   * Sums codec sizes over count key columns starting at offset; a field whose first byte has the
   * 0x80 bit set is null. Key fields of 4 and 6 bytes give 10, a null in the first key column
   * gives -1, and a null in a later one gives 0.
   */
  private final int  measureKey(final ColumnCodec[]codecs, final byte[] source, int offset, int keyOffset, int count) {
    final int startOffset = offset;
    final int keyLimit = keyOffset + count;
    for (int column = leftCursor.keyOffset; column < keyLimit; column++)
    {
      if ((source[offset] & 0x80) != 0) 
      {
        if (column == keyOffset) {
          return -1;
        }
        else {
          return 0;          
        }
      }
      offset += codecs[column].sizeOf(source, offset);
    }
    return offset - startOffset;
  }
  
  /**
   * Compares count bytes of both keys as unsigned values and returns the difference at the first
   * byte that differs, so 0x05 against 0x07 gives -2; a count of 0 or a full match gives 0. The
   * indexes start one before the offsets because they are pre-incremented.
   */
  private final int compareKeys(int count) {
    byte[] leftSource = leftCursor.descriptor.source;
    byte[] rightSource = rightCursor.descriptor.source;

    int l = leftOffset - 1;
    int r = rightOffset - 1;

    count += 1;
    while (--count > 0)
    {
        int cmp = (leftSource[++l] & 0xff) - (rightSource[++r] & 0xff);
        if (cmp != 0)
            return cmp;
    }
    return 0;
  }
  
  /**
   * Advances the cursor with the smaller key until both keys are equal.
   * The first key comparison is passed in.
   */
  private final boolean advanceBy(int internalCompareAmount) 
  {
    // A positive comparison means the left key is larger, so the right cursor moves; a negative
    // one moves the left cursor. Either side running out ends the join.
    while (internalCompareAmount != 0)
    {
      boolean cannotAdvance;
      if (internalCompareAmount > 0)
        cannotAdvance = !advanceRight();
      else 
        cannotAdvance = !advanceLeft();
      
      if (cannotAdvance)
        return false;
      
      internalCompareAmount = compareKeys(compareResult);
    }
    savedPosition = rightRow;
    return true;
  }

  public boolean next() {
    
    if (!advanceRight()) 
    {
      if (rightUnique) {
        return false;
      }
      if (!advanceLeft()) {
        return false;
      }
      // rightOffset still describes the last right row here, since advanceRight returned before
      // updating it.
      if (compareKeys(compareResult) != 0) {
        return false;
      }
      seekRight(savedPosition);
      return true;
    }
    
    if (outerJoin || compareKeys(compareResult) != 0) 
    {
      if (!advanceLeft()) 
        return false;
  
      int internalCompareAmount = compareKeys(compareResult);
      if (internalCompareAmount < 0 && !rightUnique) 
      {
        // back up and see if we have a match - seek moves position
        seekRight(--rightRow);
        // Equal means the new left row has the key of the previous right run, which is replayed
        // from savedPosition.
        if (compareKeys(compareResult) == 0) {
          seekRight(savedPosition);
          return true;
        }
        // No match: advanceRight returns to the row after the backed-up one, and -1 makes
        // advanceBy move the left cursor past the current left row.
        advanceRight();
        internalCompareAmount = -1;
      }
      return advanceBy(internalCompareAmount);
    }
    return true;
  }
   
  public boolean first() {
    leftRow = rightRow = -1;
    savedPosition = 0;
    
    if (advanceLeft() && advanceRight())
      return advanceBy(compareKeys(compareResult));
    
    return false;
  }
  
  /**
   * For each projected index, copies the source codec at index + keyOffset, the row variant at
   * index, and the column at index when the cursor has leading key columns, or at position i
   * otherwise. With keyOffset 2 and index 1, the codec comes from slot 3 and the column from slot
   * 1.
   */
  private final int mergeColumns(int nextColumn, Cursor cursor, int[] exprIndexes) {
    
    int keyOffset = cursor.keyOffset;
    Column[] cursorColumns = cursor.getColumns();
    ColumnCodec[] cursorCodecs = cursor.columnCodecs;
    RowVariant[] cursorVariants = cursor.rowVariants;

    boolean hasKeyColumns = keyOffset > 0;
    
    for (int i = 0; i < exprIndexes.length; i++) {
      int index = exprIndexes[i];
      columnCodecs[nextColumn] = cursorCodecs[index + keyOffset];
      rowVariants[nextColumn] = cursorVariants[index];
      columns[nextColumn] = cursorColumns[hasKeyColumns ? index : i];
      nextColumn++;
    }
    return nextColumn;
  }

  SqlMergeJoinCursor(final Cursor left, final Cursor right, int keyCount, boolean rightUnique, boolean outer,
      int[] leftExprs, int[] rightExprs)
  {
    int columnCount = leftExprs.length + rightExprs.length;
    
    columnCodecs = new ColumnCodec[columnCount];
    rowVariants = new RowVariant[columnCount];
    columns = new Column[columnCount];
    
    int nextColumn = mergeColumns(0, left, leftExprs);
    mergeColumns(nextColumn, right, rightExprs);
    
    setup(columnCodecs, rowVariants, left.encoder, left.decoder);  
    
    leftCursor = left;
    rightCursor = right;
    this.keyCount = keyCount;
    this.rightUnique = rightUnique;
    this.outerJoin = outer;
    leftColumnCount = leftExprs.length;
  }
}
