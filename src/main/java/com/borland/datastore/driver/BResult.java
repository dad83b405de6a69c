/*
 * Provides the shared base for the driver's result sets. Subclasses supply cursor movement, column
 * lookup and the typed getters, while this class routes every name-based getter through findColumn
 * and implements the update methods on a row buffer. The buffer is an array of Variants, one per
 * column plus a trailing slot for the current row's bookmark; initRowBuffer builds it lazily on
 * the first update call, and the insert row is recognised by that trailing slot being unassigned.
 * The static helpers applyConversion and convertVariant convert a Variant in place, turning
 * ConvertVariant return codes and stream errors into SQLExceptions. Row-level operations here only
 * check the cursor position.
 */
package com.borland.datastore.driver;

import com.borland.datastore.PrintLogContext;
import com.borland.datastore.query.ConvertVariant;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public abstract class BResult {
  /**
   * Number of slots in values: the column count plus one for the bookmark slot. It stays 0 until
   * the row buffer is first built.
   */
  int variantCount;
  /**
   * Row buffer of pending column values, indexed by column number minus one. It is null until
   * initRowBuffer first runs, then reused for every later row.
   */
  Variant[] values;
  /**
   * Slot picked by the last selectColumn call; each update method writes its value here, so it is
   * only meaningful right after a select.
   */
  private Variant currentValue;
  /**
   * True while values holds an edit in progress for the current row or the insert row; when false,
   * selectColumn rebuilds the buffer through initRowBuffer.
   */
  boolean rowLoaded;
  int resultType;
  protected int concur;
  /**
   * Returned by isAfterLast; together with beforeFirst it drives the position checks in deleteRow
   * and updateRow.
   */
  boolean afterLast;
  boolean beforeFirst;
  int fetchDirection;
  /**
   * Changed only through setFetchSize, which checks it against getMaxFetchSize, or through
   * setResultAttributes, which does not.
   */
  int fetchSize;

  abstract boolean isOpen();
  abstract BResultMetaData getMetaData2() throws SQLException;
  abstract boolean seekRow(int row) throws SQLException;

  /**
   * True when var is not a BigDecimal, when scale is negative (no scale asked for), or when the
   * scales match exactly; for example 1.50 has scale 2, so it passes for 2 and fails for 3.
   */
  static boolean isScaleCompatible(Variant var, int scale) {
    return (var.getType() != Variant.BIGDECIMAL
            || scale < 0
            || var.getBigDecimal().scale() == scale) ;
  }

  /**
   * Converts var in place to type. type may also be ConvStream.HEX_MODE or WIDE_MODE. These wrap a
   * string or stream in a converting stream instead of changing the Variant type, leave a null as
   * it is, and reject any other source type.
   */
  final static void applyConversion(PrintLogContext plc, Variant var,
                                    int type, int scale) throws SQLException {
    try {
      int varType = var.getType();
      // In the two stream modes a null value is kept unchanged, and any other type that is neither
      // string nor stream raises an invalid conversion.
      if (type == ConvStream.HEX_MODE || type == ConvStream.WIDE_MODE) {
        if (varType == Variant.STRING) {
          // ConvStream's string constructor encodes the string to bytes and serves those bytes as
          // they are.
          var.setInputStream(new ConvStream(plc, type, var.getString(), null));
        } else if (varType == Variant.INPUTSTREAM) {
          var.setInputStream(new ConvStream(type, var.getInputStream()));
        } else if (!var.isNull()) {
          SqlState.invalidTypeConversion(type, varType);
        }
      } else if (type == Variant.STRING && varType == Variant.INPUTSTREAM) {
        ConvStream cs = new ConvStream(ConvStream.HEX_MODE, var.getInputStream());
        var.setString(cs.convertToString());
        cs.close();
      } else {
        convertVariant(var, type, scale);
        // When the conversion leaves a type other than the one asked for, the three cases below
        // adjust the stored value; any other mismatch is left as it is.
        if (type != var.getType()) {
          int new_var_type = var.getType();
          if (type == 17 && new_var_type == Variant.INPUTSTREAM) {
            var.setObject(var.getInputStream());       //  Set the internal variant from Inputstream
          } else if (type == 17 && new_var_type == 18) {
            var.setObject(var.getByteArray());         //  Set the internal variant from byte[]
          } else if (type == 18 && new_var_type == Variant.INPUTSTREAM) {
            // Reads the stream's content as a byte array and stores it back with its full length.
            byte[] to = var.getByteArray();
            var.setByteArray(to, to.length);
          }
        }
      }
    } catch (IOException e) {
      SqlState.ioError(plc, e);
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      SqlState.runtimeError(plc, e);
    }
  }

  public final static void convertVariant(Variant var, int type, int scale)
                                          throws SQLException {
     // varType is read before the conversion, so an error reports the original type. Return code 3
     // means the conversion is not possible and 2 means an overflow; any other code is taken as
     // success.
     int varType = var.getType();
     int rc = ConvertVariant.convertVariant(var, type, scale);
     if (rc == 3) {
          SqlState.invalidTypeConversion(type, varType);
     } else if (rc == 2) {
          SqlState.dataOverflow();
     }
  }


  /**
   * Closes the result when it is collected; a failure while closing is discarded because no caller
   * is there to receive it.
   */
  public void finalize() {
    try {
      close();
    } catch (SQLException se) {}
  }

  /**
   * Valid indexes run from 1 to the column count, because variantCount includes the bookmark slot:
   * with 3 columns variantCount is 4, index 4 is rejected and index 1 selects values[0]. The
   * buffer is built first, so a result that is not updatable fails here before any index check.
   */
  private void selectColumn(int columnIndex) throws SQLException {
    if (!rowLoaded) {
      initRowBuffer(false);
    }
    if (columnIndex < 1 || columnIndex >= variantCount) {
      SqlState.invalidTransactionState();
    }
    currentValue = values[columnIndex - 1];
  }

  private void selectColumnByName(String columnName) throws SQLException {
    selectColumn(findColumn(columnName));
  }

  /**
   * Does nothing if a buffer is already loaded, and requires CONCUR_UPDATABLE. Column slots start
   * as unassigned null, so only columns that are later updated carry values.
   */
  private void initRowBuffer(boolean insertRow) throws SQLException {
    if (!rowLoaded) {
      if (concur != ResultSet.CONCUR_UPDATABLE) {
        SqlState.unsupportedOperation();
      }
      // The array is allocated once; later rows reuse the same Variants after resetting each one,
      // including the bookmark slot.
      if (values == null) {
        variantCount = getColumnCount() + 1;
        values = new Variant[variantCount];
        for (int idx = 0; idx < variantCount; idx++) {
          values[idx] = new Variant();
        }
      } else {
        for (int idx = 0; idx < variantCount; idx++) {
          values[idx].setUnassignedNull();
        }
      }
      // An existing row records its bookmark in the last slot; on the insert row that slot stays
      // unassigned, which is how isOnInsertRow tells the two apart.
      if (!insertRow) {
        values[variantCount - 1].setLong(getBookmark());
      }
      rowLoaded = true;
    }
  }

  /**
   * Returns null when no row edit is pending, so callers can tell there is nothing to apply.
   */
  Variant[] getValues() {
    return rowLoaded ? values : null;
  }

  boolean isOnInsertRow() {
    // rowLoaded is tested first because values is null until a buffer has been built.
    return rowLoaded && values[variantCount - 1].isUnassignedNull();
  }

  abstract long getBookmark() throws SQLException;
  abstract int getColumnCount() throws SQLException;
  public boolean isAfterLast() {
    return afterLast;
  }
  public boolean isBeforeFirst() {
    return beforeFirst;
  }
  public abstract int findColumn(String columnName) throws SQLException;

  /**
   * Name-based accessors here and below resolve the column with findColumn and delegate to the
   * index-based method of the same name.
   */
  public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
    return getTimestamp(findColumn(columnName), cal);
  }

  public abstract Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException;

  public Time getTime(String columnName, Calendar cal) throws SQLException {
    return getTime(findColumn(columnName), cal);
  }

  public abstract Time getTime(int columnIndex, Calendar cal) throws SQLException;

  public Date getDate(String columnName, Calendar cal) throws SQLException {
    return getDate(findColumn(columnName), cal);
  }

  public abstract Date getDate(int columnIndex, Calendar cal) throws SQLException;

  //
  // public JDBC 2.0 methods needed for update
  //
  public void moveToCurrentRow() throws SQLException {
    // An edit of an existing row is left in place, so its pending updates survive the move.
    if (isOnInsertRow()) {
      rowLoaded = false;
    }
  }
  public void moveToInsertRow() throws SQLException {
    // Clearing the flag first forces initRowBuffer to reset every slot, discarding any edit of the
    // current row.
    rowLoaded = false;
    initRowBuffer(true);
  }
  public void cancelRowUpdates() throws SQLException {
    // Discards pending values; the buffer is reset on the next update call.
    rowLoaded = false;
  }
  public void refreshRow() throws SQLException {
    SqlState.unsupported();
  }
  public void deleteRow() throws SQLException {
    // Raises an error through SqlState when on the insert row, before the first row or after the
    // last; otherwise returns without further work in this class.
    if (isOnInsertRow()) {
      SqlState.cursorNotOpen();
    } else if (isBeforeFirst()) {
      SqlState.statementNotOpen();
    } else if (isAfterLast()) {
      SqlState.resultSetNotOpen();
    }
  }
  public void updateRow() throws SQLException {
    // Same position checks as deleteRow.
    if (isOnInsertRow()) {
      SqlState.cursorNotOpen();
    } else if (isBeforeFirst()) {
      SqlState.statementNotOpen();
    } else if (isAfterLast()) {
      SqlState.resultSetNotOpen();
    }
  }
  public void insertRow() throws SQLException {
    // Only valid after moveToInsertRow, while the bookmark slot is still unassigned.
    if (!isOnInsertRow()) {
      SqlState.statementNotPrepared();
    }
  }
  public void updateObject(String columnName, Object x) throws SQLException {
    // A scale of -1 asks for no rescaling of a BigDecimal value.
    updateObject(findColumn(columnName), x, -1);
  }
  public void updateObject(String columnName, Object x, int scale)
                    throws SQLException {
    updateObject(findColumn(columnName), x, scale);
  }
  public void updateBinaryStream(String columnName, InputStream x, int length)
                                 throws SQLException {
    selectColumnByName(columnName);
    currentValue.setInputStream(x);
  }
  public void updateAsciiStream(String columnName, InputStream x, int length)
                                throws SQLException {
    selectColumnByName(columnName);
    setAsciiText(x);
  }
  public void updateTimestamp(String columnName, Timestamp x)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setTimestamp(x);
  }
  public void updateTime(String columnName, Time x)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setTime(x);
  }
  public void updateDate(String columnName, java.sql.Date x)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setDate(x);
  }
  public void updateBytes(String columnName, byte[] x)
                           throws SQLException {
    selectColumnByName(columnName);
    // x must not be null, since its length is read before the value is stored.
    currentValue.setByteArray(x, x.length);
  }
  public void updateString(String columnName, String x)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setString(x);
  }
  public void updateBigDecimal(String columnName, BigDecimal x)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setBigDecimal(x);
  }
  public void updateDouble(String columnName, double x)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setDouble(x);
  }
  public void updateFloat(String columnName, float x)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setFloat(x);
  }
  public void updateLong(String columnName, long x)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setLong(x);
  }
  public void updateInt(String columnName, int x)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setInt(x);
  }
  public void updateShort(String columnName, short x)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setShort(x);
  }
  public void updateByte(String columnName, byte x)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setByte(x);
  }
  public void updateBoolean(String columnName, boolean x)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setBoolean(x);
  }
  public void updateNull(String columnName)
                           throws SQLException {
    selectColumnByName(columnName);
    currentValue.setAssignedNull();
  }
  public void updateObject(int columnIndex, Object x)
                    throws SQLException {
    updateObject(columnIndex, x, -1);
  }
  public void updateObject(int columnIndex, Object x, int scale)
                    throws SQLException {
    // The object is stored first, and setFromObject then sets the Variant's type from it; only a
    // BigDecimal result with a non-negative scale is rescaled, and that step can raise a data
    // overflow.
    selectColumn(columnIndex);
    currentValue.setObject(x);
    ConvertVariant.setFromObject(currentValue);
    if (currentValue.getType() == Variant.BIGDECIMAL && scale >= 0) {
      convertVariant(currentValue, Variant.BIGDECIMAL, scale);
    }
  }
  public void updateBinaryStream(int columnIndex, InputStream x, int length)
                                 throws SQLException {
    selectColumn(columnIndex);
    currentValue.setInputStream(x);
  }
  public void updateAsciiStream(int columnIndex, InputStream x, int length)
                                throws SQLException {
    selectColumn(columnIndex);
    setAsciiText(x);
  }
  /**
   * An ASCII stream is read into text, as PreparedStatement.setAsciiStream reads it.
   */
  private void setAsciiText(InputStream x) throws SQLException {
    try {
      // Reads the whole stream into memory and maps each byte to one char with ISO-8859-1, so byte
      // 0xE9 becomes 'é'; a null stream stores a null string. Read failures are reported with no
      // log context.
      currentValue.setString(x == null ? null : new String(x.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
    } catch (IOException e) {
      SqlState.ioError(null, e);
    }
  }
  public void updateTimestamp(int columnIndex, Timestamp x)
                           throws SQLException {
    selectColumn(columnIndex);
    currentValue.setTimestamp(x);
  }
  public void updateTime(int columnIndex, Time x)
                           throws SQLException {
    selectColumn(columnIndex);
    currentValue.setTime(x);
  }
  public void updateDate(int columnIndex, java.sql.Date x)
                           throws SQLException {
    selectColumn(columnIndex);
    currentValue.setDate(x);
  }
  public void updateBytes(int columnIndex, byte[] x)
                           throws SQLException {
    selectColumn(columnIndex);
    currentValue.setByteArray(x, x.length);
  }
  public void updateString(int columnIndex, String x)
                           throws SQLException {
    selectColumn(columnIndex);
    currentValue.setString(x);
  }
  public void updateBigDecimal(int columnIndex, BigDecimal x)
                           throws SQLException {
    selectColumn(columnIndex);
    currentValue.setBigDecimal(x);
  }
  public void updateDouble(int columnIndex, double x)
                           throws SQLException {
    selectColumn(columnIndex);
    currentValue.setDouble(x);
  }
  public void updateFloat(int columnIndex, float x)
                          throws SQLException {
    selectColumn(columnIndex);
    currentValue.setFloat(x);
  }
  public void updateLong(int columnIndex, long x)
                         throws SQLException {
    selectColumn(columnIndex);
    currentValue.setLong(x);
  }
  public void updateInt(int columnIndex, int x)
                        throws SQLException {
    selectColumn(columnIndex);
    currentValue.setInt(x);
  }
  public void updateShort(int columnIndex, short x)
                          throws SQLException {
    selectColumn(columnIndex);
    currentValue.setShort(x);
  }
  public void updateByte(int columnIndex, byte x)
                         throws SQLException {
    selectColumn(columnIndex);
    currentValue.setByte(x);
  }
  public void updateBoolean(int columnIndex, boolean x)
                            throws SQLException {
    selectColumn(columnIndex);
    currentValue.setBoolean(x);
  }
  public void updateNull(int columnIndex)
                         throws SQLException {
    selectColumn(columnIndex);
    currentValue.setAssignedNull();
  }

  /**
   * None of these three checks consults the row; each returns false.
   */
  public boolean rowDeleted() {
		return false;
  }
  public boolean rowInserted() {
		return false;
  }
  public boolean rowUpdated() {
		return false;
  }
  public int getConcurrency() {
		return concur;
  }

  public int getType() {
		return resultType;
  }
  public int getFetchSize() {
		return fetchSize;
  }
  public void setFetchSize(int fetchSize) throws SQLException {
		int full = getMaxFetchSize();
		// A maximum of zero or less means no upper limit: with a maximum of 100, 150 is rejected
		// and 50 accepted; with 0, any non-negative size is accepted.
		if (fetchSize < 0 || (fetchSize > full && full > 0)) {
		  SqlState.driverError();
		}
		this.fetchSize = fetchSize;
  }
  abstract int getMaxFetchSize() throws SQLException;

  public int getFetchDirection() {
		return fetchDirection;
  }
  public void setFetchDirection(int direction) throws SQLException {
		// Forward-only results accept only FETCH_FORWARD; for other result types the direction is
		// stored without further checks.
		if (resultType == ResultSet.TYPE_FORWARD_ONLY &&
				direction != ResultSet.FETCH_FORWARD) {
		  SqlState.noActiveResultSet();
		}
		fetchDirection = direction;
  }

  public BigDecimal getBigDecimal(String columnName)
                                  throws SQLException {
    return getBigDecimal(findColumn(columnName));
  }

  public abstract BigDecimal getBigDecimal(int columnIndex) throws SQLException;
  public abstract Object getObject(int columnIndex) throws SQLException;

  public Object getObject(String columnName) throws SQLException {
    return getObject(findColumn(columnName));
  }

  public String getCursorName() throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public InputStream getBinaryStream(String columnName) throws SQLException {
    return getBinaryStream(findColumn(columnName));
  }

  public InputStream getUnicodeStream(String columnName) throws SQLException {
    return getUnicodeStream(findColumn(columnName));
  }

  public InputStream getAsciiStream(String columnName) throws SQLException {
    return getAsciiStream(findColumn(columnName));
  }

  public Timestamp getTimestamp(String columnName) throws SQLException {
    return getTimestamp(findColumn(columnName));
  }

  public Time getTime(String columnName) throws SQLException {
    return getTime(findColumn(columnName));
  }

  public Date getDate(String columnName) throws SQLException {
    return getDate(findColumn(columnName));
  }

  public byte[] getBytes(String columnName) throws SQLException {
    return getBytes(findColumn(columnName));
  }

  public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
    return getBigDecimal(findColumn(columnName), scale);
  }

  public double getDouble(String columnName) throws SQLException {
    return getDouble(findColumn(columnName));
  }

  public float getFloat(String columnName) throws SQLException {
    return getFloat(findColumn(columnName));
  }

  public long getLong(String columnName) throws SQLException {
    return getLong(findColumn(columnName));
  }

  public int getInt(String columnName) throws SQLException {
    return getInt(findColumn(columnName));
  }

  public short getShort(String columnName) throws SQLException {
    return getShort(findColumn(columnName));
  }

  public byte getByte(String columnName) throws SQLException {
    return getByte(findColumn(columnName));
  }

  public boolean getBoolean(String columnName) throws SQLException {
    return getBoolean(findColumn(columnName));
  }

  public String getString(String columnName) throws SQLException {
    return getString(findColumn(columnName));
  }

  public abstract InputStream getBinaryStream(int columnIndex) throws SQLException;

  public abstract InputStream getUnicodeStream(int columnIndex) throws SQLException;

  public abstract InputStream getAsciiStream(int columnIndex) throws SQLException ;
  public abstract Timestamp getTimestamp(int columnIndex) throws SQLException;
  public abstract Time getTime(int columnIndex) throws SQLException;
  public abstract Date getDate(int columnIndex) throws SQLException;

  public abstract byte[] getBytes(int columnIndex) throws SQLException;
  public abstract BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException;
  public abstract double getDouble(int columnIndex) throws SQLException;
  public abstract float getFloat(int columnIndex) throws SQLException;
  public abstract long getLong(int columnIndex) throws SQLException;
  public abstract int getInt(int columnIndex) throws SQLException;
  public abstract short getShort(int columnIndex) throws SQLException;
  public abstract byte getByte(int columnIndex) throws SQLException;
  public abstract boolean getBoolean(int columnIndex) throws SQLException;
  public abstract String getString(int columnIndex) throws SQLException;

  public abstract boolean wasNull();
  public abstract void close() throws SQLException;

  public abstract boolean next() throws SQLException;

  /**
   * Sets all four attributes directly, without the checks that setFetchSize and setFetchDirection
   * apply.
   */
  void setResultAttributes(int resultType, int concur, int fetchDirection, int fetchSize) {
    this.resultType = resultType;
    this.concur = concur;
    this.fetchDirection = fetchDirection;
    this.fetchSize = fetchSize;
  }

}
