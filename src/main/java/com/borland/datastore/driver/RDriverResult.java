/*
 * Client-side cursor over a server result that reads rows in blocks. init parses the open reply
 * together with its first block. next, previous and absolute move a 1-based currentRow, and either
 * seek inside the buffered block through bufferIndexOf and seekTo, or call fetchBlock, which asks
 * the server for a new block that loadBlock parses. The column getters decode fields of the
 * current record from dataStreamReader into the one shared valueHolder, which wasNull then
 * inspects. Requests go out through streamWriter under its lock, with replies read from
 * streamReader or, for row blocks, from dataStreamReader, and close releases the server handle and
 * drops every stream reference.
 */
package com.borland.datastore.driver;

import com.borland.dx.dataset.Variant;
import com.borland.sql.SQLAdapter;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class RDriverResult extends BResult implements SQLAdapter {
  /**
   * Set from init's isLocalOwned flag, or forced on when the server reports an unknown row count;
   * close sends the release request only while it is true.
   */
  private boolean ownsHandle;
  /**
   * Buffer offset of the current block's first record, captured by loadBlock and used by seekTo to
   * jump backwards.
   */
  private int bufferOffset;
  protected RDriverStatement statement;
  private int columnCount;
  /**
   * Name list cached by findColumn; columnCount is the number of valid entries.
   */
  private String[] columnNames;
  int pendingRowCount;
  /**
   * Row number the current block was fetched at; with reverseBlock set the block covers the rows
   * ending at it, otherwise the rows starting at it.
   */
  private long blockStartRow;
  /**
   * 1-based cursor row; getRow reports it only while neither beforeFirst nor afterLast is set.
   */
  long currentRow;
  /**
   * Total rows, or Long.MAX_VALUE when the server sent a negative count, until a final block
   * reveals the real count.
   */
  long rowCount;
  /**
   * Index within the current block of the record dataStreamReader is at.
   */
  private long streamPosition;
  private int blockSize;
  private boolean reverseBlock;
  /**
   * True while currentRow names a real row; false before the first move, after beforeFirst or
   * afterLast, and after running off either end.
   */
  private boolean positioned;
  /**
   * Kept so that init can turn on variant caching for a data reader that did not yet exist when
   * adapt ran.
   */
  private boolean adaptedForUpdates;
  private Variant[] pendingRowValues;
  /**
   * Shared by every getter, so each fetch overwrites it and wasNull reflects only the most recent
   * read.
   */
  private Variant valueHolder;
  /**
   * Server result handle; -1 once closed or reset.
   */
  protected int handle;
  protected StreamReader streamReader;
  protected StreamReader dataStreamReader;
  protected StreamWriter streamWriter;
  private boolean isClosed;

  /**
   * An unknown count is stored as Long.MAX_VALUE, so such a result also counts as open.
   */
  boolean isOpen() { return this.rowCount > 0L; }

  final RDriverStatement owningStatement() { return this.statement; }

  /**
   * Builds a fresh metadata object on every call, which costs at least one server round trip.
   */
  BResultMetaData getMetaData2() throws SQLException {
    RDriverResultMetaData rs = new RDriverResultMetaData();
    rs.init(this);
    return rs;
  }

  final int getMaxFetchSize() throws SQLException { return this.statement.getMaxRows(); }

  /**
   * The hidden column exists only when init was given concurrency 1008; its value is what
   * deleteRow sends to name the row.
   */
  long getBookmark() throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    // the bookmark is stored in the hidden column after the visible ones
    this.dataStreamReader.fetchField(this.dataStreamReader.paramCount + 1, -1, -1, this.valueHolder, null);
    return this.valueHolder.getLong();
  }

  int getColumnCount() throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    return this.dataStreamReader.paramCount;
  }

  /**
   * Drops the handle and readers, but unlike close sends nothing and leaves streamWriter set.
   */
  final void resetState() {
    this.handle = -1;
    this.dataStreamReader = null;
    this.streamReader = null;
    this.valueHolder = null;
  }

  private final void awaitResponse() throws SQLException { this.streamReader.request(); }

  private final void sendRequest() throws SQLException { this.streamWriter.send(); }

  /**
   * Resolves a name to a 1-based index by a case-insensitive linear search, so with duplicate
   * names the first wins; for example names ID and Name with "name" give 2. The list is loaded
   * once per result.
   */
  public int findColumn(String columnName) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    if (this.columnNames == null) {
      // A statement that was not server-prepared and already holds a name list lends it, which
      // avoids a round trip.
      if ((this.statement != null) && (!this.statement.serverPrepared) && (this.statement.reservedNames != null)) {
        this.columnNames = this.statement.reservedNames;
        this.columnCount = this.statement.reserved;
      }
      else {
        // The reply is the count followed by every column name; the list is stored back on the
        // statement so its later results can reuse it.
        synchronized (this.streamWriter) {
          this.streamWriter.writeReq((byte) 11);
          this.streamWriter.writeInt(this.handle);
          this.streamWriter.writeString(this.streamReader, columnName);
          sendRequest();
          awaitResponse();
          this.columnCount = this.streamReader.readInt32();
          this.columnNames = new String[this.columnCount];
          for (int i = 0; i < this.columnCount; i++) {
            this.columnNames[i] = this.streamReader.readString();
          }
        }
        if (this.statement != null) {
          this.statement.reserved = this.columnCount;
          this.statement.reservedNames = this.columnNames;
        }
      }
    }
    for (int i = 0; i < this.columnCount; i++) {
      if (columnName.equalsIgnoreCase(this.columnNames[i]))
        return i + 1;
    }
    // An unknown name ends in this error call; the 0 below is reached only if it returns.
    SqlState.unsupportedConversion(columnName);
    return 0;
  }

  /**
   * Writes the count, then a type byte and the value for each of the first aCount entries, so
   * aValues must hold at least that many.
   */
  private void writeValues(Variant[] aValues, int aCount) throws SQLException {
    this.streamWriter.writeInt(aCount);
    for (int i = 0; i < aCount; i++) {
      this.streamWriter.write(aValues[i].getType());
      this.streamWriter.writeVariant(this.streamReader, aValues[i]);
    }
  }

  /**
   * Pending edits are dropped first; the delete request names the current row by its bookmark and
   * is addressed to the statement's handle, not this result's.
   */
  public void deleteRow() throws SQLException {
    cancelRowUpdates();
    super.deleteRow();
    synchronized (this.streamWriter) {
      this.streamWriter.writeReq((byte) 42);
      this.streamWriter.writeInt(this.statement.getHandle());
      this.streamWriter.writeLong(getBookmark());
      sendRequest();
      awaitResponse();
    }
  }

  /**
   * super.insertRow runs first, then the values it leaves in getValues are sent; the edit buffer
   * is cleared only after the server replies.
   */
  public void insertRow() throws SQLException {
    super.insertRow();
    Variant[] values = getValues();
    synchronized (this.streamWriter) {
      this.streamWriter.writeReq((byte) 40);
      this.streamWriter.writeInt(this.statement.getHandle());
      writeValues(values, this.variantCount);
      sendRequest();
      awaitResponse();
    }
    cancelRowUpdates();
  }

  /**
   * Sends nothing when there are no pending values, but still clears the edit buffer.
   */
  public void updateRow() throws SQLException {
    super.updateRow();
    Variant[] values = getValues();
    if (values != null) {
      synchronized (this.streamWriter) {
        this.streamWriter.writeReq((byte) 41);
        this.streamWriter.writeInt(this.statement.getHandle());
        writeValues(values, this.variantCount);
        sendRequest();
        awaitResponse();
      }
    }
    cancelRowUpdates();
  }

  /**
   * Returns false without moving when beforeFirst is already set; coming from afterLast it jumps
   * to rowCount, otherwise it steps back one row. A buffer miss fetches a forward block starting
   * at the new row.
   */
  public boolean previous() throws SQLException {
    if (this.resultType == 1003) {
      SqlState.noActiveResultSet();
    }
    if ((this.streamWriter == null) || (this.handle < 0)) {
      return false;
    }
    this.rowLoaded = false;
    synchronized (this.streamWriter) {
      if (!this.positioned) {
        if (this.beforeFirst) {
          return false;
        }
        this.afterLast = false;
        this.currentRow = this.rowCount;
      }
      else {
        this.currentRow -= 1L;
      }
      // Reaching row 0 means the cursor left the front, which sets beforeFirst.
      this.positioned = (this.currentRow >= 1L);
      if (this.positioned) {
        long index = bufferIndexOf(this.currentRow);
        if (index >= 0L)
          seekTo(index);
        else
          fetchBlock(false);
      }
      else {
        this.beforeFirst = true;
      }
      return this.positioned;
    }
  }

  /**
   * Works from getRow, so it returns false when the cursor is on no row; from row 5, relative(-2)
   * calls absolute(3), and relative(0) returns true without moving.
   */
  public boolean relative(int rows) throws SQLException {
    if (this.resultType == 1003) {
      SqlState.noActiveResultSet();
    }
    int crow = getRow();
    if (crow == 0) {
      return false;
    }
    if (rows != 0) {
      return absolute(crow + rows);
    }
    return true;
  }

  public boolean absolute(int aRow) throws SQLException {
    long row = aRow;
    if (this.resultType == 1003) {
      SqlState.noActiveResultSet();
    }
    if ((this.streamWriter == null) || (this.handle < 0)) {
      return false;
    }
    this.rowLoaded = false;
    // negative rows count back from the end
    if (row < 0) {
      // With rowCount 10, -1 maps to row 10 and -11 maps to 0, which places the cursor before the
      // first row.
      row = this.rowCount + 1L + row;
    }
    if (row <= 0L) {
      beforeFirst();
      return false;
    }
    if (row > this.rowCount) {
      afterLast();
      return false;
    }
    // A buffered row is reached by seeking, and setting currentRow here makes the fetch below
    // skip.
    long index = bufferIndexOf(row);
    if (index >= 0L) {
      seekTo(index);
      this.currentRow = row;
    }
    // Otherwise currentRow takes the target row (the >= 0 test always holds because row is
    // positive) and a block is fetched at it, reversed when fetchDirection is 1001.
    if ((this.currentRow != row) && (
      (this.currentRow = row) >= 0L)) {
      fetchBlock(this.fetchDirection == 1001);
      // The fetched block may be the final one, in which case loadBlock lowers rowCount, possibly
      // below row.
      if (row > this.rowCount) {
        afterLast();
        return false;
      }
    }
    this.beforeFirst = false;
    this.afterLast = false;
    this.positioned = true;
    return true;
  }

  /**
   * Moves dataStreamReader to record aRow of the block: backwards by a direct seek from
   * bufferOffset, forwards by skipping the rest of each record in turn, and not at all when it is
   * already there.
   */
  private final void seekTo(long aRow) {
    if (aRow < this.streamPosition) {
      this.dataStreamReader.seekRecord(aRow, this.bufferOffset);
      this.streamPosition = aRow;
    }
    else {
      while (aRow > this.streamPosition) {
        this.dataStreamReader.skipRemainingFields();
        this.streamPosition += 1L;
      }
    }
  }

  // Position of the row within the current block, or -1 if it is not buffered.
  private final long bufferIndexOf(long aRow) {
    // A reversed block fetched at 20 with 5 rows covers rows 16 to 20, and row 18 is index 2; a
    // forward block at 11 with 5 rows covers 11 to 15, and row 13 is index 2.
    if (this.reverseBlock) {
      if ((aRow > this.blockStartRow - this.blockSize) && (aRow <= this.blockStartRow)) {
        return this.blockStartRow - aRow;
      }
    }
    else if ((aRow >= this.blockStartRow) && (aRow < this.blockStartRow + this.blockSize))
      return aRow - this.blockStartRow;
    return -1L;
  }

  public int getRow() {
    return ((this.beforeFirst) || (this.afterLast)) ? 0 : (int)this.currentRow;
  }

  /**
   * previous from the afterLast state lands on rowCount.
   */
  public boolean last() throws SQLException {
    afterLast();
    return previous();
  }

  public boolean first() throws SQLException {
    beforeFirst();
    return next();
  }

  /**
   * Only sets flags; the next call to next or previous does the positioning and any fetch.
   */
  public void afterLast() throws SQLException {
    if (this.resultType == 1003) {
      SqlState.noActiveResultSet();
    }
    this.beforeFirst = false;
    this.afterLast = true;
    this.positioned = false;
    this.rowLoaded = false;
  }

  public void beforeFirst() throws SQLException {
    if (this.resultType == 1003) {
      SqlState.noActiveResultSet();
    }
    this.beforeFirst = true;
    this.afterLast = false;
    this.positioned = false;
    this.rowLoaded = false;
  }

  public boolean isLast() { 
	  return ((!this.beforeFirst) && (!this.afterLast) && (this.currentRow == this.rowCount)); 
  }

  public boolean isFirst() { 
	  return ((!this.beforeFirst) && (!this.afterLast) && (this.currentRow == 1L)); 
  }

  /**
   * Each getter follows the same path: fetchField decodes column columnIndex of the current record
   * into valueHolder with a type code, and getters that return objects map a null field to null.
   */
  public Timestamp getTimestamp(int columnIndex, Calendar aCalendar) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    Variant value = this.dataStreamReader.fetchField(columnIndex, 15, -1, this.valueHolder, aCalendar);
    return value.isNull() ? null : value.getTimestamp();
  }

  public Time getTime(int columnIndex, Calendar aCalendar) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    Variant value = this.dataStreamReader.fetchField(columnIndex, 14, -1, this.valueHolder, aCalendar);
    return value.isNull() ? null : value.getTime();
  }

  public Date getDate(int columnIndex, Calendar aCalendar) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    Variant value = this.dataStreamReader.fetchField(columnIndex, 13, -1, this.valueHolder, aCalendar);
    return value.isNull() ? null : value.getDate();
  }

  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 10, -1, this.valueHolder, null);
    return this.valueHolder.isNull() ? null : this.valueHolder.getBigDecimal();
  }

  public Object getObject(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 17, -1, this.valueHolder, null);
    return this.valueHolder.isNull() ? null : this.valueHolder.getObject();
  }

  /**
   * Stream getters return the Variant's stream with no null check.
   */
  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 12, -1, this.valueHolder, null);
    return this.valueHolder.getInputStream();
  }

  public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 512, -1, this.valueHolder, null);
    return this.valueHolder.getInputStream();
  }

  public InputStream getAsciiStream(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 256, -1, this.valueHolder, null);
    return this.valueHolder.getInputStream();
  }

  /**
   * The one-argument date and time getters pass a null Calendar.
   */
  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    return getTimestamp(columnIndex, null);
  }

  public Time getTime(int columnIndex) throws SQLException {
    return getTime(columnIndex, null);
  }

  public Date getDate(int columnIndex) throws SQLException {
    return getDate(columnIndex, null);
  }

  public byte[] getBytes(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 18, -1, this.valueHolder, null);
    return this.valueHolder.isNull() ? null : this.valueHolder.getByteArray();
  }

  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 10, scale, this.valueHolder, null);
    return this.valueHolder.isNull() ? null : this.valueHolder.getBigDecimal();
  }

  /**
   * Primitive getters return the Variant's value even for a null field, so callers check wasNull
   * afterwards.
   */
  public double getDouble(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 7, -1, this.valueHolder, null);
    return this.valueHolder.getDouble();
  }

  public float getFloat(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 6, -1, this.valueHolder, null);
    return this.valueHolder.getFloat();
  }

  public long getLong(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 5, -1, this.valueHolder, null);
    return this.valueHolder.getLong();
  }

  public int getInt(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 4, -1, this.valueHolder, null);
    return this.valueHolder.getInt();
  }

  public short getShort(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 3, -1, this.valueHolder, null);
    return this.valueHolder.getShort();
  }

  public byte getByte(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 2, -1, this.valueHolder, null);
    return this.valueHolder.getByte();
  }

  public boolean getBoolean(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 11, -1, this.valueHolder, null);
    return this.valueHolder.getBoolean();
  }

  public String getString(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 16, -1, this.valueHolder, null);
    return this.valueHolder.isNull() ? null : this.valueHolder.getString();
  }

  /**
   * Type 12 is the code getBinaryStream requests and 16 the one getString requests; for these the
   * result is the blob length or the character count, and every other type reports 10.
   */
  public int getLength(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 0, -1, this.valueHolder, null);
    if (this.valueHolder == null) {
      return 0;
    }
    switch (this.valueHolder.getType()) {
      case 12:
        return ((RBlobStream)this.valueHolder.getInputStream()).getLength();
      case 16:
        return this.valueHolder.getString().length();
    }
    return 10;
  }

  /**
   * Returns whether the column of the current record is null, reading it with type code 0 as
   * getLength does.
   */
  boolean seekRow(int columnIndex) throws SQLException {
    if (this.dataStreamReader == null) {
      SqlState.resultSetHasBeenClosed();
    }
    this.dataStreamReader.fetchField(columnIndex, 0, -1, this.valueHolder, null);
    return this.valueHolder.isNull();
  }

  /**
   * False before any read and after close, because valueHolder is null then.
   */
  public boolean wasNull() {
    return this.valueHolder != null ? this.valueHolder.isNull() : false;
  }

  /**
   * A second close does nothing because the first nulls streamWriter. The release request is sent
   * without waiting for a reply, and the finally block clears state even if sending fails; the
   * lock is taken on a local copy because the field is nulled inside it.
   */
  public void close() throws SQLException {
    StreamWriter writer = this.streamWriter;
    if (writer == null) {
      return;
    }
    synchronized (writer) {
      if (writer != null) {
        try {
          if ((this.ownsHandle) && (this.handle >= 0) && (!this.streamWriter.isClosed())) {
            this.streamWriter.writeReq((byte) 10);
            this.streamWriter.writeInt(this.handle);
            this.streamWriter.send();
          }
        }
        finally {
          this.currentRow = 0L;
          this.streamWriter = null;
          this.handle = -1;
          this.dataStreamReader = null;
          this.streamReader = null;
          this.valueHolder = null;
        }
      }
    }
  }

  /**
   * Unlike the scrolling methods this does not check the result type, so forward-only results can
   * use it; from an unpositioned state it starts at row 1 unless afterLast is set.
   */
  public boolean next() throws SQLException {
    if ((this.streamWriter == null) || (this.handle < 0)) {
      return false;
    }
    this.rowLoaded = false;
    synchronized (this.streamWriter) {
      if (!this.positioned) {
        if (this.afterLast) {
          return false;
        }
        this.beforeFirst = false;
        this.currentRow = 1L;
      }
      else {
        this.currentRow += 1L;
      }
      // rowCount may still be Long.MAX_VALUE here, and then only a final block can stop the
      // cursor.
      this.positioned = (this.currentRow <= this.rowCount);
      if (this.positioned) {
        long index = bufferIndexOf(this.currentRow);
        if (index >= 0L)
          seekTo(index);
        else {
          fetchBlock(false);
        }
      }
      // loadBlock clears positioned when the row proves to be past the end. A forward-only result closes
      // itself once it runs past the end.
      if (!this.positioned) {
        this.afterLast = true;
        if (this.resultType == 1003) {
          close();
        }
      }
      return this.positioned;
    }
  }

  // A non-positive block size marks the last block and fixes the total row count.
  private final void loadBlock(boolean isReversed) {
    // For example, a final block read at currentRow 41 with size -5 gives rowCount 45; with size 0
    // it gives 40, so row 41 lies past the end.
    this.blockSize = this.dataStreamReader.readShort();
    this.bufferOffset = this.dataStreamReader.getBufferOffset();
    if (this.blockSize <= 0) {
      this.blockSize = (-this.blockSize);
      this.rowCount = (this.currentRow + this.blockSize - 1L);
      if (this.currentRow > this.rowCount) {
        this.positioned = false;
      }
    }
    // From here the block's records count from streamPosition 0, matching blockStartRow.
    this.dataStreamReader.markPosition(true);
    this.blockStartRow = this.currentRow;
    this.streamPosition = 0L;
    this.reverseBlock = isReversed;
  }

  /**
   * Requests a block starting at zero-based row currentRow - 1 and reads the reply into
   * dataStreamReader rather than streamReader; loadBlock parses it after the lock is released.
   */
  private void fetchBlock(boolean isReversed) throws SQLException {
    synchronized (this.streamWriter) {
      this.streamWriter.writeReq((byte) 9);
      this.streamWriter.writeInt(this.handle);
      this.streamWriter.writeLong(this.currentRow - 1L);
      // fetchSize is used only when it lies between 1 and 126, and any other value sends 127; for
      // example 50 sends 50, while 0 or 500 send 127.
      this.streamWriter.write((this.fetchSize > 0) && (this.fetchSize < 127) ? this.fetchSize : 127);
      this.streamWriter.writeBoolean(isReversed);
      this.streamWriter.send();
      this.dataStreamReader.seekToLimit();
      this.dataStreamReader.request();
    }
    loadBlock(isReversed);
  }

  /**
   * Only level 2 has an effect: it turns variant caching off on the data reader.
   */
  public void revert(int aLevel) throws SQLException {
    if (aLevel == 2) {
      this.adaptedForUpdates = false;
      this.dataStreamReader.setCacheVariants(false);
    }
  }

  /**
   * Level 2 turns variant caching on and is remembered for init, level 1 is accepted with no
   * change, and any other level is refused.
   */
  public boolean adapt(int aLevel, Object aHint) throws SQLException {
    if (aLevel == 2) {
      this.adaptedForUpdates = true;
      if (this.dataStreamReader != null)
        this.dataStreamReader.setCacheVariants(true);
      return true;
    }
    if (aLevel == 1) {
      return true;
    }
    return false;
  }

  /**
   * Expects the open reply in aResponseReader and reads it in this order: row count, an ignored
   * int, the column count, one type byte per column, and then the first block of rows, which is
   * handed to aDataReader.
   */
  public void init(RDriverStatement aStmt, StreamWriter aRequestWriter, StreamReader aResponseReader, StreamReader aDataReader, int aHandle, int inRestype, int inRescook, int inFetchdir, int inFetchsize, boolean isLocalOwned)
  {
    setResultAttributes(inRestype, inRescook, inFetchdir, inFetchsize);
    this.statement = aStmt;
    this.streamWriter = aRequestWriter;
    this.streamReader = aResponseReader;
    this.dataStreamReader = aDataReader;
    this.handle = aHandle;
    this.beforeFirst = true;
    // loadBlock overwrites this at the end of init.
    this.blockStartRow = 9223372036854775807L;
    this.ownsHandle = isLocalOwned;
    // A negative count means the total is not yet known; the server handle is then released on
    // close regardless of isLocalOwned.
    this.rowCount = aResponseReader.readInt64();
    if (this.rowCount < 0L) {
      this.ownsHandle = true;
    }
    aResponseReader.readInt32();
    int count = aResponseReader.readInt32();
    this.valueHolder = new Variant();
    int[] types = new int[count];
    for (int i = 0; i < count; i++) {
      types[i] = aResponseReader.read();
    }
    aDataReader.fieldTypes = types;
    aDataReader.fieldCount = count;
    // updatable results carry an extra hidden bookmark column
    aDataReader.paramCount = (count - (inRescook == 1008 ? 1 : 0));
    aDataReader.blobStream = new RBlobStream(this, aRequestWriter, this.handle);
    if (this.adaptedForUpdates) {
      aDataReader.setCacheVariants(true);
    }
    // The rest of the reply is the first block, so the first next call finds row 1 at buffer index
    // 0 without a fetch.
    aResponseReader.transferBuffer(aDataReader);
    // The count becomes Long.MAX_VALUE before loadBlock runs, so a final first block can still set
    // the real count.
    if (this.rowCount < 0L) {
      this.rowCount = 9223372036854775807L;
    }
    this.currentRow = 1L;
    loadBlock(false);
  }
}
