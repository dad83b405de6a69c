/*
 * Merges two index cursors sorted on the same key into a left, right or full outer join, as chosen
 * by leftOuter and rightOuter, by comparing the encoded key bytes of the current rows. next() runs
 * a state machine: it calls the step method for the current state, and each step sets the
 * following state and returns RESULT_FOUND for a row, RESULT_NONE to run another step, or
 * RESULT_CONTINUE to end. A row with no partner is produced by marking the other side null through
 * SqlHelp.setNullValues and the leftNulled/rightNulled flags, which getValue reads.
 * calcWhereClause decides each equal-key pair, and whereAccepted and whereRejected then decide
 * whether the left row or the right rows of a key group still need a null-extended row. When built
 * with the SqlHelp constructor, prepare() creates the sources and columns and has to run before
 * first().
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

public class SqlMergeOuterJoinCursor extends Cursor implements SortCursorAccess
{
  /**
   * How next() treats a step result: FOUND returns true, CONTINUE returns false, and NONE runs the
   * step for the new state.
   */
  private final static int RESULT_FOUND = 2;
  private final static int RESULT_CONTINUE = 1;
  private final static int RESULT_NONE = 0;

  /**
   * States of the merge, each mapped to one step method in next(); STATE_DONE keeps returning
   * RESULT_CONTINUE, so each later next() returns false.
   */
  private final static int STATE_RIGHT_EMIT = 11;
  private final static int STATE_LEFT_SEEK = 10;

  private final static int STATE_DONE = 9;
  private final static int STATE_RIGHT_NULLED = 8;
  private final static int STATE_LEFT_NULLED = 7;
  private final static int STATE_RIGHT_REWIND = 6;
  private final static int STATE_RIGHT_DUPLICATES = 5;
  private final static int STATE_MATCH_LOOP = 4;
  private final static int STATE_LEFT_ONLY = 3;
  private final static int STATE_EMIT = 2;
  private final static int STATE_LEFT_DUPLICATES = 1;
  private final static int STATE_START = 0;

  /**
   * Moves for advanceLeftBy and advanceRightBy: to the first row, to the next row, or staying on
   * the current row and only refreshing the offsets.
   */
  private final static int MODE_SEEK = 2;
  private final static int MODE_NEXT = 1;
  private final static int MODE_FIRST = 0;
  
  public int getMaxInline(int field) {
    return leftSource.columnCodecs[field].getEncodedLength();
  }

  /**
   * Takes the larger encoded length of both sides for the field, so the reported length covers a
   * value from either input.
   */
  public int getLength(int field) {
    return Math.max(  leftSource.columnCodecs[field].lengthAt(leftSource.columnCodecs[field].cursor.keyLengthAt(field)),
                      rightSource.columnCodecs[field].lengthAt(rightSource.columnCodecs[field].cursor.keyLengthAt(field)));
  }

  /**
   * A field counts as chopped when either side's codec is variable length.
   */
  public boolean wasChopped(int field)
  {
    return leftSource.columnCodecs[field].isVariableLength() || rightSource.columnCodecs[field].isVariableLength();
  }

  /**
   * Exchanges the inputs together with their outer flags, so an outer join on the old right side
   * becomes one on the new left side, and recomputes uniqueness for the new order.
   */
  private void swapSources() {
    swapped = true;
    IndexCursor temp = leftSource;
    leftSource = rightSource;
    rightSource = temp;
    boolean tempOuter = rightOuter;
    rightOuter = leftOuter;
    leftOuter = tempOuter;
    leftUnique = !leftSource.hasDuplicates();
    rightUnique = !rightSource.hasDuplicates();
  }
  
  /**
   * keyCount is set to the column count of the first input, which is where getValue and
   * getRowOffsets switch sides. When swapped, rightSource supplies the first block; after a swap
   * made in prepare(), that is the input given first. The arrays are reused when the column count
   * is unchanged.
   */
  private final void buildMergedColumns(int[] leftExprs, int[] rightExprs) {
    int columnCount = leftExprs.length + rightExprs.length;
    keyCount = leftExprs.length;
    
    if (columnCodecs == null || columnCodecs.length != columnCount) {
      columnCodecs = new ColumnCodec[columnCount];
      rowVariants = new RowVariant[columnCount];
      columns = new Column[columnCount];
    }
    
    int nextColumn = 0;
    if (swapped) {
      nextColumn = mergeColumns(nextColumn, rightSource, leftExprs);
      nextColumn = mergeColumns(nextColumn, leftSource, rightExprs);      
    }
    else {
      nextColumn = mergeColumns(nextColumn, leftSource, leftExprs);
      nextColumn = mergeColumns(nextColumn, rightSource, rightExprs);
    }
 
    
    setup(columnCodecs, rowVariants, leftSource.encoder, leftSource.decoder);  
  }
  
  /**
   * For blob columns, pads both codecs to the smaller of their maxLength values, so sides of 40
   * and 25 are both padded to 25.
   */
  private void alignKeyLengths() {

    int columnCount = leftSource.columnCodecs.length;
    ColumnCodec[] leftColumnCodecs = leftSource.columnCodecs;
    ColumnCodec[] rightColumnCodecs = rightSource.columnCodecs;    
    for (int i=0; i < columnCount; i++) {
      if (leftColumnCodecs[i].isBlob()) {
        int padTo = Math.min(leftColumnCodecs[i].maxLength, 
                             rightColumnCodecs[i].maxLength);
        leftColumnCodecs[i].setPadding(padTo);
        rightColumnCodecs[i].setPadding(padTo);
      }
    }
    
  }
  

  
  /**
   * Builds the working sources from the original inputs while keeping a previous swap, aligns blob
   * padding, and then works on duplicates of the prepared cursors.
   */
  public Cursor prepare() {
    
    if (swapped) {
      leftSource = (IndexCursor)originalB.prepare();
      rightSource = (IndexCursor)original.prepare();
    }
    else {
      leftSource = (IndexCursor)original.prepare();
      rightSource = (IndexCursor)originalB.prepare();
    }
    
    alignKeyLengths();
    
    leftSource = leftSource.duplicate();
    rightSource = rightSource.duplicate();
    
    int[] leftExprs, rightExprs;
    // Projection ordinals are taken by input order before this call decides on a swap.
    if (swapped) {
      leftExprs = rightSource.ordinals;
      rightExprs = leftSource.ordinals;
    }
    else {
      leftExprs = leftSource.ordinals;
      rightExprs = rightSource.ordinals;
    }

    leftUnique = !leftSource.hasDuplicates();
    rightUnique = !rightSource.hasDuplicates();
    
    // When only the left side has duplicates, the sides are exchanged so that the unique input is
    // on the left.
    if (rightUnique && !leftUnique) {
      swapSources();
    }
    
    started = false;
    buildMergedColumns(leftExprs, rightExprs);
    return this;
  }

  public void dump(Cursor cursor) {}
  
  //
  // evaluateWhere sets inWhereCheck while calling calcWhereClause, so that
  // getValue returns the row values there instead of Variant.nullVariant
  // for a nulled side.
  //
  protected boolean calcWhereClause()  { return true; }
  /**
   * A row whose left key holds a null fails without touching whereRejected. Otherwise the result
   * is recorded in whereAccepted or whereRejected, which stay set until a step clears them.
   */
  private boolean evaluateWhere() 
  {
    if (nullKeyFound)
      return false;

    inWhereCheck = true;
    boolean whereOk = calcWhereClause();
    inWhereCheck = false;

    if (whereOk)
      whereAccepted = true;
    else
      whereRejected = true;
    return whereOk;
  }

  /**
   * The condition is ((column < keyCount) ^ swapped). With keyCount 2 and no swap, column 1
   * belongs to the left source and reads as null while leftNulled is set; a swap exchanges the
   * roles.
   */
  public Variant getValue(int column) {
    if (inWhereCheck)
      return super.getValue(column);
    
    if ((column < keyCount) ^ swapped ? leftNulled : rightNulled)
      return Variant.nullVariant;
    else 
      return  super.getValue(column);
  }

  /**
   * savedKey is dropped, so saveLeftKey allocates a fresh buffer on its next use; null cursors are
   * skipped by closeCursor.
   */
  public void close() {
    savedKey = null;
    closeCursor(leftSource);
    closeCursor(rightSource);
    closeCursor(original.original);
    closeCursor(originalB.original);
  }
  
  private void closeCursor(Cursor c) {
    if (c != null)
      c.close();
  }
  
  /**
   * The first keyCount fields come from the first join input, the rest
   * from the second.
   */
  protected void getRowOffsets(int fieldCount)
  {
    // After a swap, the first output columns come from rightSource, so the split at keyCount is
    // made against it. With keyCount 2, a request for 5 fields reads 2 from the first input and 3
    // from the second.
    Cursor left = swapped ? rightSource : leftSource;
    Cursor right = swapped ? leftSource : rightSource;
    if (fieldCount <= keyCount)
      left.getRowOffsets(fieldCount);
    else {
      left.getRowOffsets(keyCount);
      right.getRowOffsets(fieldCount - keyCount);
    }
  }

  public void provideFieldBytes(int fieldCount, int chopCount) {
    leftSource.provideFieldBytes(fieldCount, chopCount);
    rightSource.provideFieldBytes(fieldCount, chopCount);
  }

  public Column[] getColumns()
  {
    return columns;
  }

  /**
   * atEot actually holds whether the cursor is on a row. The method returns false at the end or,
   * in MODE_SEEK, when the cursor is not positioned, and then leaves rightOffset unchanged.
   */
  private final boolean advanceRightBy(int mode) 
  {
    boolean atEot = false;
    switch (mode)
    {
      case MODE_FIRST:
        atEot = rightSource.first(); 
        break;
      case MODE_NEXT:  
        atEot = rightSource.next(); 
        break;
      case MODE_SEEK:  
        atEot = !rightSource.isPositioned();
        break;
    }    
    
    if (!atEot)
      return false;   
    
    rightSource.provideFieldBytes(0, 0);    
    rightOffset = rightSource.descriptor.index;
    if (rightSource.keyOffset > 0)
      rightOffset += rightSource.keyLengthAt(rightSource.keyOffset);
    
    return true;
  }
  
  private final boolean advanceLeftBy(int mode) 
  {
    boolean atEot = false;
    switch (mode)
    {
      case MODE_FIRST:
        atEot = leftSource.first();
        break;
      case MODE_NEXT:  
        atEot = leftSource.next(); 
        break;
      case MODE_SEEK:  
        atEot = !leftSource.isPositioned();
        break;
    }    
    
    if (!atEot)
      return false;   
    
    leftSource.provideFieldBytes(0, 0);
    leftOffset = leftSource.descriptor.index;
    if (leftSource.keyOffset > 0)
      leftOffset += leftSource.keyLengthAt(leftSource.keyOffset);
    // Measuring here keeps leftKeyLength and nullKeyFound in step with the left row after each
    // successful move made by this method.
    leftKeyLength = measureRowKey(leftSource.columnCodecs, leftSource.descriptor.source, leftOffset, leftSource.keyOffset, compareCount);

    return true;
  }

  /**
   * Sums codec sizes over count key columns, so fields of 4 and 6 bytes give 10. A 0x80 bit in a
   * field's first byte marks a null, which sets nullKeyFound and returns 1.
   */
  private final int measureRowKey(final ColumnCodec[]codecs, final byte[] source, 
      int offset, int keyOffset, int count) {
    int column;
    
    nullKeyFound = false;
    final int startOffset = offset;
    final int keyLimit = keyOffset + count;
    for ( column = leftSource.keyOffset; column < keyLimit; column++)
    {
      if ((source[offset] & 0x80) != 0) 
      {
        nullKeyFound = true;
        return 1;
      }
      offset += codecs[column].sizeOf(source, offset);
    }
    
    return offset - startOffset;
  }  
  
  /**
   * Compares unsigned bytes over the shorter length, and the length difference breaks a tie: {1,2}
   * against {1,2,3} gives -1, and {1,5} against {1,2,3} gives 3.
   */
  private final int compareBytes(final byte[] source1, int left, int leftLength, 
      final byte[] source2, int right, int rightLength) {

    int limit = (leftLength < rightLength ? leftLength : rightLength) + 1;
    left--;
    right--;
    while (--limit > 0)
    {
      int cmp = (source1[++left] & 0xff) - (source2[++right] & 0xff);
      if (cmp != 0)
        return cmp;
    }
    return leftLength - rightLength;
  }

  /**
   * Both lengths are savedKeyLength, so only the first savedKeyLength bytes of the right key are
   * checked.
   */
  private final boolean matchesSavedRight() {
    return compareBytes(rightSource.descriptor.source, rightOffset, savedKeyLength, savedKey, 0, savedKeyLength) == 0;
  }
  /**
   * The left row's own key length takes part in the comparison, so a key of another length never
   * matches.
   */
  private final boolean matchesSavedLeft() {
    return compareBytes(leftSource.descriptor.source, leftOffset, leftKeyLength, savedKey, 0, savedKeyLength) == 0;
  }

  private final void saveLeftKey() {
    // The buffer is grown with 10 spare bytes, so a later key up to 10 bytes longer reuses it.
    if (savedKey == null || savedKey.length < leftKeyLength) 
      savedKey = new byte[leftKeyLength + 10];
    System.arraycopy(leftSource.descriptor.source, leftOffset, savedKey, 0, leftKeyLength);
    savedKeyLength = leftKeyLength;
  }

  /**
   * A null left key compares as smaller than any right row, so stepEmit treats that left row as
   * unmatched. Otherwise both sides are compared over leftKeyLength bytes.
   */
  private final int compareKeys() {
    if (nullKeyFound)
      return -1;
    
    int compare = compareBytes(leftSource.descriptor.source, leftOffset, leftKeyLength, 
                                        rightSource.descriptor.source, rightOffset, leftKeyLength);
    if (compare != 0)
      return compare;
    return 0;
  }

  /**
   * Together with nullLeftSide and clearNullState, the flags skip repeated setNullValues calls,
   * and passing result through lets a step return in one expression.
   */
  private final int nullRightSide(int result)
  {
    if (leftNulled) {
      SqlHelp.setNullValues(leftSource, false);
      leftNulled = false;
    }
    if (!rightNulled) {
      SqlHelp.setNullValues(rightSource, true);
      rightNulled = true;
    }

    return result;
  }

  private final int nullLeftSide(int result)
  {
    if (!leftNulled) {
      SqlHelp.setNullValues(leftSource, true);
      leftNulled = true;
    }
    if (rightNulled) {
      SqlHelp.setNullValues(rightSource, false);
      rightNulled = false;
    }
    return result;
  }

  private final int clearNullState(int result) {
    if (leftNulled) {
      SqlHelp.setNullValues(leftSource, false);
      leftNulled = false;
    }
    if (rightNulled) {
      SqlHelp.setNullValues(rightSource, false);
      rightNulled = false;
    }
    return result;
  }

  /**
   * For each right row still on the saved key, evaluates the where clause against left rows of the
   * saved key from the left cursor's current position, stopping at the first pass. Returns true,
   * positioned on that right row, when a right row finds no passing left row; returns false once
   * the right cursor leaves the saved key.
   */
  private boolean collectMatches()
  {
    while (matchesSavedRight())
    {
      advanceLeftBy(MODE_SEEK);
      boolean whereTrue = false;
      boolean stillMoreRightMatches = true;
      while (!whereTrue && stillMoreRightMatches && matchesSavedLeft()) 
      {
        whereTrue = evaluateWhere();
        stillMoreRightMatches = advanceLeftBy(MODE_NEXT);   
      }
      // No left row passed for this right row, so the callers emit it with the left side null.
      if (!whereTrue)
        return true;
      advanceRightBy(MODE_NEXT);
    }
    return false;
  }

  /**
   * Reached when the left input is exhausted: a right outer join emits the current right row with
   * the left side null, and STATE_LEFT_NULLED then walks the remaining right rows.
   */
  private final int stepLeftDuplicate() {

    if (rightOuter) {
      state = STATE_LEFT_NULLED;
      return nullLeftSide(RESULT_FOUND);
    }
    else 
    {
      state = STATE_DONE;
      return RESULT_CONTINUE;
    }
  }

  /**
   * Emits each further right row the same way until the right input ends.
   */
  private final int stepRightFirst() {

    if (advanceRightBy(MODE_NEXT)) 
      return stepLeftDuplicate();
      
    else 
    {
      state = STATE_DONE;
      return RESULT_CONTINUE;
    }
  }

  //
  // state = RIGHT_EMIT
  //
  private final int stepRightNull() {
    // Reached when the right input is exhausted: a left outer join emits the current left row with
    // the right side null, and STATE_RIGHT_NULLED continues through the remaining left rows.
    if (leftOuter) {
      state = STATE_RIGHT_NULLED;
      return nullRightSide(RESULT_FOUND);
    } 
    else
    {
      state = STATE_DONE;
      return RESULT_CONTINUE;
    }
  }

  //
  // state = RIGHT_NULLED
  //
  private final int stepLeftNext() {
    if (advanceLeftBy(MODE_NEXT)) 
      return stepRightNull();
    else 
    {
      state = STATE_DONE;
      return RESULT_CONTINUE;
    }
  }

  //
  // state = RIGHT_DUPLICATES
  //
  private final int stepCompare() 
  {
    // A new left row starts with no accepted match. If the left input has ended or the row carries
    // another key, unmatched right rows of the saved group are flushed first; otherwise the row
    // repeats the last key and is paired with the right row at the current position.
    whereAccepted = false;
    if (!advanceLeftBy(MODE_NEXT)) 
    {
      return stepDuplicate(STATE_DONE);
    }
    else if (leftUnique || compareKeys() != 0) 
    {
      return stepDuplicate(STATE_RIGHT_EMIT);
    }
    // MODE_SEEK reads the right cursor's current row without moving it.
    advanceRightBy(MODE_SEEK);
    state = STATE_START;
    // This is the same decision made at each key match: a passing where clause emits the joined
    // row; a failing one emits the right row with the left side null when the left side is unique
    // and the join is right outer; otherwise the loop continues.
    if (evaluateWhere()) {
      return clearNullState(RESULT_FOUND);
    }
    else if (leftUnique && rightOuter) {
      return nullLeftSide(RESULT_FOUND);
    }
    else
      return RESULT_NONE;
  }
  
  //
  // state = LEFT_DUPLICATES
  //
  private final int stepLeftCompare() 
  {
    // Like stepCompare, but the new left row is checked against savedKey, and at the end of the
    // left input the remaining right rows are handled through STATE_LEFT_SEEK.
    whereAccepted = false;
    if (!advanceLeftBy(MODE_NEXT)) 
    {
      return stepDuplicate(STATE_LEFT_SEEK);
    }
    else if (leftUnique || !matchesSavedLeft()) 
    {
      return stepDuplicate(STATE_MATCH_LOOP);
    }
    advanceRightBy(MODE_SEEK);
    state = STATE_START;
    if (evaluateWhere()) {
      return clearNullState(RESULT_FOUND);
    }
    else if (leftUnique && rightOuter) {
      return nullLeftSide(RESULT_FOUND);
    }
    else
      return RESULT_NONE;
  }

  //
  // state = START
  //
  private final int stepLeftOuter() {

    // Moves to the next right row after a match. When the right input ends or the next right key
    // differs, the current left row is emitted with the right side null if the join is left outer
    // and none of its pairs passed; the left cursor then moves on in STATE_RIGHT_DUPLICATES or
    // STATE_LEFT_DUPLICATES.
    if (!advanceRightBy(MODE_NEXT)) {
      state = STATE_RIGHT_DUPLICATES;

      if (leftOuter && !whereAccepted) 
      {
        return nullRightSide(RESULT_FOUND);
      }
      else {
        return RESULT_NONE;
      }
    }
    else if (!rightUnique && compareKeys() == 0) 
    {
      if (evaluateWhere()) {
        return clearNullState(RESULT_FOUND);
      }
      else if (leftUnique && rightOuter) {
        return nullLeftSide(RESULT_FOUND);
      }
      else {
        return RESULT_NONE;
      }
    }
    else
    {
      state = STATE_LEFT_DUPLICATES;

      if (leftOuter && !whereAccepted)
      {
        return nullRightSide(RESULT_FOUND);
      }
      else 
      {
        return RESULT_NONE;
      }
    }
  }

  //
  // state = EMIT
  //
  private final int stepRightOnly() {

    // After a right-only row, the next right row goes back to the key comparison; if none is left,
    // the remaining left rows are handled.
    if (!advanceRightBy(MODE_NEXT)) 
      return stepRightNull();
    else 
    {
      state = STATE_MATCH_LOOP;
      return RESULT_NONE;
    }
  }

  //
  // state = LEFT_ONLY
  //
  private final int stepLeftOnly() {

    // After a left-only row, the next left row goes back to the key comparison; at the end of the
    // left input, the remaining right rows are handled.
    if (!advanceLeftBy(MODE_NEXT)) 
      return stepLeftDuplicate();
    else 
    {
      state = STATE_MATCH_LOOP;
      return RESULT_NONE;
    }
  }

  //
  // state = MATCH_LOOP
  //
  private final int stepEmit() {

    int compare;
    if (!rightUnique)
      rightSource.resetPosition();
    
    if (!leftUnique)
      leftSource.resetPosition();
    
    compare = compareKeys();
    // Walks the smaller key forward until both keys are equal. A smaller right key (compare > 0)
    // yields a left-null row in a right outer join, and a smaller left key yields a right-null row
    // in a left outer join; otherwise the smaller side just advances.
    while (compare != 0)
    {
      if (compare > 0) 
      {
        if (rightOuter) {
          state = STATE_EMIT;
          return nullLeftSide(RESULT_FOUND);
        }
        else {
          boolean cannotAdvance = !advanceRightBy(MODE_NEXT);
          if (cannotAdvance) 
            return stepRightNull();
        }
      }
      else 
      {
        if (leftOuter) {
          state = STATE_LEFT_ONLY;
          return nullRightSide(RESULT_FOUND);
        }
        else
        {
          boolean cannotAdvance = !advanceLeftBy(MODE_NEXT);
          if (cannotAdvance)
            return stepLeftDuplicate();
        }
      }
      compare = compareKeys();
    }

    // A new key group starts with neither where flag set. A left input with duplicates saves the
    // key, so later left and right rows can be matched against it.
    whereAccepted = false;
    whereRejected = false;

    if (!rightUnique)
      rightSource.close();

    if (!leftUnique) 
    {
      leftSource.close();
      saveLeftKey();
    }

    state = STATE_START;
    if (evaluateWhere()) 
    {
      return clearNullState(RESULT_FOUND);
    }
    else if (leftUnique && rightOuter) 
    {
      return nullLeftSide(RESULT_FOUND);
    } 
    else 
    {
      return RESULT_NONE;
    }
  }

  //
  // state = RIGHT_REWIND
  //
  private final int stepRightDuplicates() {

    // Continues after an emitted unmatched right row: it looks for the next one in the saved key
    // group, then skips the left rows still on the saved key and resumes in pendingState.
    if (!advanceRightBy(MODE_NEXT)) 
      return stepRightNull();
    
    if (collectMatches()) 
      return nullLeftSide(RESULT_FOUND);
    
    while (matchesSavedLeft())
      advanceLeftBy(MODE_NEXT);

    state = pendingState;
    pendingState = STATE_DONE;
    return RESULT_NONE;
  }

  //
  // Emits right rows of the saved key that matched no left row, then
  // continues in the resume state.
  //
  private final int stepDuplicate(int resume) {
    // When the left side has duplicates, the join is right outer and some pair failed the where
    // clause, collectMatches looks for a right row of the saved key with no passing left row. That
    // row is emitted with the left side null, and STATE_RIGHT_REWIND continues the search before
    // resume is entered.
    if (!leftUnique && rightOuter && whereRejected)
    {
      advanceRightBy(MODE_SEEK);
      
      if (collectMatches())
      {
        pendingState = resume;
        state = STATE_RIGHT_REWIND;
        return nullLeftSide(RESULT_FOUND);
      }
    }
    state = resume;
    return RESULT_NONE;
  }
  

  public boolean next() {
    boolean result;
    int cursorResult = RESULT_NONE;
    
    // Steps that return RESULT_NONE only change the state, so the loop runs until a row is ready
    // or the join ends.
    while (cursorResult == RESULT_NONE) 
    {
      switch (state) {
        case STATE_START:
          cursorResult = stepLeftOuter();
          break;
          
        case STATE_LEFT_DUPLICATES:
          cursorResult = stepLeftCompare();
          break;
          
        case STATE_LEFT_ONLY:
          cursorResult = stepLeftOnly();
          break;
          
        case STATE_RIGHT_DUPLICATES:
          cursorResult = stepCompare();
          break;
          
        case STATE_RIGHT_REWIND:
          cursorResult = stepRightDuplicates();
          break;
          
        case STATE_RIGHT_NULLED:
          cursorResult = stepLeftNext();
          break;
          
        case STATE_MATCH_LOOP:
          cursorResult = stepEmit();
          break;
          
        case STATE_DONE:
          cursorResult = RESULT_CONTINUE;
          break;
          
        case STATE_RIGHT_EMIT:
          cursorResult = stepRightNull();
          break;
          
        case STATE_EMIT:
          cursorResult = stepRightOnly();
          break;
          
        case STATE_LEFT_NULLED:
          cursorResult = stepRightFirst();
          break;          
          
        case STATE_LEFT_SEEK:
          cursorResult = stepLeftDuplicate();
          break;
      }
    }
    result = cursorResult == RESULT_FOUND;
    return result;
  }  
  
  /**
   * Positions both inputs on their first rows. With both present, the merge starts at
   * STATE_MATCH_LOOP; with one input empty, only the other input's rows can appear, and only if
   * that side is outer; with both empty, there are no rows.
   */
  public boolean first() {
    started = true;
    clearNullState(0);
    inWhereCheck = false;

    boolean leftOk = advanceLeftBy(MODE_FIRST);
    boolean rightOk = advanceRightBy(MODE_FIRST);

    if (leftOk && rightOk)
    {
      state = STATE_MATCH_LOOP;
      return next();
    }
    else if (!leftOk && !rightOk)
      return false;
    else if (!leftOk) {
      return (stepLeftDuplicate() == RESULT_FOUND);
    }
    else 
      return (stepRightNull() == RESULT_FOUND);
  }

  /**
   * Fills output slots from nextColumn on with the source codec at index + keyOffset, the row
   * variant at index, and the column at index, or at i when the cursor has no leading key columns;
   * returns the next free slot.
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
  
  /**
   * Takes the inputs directly, with the encoder from the left input and the decoder from the
   * right.
   */
  protected SqlMergeOuterJoinCursor(Cursor left, Cursor right, int compareCount, boolean rightOuter, boolean leftOuter,
      boolean leftUnique, boolean rightUnique, int[] leftExprs, int[] rightExprs)
  {
    int columnCount = leftExprs.length + rightExprs.length;
    columnCodecs = new ColumnCodec[columnCount];
    rowVariants = new RowVariant[columnCount];
    columns = new Column[columnCount];
    
    int nextColumn = mergeColumns(0, left, leftExprs);
    nextColumn = mergeColumns(nextColumn, right, rightExprs);
  
    setup(columnCodecs, rowVariants, left.encoder, right.decoder);  
    
    
    leftSource = (IndexCursor) left;    
    rightSource = (IndexCursor) right;

    this.compareCount = compareCount;
    this.leftUnique = leftUnique;
    this.rightUnique= rightUnique;
    this.rightOuter = rightOuter;
    this.leftOuter = leftOuter;
    this.keyCount = leftExprs.length;
  }

  /**
   * Keeps only the inputs and join flags; prepare() builds the sources, uniqueness and columns.
   */
  protected SqlMergeOuterJoinCursor(SqlHelp help, Cursor left, Cursor right, int compareCount, boolean rightOuter, boolean leftOuter)
  {
    this.originalB = right;
    this.original = left;
    this.compareCount = compareCount;
    this.rightOuter = rightOuter;
    this.leftOuter = leftOuter;
  }

  /**
   * Number of output columns from the first input, and the split point for getValue and
   * getRowOffsets.
   */
  private int keyCount;
  /**
   * Set by swapSources once leftSource holds the second input.
   */
  private boolean swapped;
  private Column[] columns;
  
  private IndexCursor leftSource;
  private IndexCursor rightSource;
  
  public Cursor originalB;
  private boolean leftUnique;
  private boolean rightUnique;
  private boolean leftOuter;
  private boolean rightOuter;

  /**
   * State to enter once STATE_RIGHT_REWIND finds no more unmatched right rows.
   */
  private int pendingState;
  private int state;

  private int rightOffset;
  private int leftOffset;
 

  private int leftKeyLength;
  
  /**
   * Key bytes of the current left duplicate group, copied by saveLeftKey; savedKeyLength counts
   * the valid bytes.
   */
  private int savedKeyLength;
  private byte savedKey[];

  /**
   * Number of key columns that measureRowKey reads.
   */
  private int compareCount;
  
  /**
   * Which side currently has its values set null through SqlHelp.setNullValues.
   */
  private boolean leftNulled;
  private boolean rightNulled;
  private boolean nullKeyFound;
  private boolean inWhereCheck;
  /**
   * Whether any pair of the current key group passed or failed the where clause.
   */
  private boolean whereAccepted;
  private boolean whereRejected;

  private boolean started;
}
