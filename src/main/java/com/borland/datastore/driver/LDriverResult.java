package com.borland.datastore.driver;

import com.borland.datastore.BlobStream;
import com.borland.datastore.Cursor;
import com.borland.datastore.FilterCursor;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TimeZoneUtil;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;
import com.borland.sql.SQLAdapter;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Result set over a Cursor that reads rows through lockCursor. When concurrency is
 * CONCUR_UPDATABLE the cursor carries one extra trailing column, which columnCount leaves out and
 * getBookmark reads.
 */
public class LDriverResult
    extends BResult implements SQLAdapter {
  protected PrintLogContext logContext;
  protected Cursor cursor;
  /**
   * Columns of the cursor, cached by findColumn.
   */
  private Column[] columns;

  /**
   * 0-based index of the column whose value is held in currentValue2. Row moves set it to -1 so
   * the next read always fetches again.
   */
  private int cachedColumn;

  /**
   * When a Variant is modified by a column load, the previous "currentValue"
   * needs to be preserved.  This variantCache array is allocated as needed,
   * indexed by internal column number, and is discarded when the result is
   * closed or its cursor is taken.
   */
  private Variant[] variantCache;
  private Variant currentValue2;

  private boolean hasCurrentRow;

  /**
   * True once currentValue2 has been converted away from the fetched type, so asking for a
   * different type fetches a fresh value first.
   */
  private boolean converted;

  /** If true, adapting to another calling style. */
  private boolean adaptMode;

  private int columnCount;

  /**
   * 1-based position kept beside the cursor's 0-based position; getRow narrows it to int.
   */
  private long rowNumber;
  private boolean hasRows;
  private FilterCursor lockCursor;
  /**
   * The Statement which created the ResultSet, if available.
   */
  protected LDriverStatement statement;
  public LDriverStatement stmt;

  /**
   * Return true if the cursor had rows when this result was initialized
   * @return boolean
   */
  boolean isOpen() {
    return hasRows;
  }

  BResultMetaData getMetaData2() throws SQLException {
    LDriverResultMetaData lrsmd = new LDriverResultMetaData();
    lrsmd.init(this);
    return lrsmd;
  }

  /**
   * Returns the cursor to the called, and zeros the cursor field of this Result.
   *
   * @return Cursor
   */
  public Cursor stealCursor() {
    // Clears the same state close does but leaves the cursor open; the caller owns it from here.
    Cursor closeCursor = cursor;
    cursor = null;
    currentValue2 = null;
    variantCache = null;
    columns = null;
    stmt = null;
    hasCurrentRow = false;
    beforeFirst = true;
    return closeCursor;
  }

  /**
   * Returns the bookmark number of the current row.  Used by deleteRow.
   *
   * @return long
   */
  long getBookmark() {
    // Index columnCount is the trailing column that only updatable results have, so this is
    // meaningful only for CONCUR_UPDATABLE.
    return lockCursor.getValue(columnCount).getLong();
  }

  public int getColumnCount() {
    return columnCount;
  }

  public final LDriverStatement getLDriverStatement() {
    return statement;
  }

  final int getMaxFetchSize() throws SQLException {
    return statement.getMaxRows();
  }

  /**
   * Store the existing version of the Variant at index.
   * @param index int target index
   */
  private final void cacheVariant(int index) {
    // Copies the shared value into a per-column Variant and converts that copy, leaving the
    // cursor's or insert row's Variant unchanged. Only slots that are used get allocated.
    if (variantCache == null)
      variantCache = new Variant[columnCount];

    if (variantCache[index] == null)
      variantCache[index] = new Variant();

    variantCache[index].setVariant(currentValue2);
    currentValue2 = variantCache[index];
  }

  /**
   * Loads the value of a 1-based column into currentValue2, converting it
   * to the given Variant type when that type is above 1.
   */
  private final void loadColumn(int logicalColumn, int sqlType, int scale) throws SQLException {
    // The insert row is read from getValues, so no cursor row is needed there.
    boolean insertRow = isOnInsertRow();
    if (!insertRow && (!hasCurrentRow)) {
      checkCursorState();
    }

    // Valid range is 1..columnCount, so the trailing bookmark column can never be read.
    if (logicalColumn < 1 || logicalColumn > columnCount) {
      SqlState.invalidTransactionState();
    }

    int index = logicalColumn - 1;

    try {
      /**
       * if we're not using the same columns as last time,
       * or if we're on the insertRow,
       * or if a conversion type above 1 is requested that differs from the
       * current type and we've already done a conversion
       * (which will have changed currentValue2 to a weird value,
       * and currentValue2 should be re-fetched from the cursor)
       */
      if (cachedColumn != index
          || insertRow
          || (currentValue2.getType() != sqlType && sqlType > 1 && converted)) {
        /**
         * Wherever we got currentValue2 the previous time, do it again.
         */
        currentValue2 = insertRow ? getValues()[index] : lockCursor.getValue(index);
        cachedColumn = insertRow ? -1 : index;
        converted = false;
      }

      /**
       * if the currentValue2 that we have doesn't match up with the requested sqlType
       */
      if (currentValue2.getType() != sqlType && sqlType > 1) {
        // Set before converting so a later call asking for another type goes back to the source
        // value.
        converted = true;

        if (currentValue2.getSetType() != 0 || insertRow) {
          //convert a copy so the fetched value stays unchanged
          cacheVariant(index);
        }

        if (sqlType == 17 && currentValue2.getType() == 12) {
          /**
           * If an object is requested from a stream value, turn
           * currentValue2 into a byte array object
           */
          byte[] uninstantiatedBytes = currentValue2.getByteArray();
          currentValue2.setObject(uninstantiatedBytes);
        }

        /**
         * Finally, we've done everything we should have.  Convert the
         * value to the requested type.
         */
        BResult.applyConversion(logContext, currentValue2, sqlType, scale);
      }
    }
    catch (Exception ex) {
      // Every failure, including a failed conversion, is reported as a runtime SQL error.
      SqlState.runtimeError(logContext, ex);
    }
  }

  private void checkCursorState() throws SQLException {
    if (cursor == null) {
      SqlState.resultSetHasBeenClosed();
    }
    else if (beforeFirst) {
      SqlState.statementNotOpen();
    }
    else {
      SqlState.resultSetNotOpen();
    }
  }

  //updateable rs methods
  public void deleteRow() throws SQLException {
    // Pending updates are dropped first; the bookmark is taken from the current lockCursor row
    // after the base class has run.
    cancelRowUpdates();
    super.deleteRow();
    stmt.delete(statement.getQueryEngine(), getBookmark());
  }
  public void insertRow() throws SQLException {
    super.insertRow();
    // The insert uses the pending values before cancelRowUpdates discards them.
    stmt.insert(statement.getQueryEngine(), getValues());
    cancelRowUpdates();
  }

  public void updateRow() throws SQLException {
    super.updateRow();
    Variant[] changedRow = getValues();
    // A null row from getValues sends no update.
    if (changedRow != null)
      stmt.update(statement.getQueryEngine(), changedRow);
    cancelRowUpdates();
  }

  public boolean previous() throws SQLException
  {
    if(resultType == ResultSet.TYPE_FORWARD_ONLY) {
      SqlState.noActiveResultSet();
    }

    //Move back a record, or back into the ResultSet.
    if(!beforeFirst && cursor != null) {
      rowLoaded = false;
      cachedColumn = -1;
      
      // From after-last, step onto the last row using the estimated count. With 5 rows this is
      // findPosition(4) and rowNumber 5. With no rows it ends before first.
      if(afterLast) {
        afterLast = false;
        long rowCount = cursor.getEstimatedRowCount();
        if(rowCount == 0) {
          beforeFirst = true;
          return false;
        }
        cursor.findPosition(rowCount - 1);
        rowNumber = rowCount;
        hasCurrentRow = true;
        return true;
      }
      // If prior fails the result is before first; rowNumber may then be 0, but getRow reports 0
      // there anyway.
      hasCurrentRow = cursor.prior();
      beforeFirst = !hasCurrentRow;
      rowNumber--;
      return hasCurrentRow;
    }
    return false;
  }

  public boolean relative(int rows) throws SQLException
  {
    if(resultType == ResultSet.TYPE_FORWARD_ONLY) {
      SqlState.noActiveResultSet();
    }

    /**
     * Without a current row there is nothing to move relative to.
     */
    int row = getRow();

    // A result with no current row, before first or after last, cannot move relatively.
    if(row == 0)
      return false;
    if(rows == 0)
      return true;

    return absolute(row + rows);
  }

  public boolean absolute(int row) throws SQLException
  {
    long longRow = row;

    if(resultType == ResultSet.TYPE_FORWARD_ONLY) {
      SqlState.noActiveResultSet();
    }
    
    //Move to the first, last, or any record in the ResultSet.
    if(cursor == null) {
      return false;
    }

    rowLoaded = false;
    long rc = cursor.getEstimatedRowCount();

    //Negative means get rows starting from the end.
    if(longRow < 0) {
      // Negative rows count back from the end. With rc = 10, -1 gives 10, -10 gives 1, and -11
      // gives 0, which means before first.
      longRow = rc + 1 + longRow;
    }

    if(longRow <= 0) {
      beforeFirst();
      return false;
    }

    if(longRow > rc) {
      afterLast();
      return false;
    }

    rowNumber = longRow;
    // Cursor positions are 0-based and rows are 1-based.
    cursor.findPosition(longRow - 1);
    beforeFirst = false;
    afterLast = false;
    hasCurrentRow = true;
    cachedColumn = -1;
    return true;
  }

  public int getRow()
  {
    if(beforeFirst || afterLast || cursor == null) {
      return 0;
    }
    return (int)rowNumber;
  }

  public boolean last() throws SQLException
  {
    // previous from after-last lands on the last row, or returns false for an empty result.
    afterLast();
    return previous();
  }

  public boolean first() throws SQLException
  {
    beforeFirst();
    return next();
  }

  public void afterLast() throws SQLException
  {
    if(resultType == ResultSet.TYPE_FORWARD_ONLY) {
      SqlState.noActiveResultSet();
    }

    beforeFirst = false;
    afterLast = true;
    hasCurrentRow = false;
    rowLoaded = false;
  }

  public void beforeFirst() throws SQLException
  {
    if(resultType == ResultSet.TYPE_FORWARD_ONLY) {
      SqlState.noActiveResultSet();
    }

    beforeFirst = true;
    afterLast = false;
    hasCurrentRow = false;
    rowLoaded = false;
  }

  public boolean isLast() throws SQLException
  {
    /** If either beforeFirst or afterLast is true, isLast() does not apply. */
    if (beforeFirst || afterLast || cursor == null)
      return false;

    // getCurrentPosition is 0-based, so the last row has position count - 1.
    return (cursor.getEstimatedRowCount() == (cursor.getCurrentPosition() + 1));
  }

  public boolean isFirst()
  {
    /** If either beforeFirst or afterLast is true, isFirst() does not apply. */
    if (beforeFirst || afterLast)
      return false;

    return getRow() == 1;
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
  {
    loadColumn(columnIndex, 15, -1);

    if (currentValue2.isNull())
      return null;

    Timestamp time = currentValue2.getTimestamp();
    // In adapt mode the Variant's own instance is returned and no copy is made.
    if (adaptMode)
      return time;

    /** JDBC spec requires new Timestamp instances for each call. */
    Timestamp alloc = new Timestamp(currentValue2.getAsLong());
    alloc.setNanos(time.getNanos());
    return alloc;
  }

  public Time getTime(int columnIndex, Calendar cal) throws SQLException
  {
    loadColumn(columnIndex, 14, -1);
    if (currentValue2.isNull())
      return null;
    // The calendar adjustment is made on a copy, so the column's value stays as it was read.
    Variant value = currentValue2;
    if (cal != null) {
      value = new Variant();
      value.setVariant(currentValue2);
      TimeZoneUtil.adjustTimeForTimeZone(stmt.getCon(), value, cal);
    }

    Time time = value.getTime();
    if (adaptMode)
      return time;

    /** JDBC spec requires new Time instances for each call. */
    return new Time(time.getTime());
  }

  public Date getDate(int columnIndex, Calendar cal) throws SQLException
  {
    loadColumn(columnIndex, 13, -1);
    if (currentValue2.isNull())
      return null;
    Variant value = currentValue2;
    if (cal != null) {
      value = new Variant();
      value.setVariant(currentValue2);
      TimeZoneUtil.adjustDateForTimeZone(stmt.getCon(), value, cal);
    }

    Date date = value.getDate();
    if (adaptMode)
      return date;
    /** JDBC spec requires new Date instances for each call. */
    return new Date(date.getTime());
  }

  public BigDecimal getBigDecimal(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 10, -1);
    return currentValue2.isNull() ? null : currentValue2.getBigDecimal();
  }

  /**
   * Return the index of the column with the given name, ignoring case.
   *
   * @param  colName   Name of a column in this set of data.
   * @return Column index of the data, starting at 1.
   * @exception SQLException No column found matching that name.
   */
  public int findColumn(String colName) throws SQLException
  {
    // Columns are fetched once and cached. The name match ignores case and the first match wins.
    // An unknown name is reported as an unsupported conversion.
    Column[] c = columns;
    try {
      if (c == null)
        columns = c = cursor.getColumns();

      for (int i = 0; i < c.length; i++) {
        if (colName.equalsIgnoreCase(c[i].getColumnName()))
          return i + 1;
      }
      SqlState.unsupportedConversion(colName);
      return 0;
    }
    catch (DataSetException dse) {
      SqlState.unsupportedConversion(colName);
      return 0;
    }
  }

  public Object getObject(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 17, -1);
    return currentValue2.isNull() ? null : currentValue2.getObject();
  }

  public InputStream getBinaryStream(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 12, -1);
    return currentValue2.isNull() ? null : currentValue2.getInputStream();
  }

  public InputStream getUnicodeStream(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 512, -1);
    return currentValue2.isNull() ? null : currentValue2.getInputStream();
  }

  public InputStream getAsciiStream(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 256, -1);
    return currentValue2.isNull() ? null : currentValue2.getInputStream();
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException
  {
    return getTimestamp(columnIndex, null);
  }

  public Time getTime(int columnIndex) throws SQLException
  {
    return getTime(columnIndex, null);
  }

  public Date getDate(int columnIndex) throws SQLException
  {
    return getDate(columnIndex, null);
  }

  public byte[] getBytes(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 18, -1);
    return currentValue2.isNull() ? null : currentValue2.getByteArray();
  }

  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
  {
    // The scale is set on the value returned, as a conversion to BIGDECIMAL sets it, so the
    // column's value stays as it was read.
    loadColumn(columnIndex, 10, -1);
    if (currentValue2.isNull())
      return null;
    BigDecimal value = currentValue2.getBigDecimal();
    return scale < 0 ? value : value.setScale(scale, java.math.RoundingMode.HALF_EVEN);
  }

  public double getDouble(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 7, -1);
    // Primitive getters do no null check. For SQL NULL they return the Variant's value, and
    // callers must use wasNull.
    return currentValue2.getDouble();
  }

  public float getFloat(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 6, -1);
    return currentValue2.getFloat();
  }

  public long getLong(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 5, -1);
    return currentValue2.getLong();
  }

  public int getInt(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 4, -1);
    return currentValue2.getInt();
  }

  public short getShort(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 3, -1);
    return currentValue2.getShort();
  }

  public byte getByte(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 2, -1);
    return currentValue2.getByte();
  }

  public boolean getBoolean(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 11, -1);
    return currentValue2.getBoolean();
  }

  public String getString(int columnIndex) throws SQLException
  {
    loadColumn(columnIndex, 16, -1);
    return currentValue2.isNull() ? null : currentValue2.getString();
  }

  public int getLength(int logicalColumnNumber) throws SQLException
  {
    // Type 0 asks for no conversion, because only types above 1 convert.
    loadColumn(logicalColumnNumber, 0, -1);
    if(currentValue2 == null)
      return 0;
    switch(currentValue2.getType()) {
    case 16:
      return currentValue2.getString().length();

    case 12:
      InputStream bstream = currentValue2.getInputStream();
      if(bstream instanceof BlobStream)
        return ((BlobStream)bstream).getLength();
    }
    // Used for every type other than strings and BlobStream streams.
    return 10;
  }

  boolean seekRow(int logicalColumnNumber) throws SQLException
  {
    loadColumn(logicalColumnNumber, 0, -1);

    // True when the column is SQL NULL; the value is read as stored.
    return (currentValue2 != null) ? currentValue2.isNull() : false;
  }

  /**
   * return whether the last column read was NULL
   *
   * @return true if last column read by this Result was NULL
   */
  public boolean wasNull()
  {
    // Reflects the last column loaded on this result. It is false before any load and after close.
    return (currentValue2 != null) ? currentValue2.isNull() : false;
  }

  /**
   * Closes the current cursor, and flags the resultset as no longer
   * having a current row.
   *
   * @exception SQLException a database access error occurred or the
   *            connection were closed inadvertently
   */
  public synchronized void close() throws SQLException
  {
    //Clean up logic that must occur when the result closes.
    if(cursor != null) {
      // Done only while a cursor exists, so a repeated close does nothing. If cursor.close throws,
      // the fields stay as they were.
      try {
        cursor.close();
        cursor = null;
        currentValue2 = null;
        variantCache = null;
        columns = null;
        if (stmt != null) SqlHelp.countActive(stmt.connection.getCon(), -1);
        stmt = null;
        hasCurrentRow = false;
        beforeFirst = true;
      }
      catch(DataSetException ex) {
        SqlState.genericError(logContext, ex);
      }
    }
  }

  public boolean next() throws SQLException
  {
    try {
      rowLoaded = false;
      cachedColumn = -1;

      if(!hasCurrentRow)
      {
        if (cursor == null)
          return false;

        // Without a current row and not before first, the result is after last, so next stays
        // false.
        if(!beforeFirst)
          return false;
        beforeFirst = false;

        // The first call from before-first positions on row 1.
        hasCurrentRow = lockCursor.first();
        rowNumber = 1;
      }
      else {
        hasCurrentRow = lockCursor.next();
        rowNumber++;
      }
    }
    catch(DataSetException ex) {
      SqlState.genericError(stmt.connection.logContext, ex);
    }

    //We had a current item and next didn't succeed.
    if(!hasCurrentRow) {
      afterLast = true;
      //Close the cursor once everything is finished.
      if(resultType == ResultSet.TYPE_FORWARD_ONLY) {
        // Forward-only results release their cursor as soon as the rows run out.
        close();
      }
    }
    return hasCurrentRow;
  }

  /** Implementation of SQLAdapter. */
  public void revert(int traitCode) throws SQLException
  {
    if (traitCode == 2) {
      /** Clear the adapting flag */
      adaptMode = false;
    }
  }

  public boolean adapt(int traitCode, Object contract) throws SQLException
  {
    // Trait 2 is the only trait handled; any other code returns false and leaves adaptMode as it
    // was.
    if (traitCode == 2) {
      /** Mark this ResultSet as adapting to the calling contract. */
      adaptMode = true;
      return true;
    }
    return false;
  }

  public void init(PrintLogContext logCon, LDriverStatement stmt, Cursor c,
                   int rsType, int rsConcur, int rsFetchSize,
                   int rsFetchDirection)
  {
    setResultAttributes(rsType, rsConcur, rsFetchSize, rsFetchDirection);

    statement = stmt;
    logContext = logCon;
    cursor = c;

    // Fixed when the result is initialised; later row moves do not change it.
    hasRows = cursor.getRowCount() > 0;

    //Reference the internal cursor or the cloned cursor for inital reading
    lockCursor = (stmt == null) ? c : stmt.extractLockCursor(c);

    this.beforeFirst = true;
    hasCurrentRow = false;
    this.stmt = stmt;
    // A statement's open result counts as active on its connection until it is closed.
    if (stmt != null) SqlHelp.countActive(stmt.connection.getCon(), 1);

    if(c != null) {
      // Updatable results hide the trailing bookmark column, so 6 cursor columns give 5 logical
      // columns.
      columnCount = c.getColumnCount() - (rsConcur == ResultSet.CONCUR_UPDATABLE ? 1 : 0);
    }
  }
}
