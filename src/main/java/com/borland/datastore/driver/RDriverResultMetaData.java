/*
 * Column metadata for an RDriverResult, loaded from the server when init runs. One request returns
 * a record per column with name, type, precision, scale, flags and label. When the statement asked
 * for key info, a second request returns the schema, the table and one string per column, kept in
 * rowLabels. For updatable results the hidden last column is dropped by lowering columnCount,
 * while the arrays keep their full length.
 */
package com.borland.datastore.driver;

import java.sql.SQLException;

public class RDriverResultMetaData extends BResultMetaData {
  private String[] rowLabels;
  private String schemaName;
  private String tableName;
  private String[] columnLabels;
  private String[] columnNames;
  private int[] columnPrecisions;
  private int[] columnScales;
  private int[] columnTypes;

  /**
   * Takes a 1-based column and returns an empty string when the labels were not loaded or the
   * column is out of range.
   */
  String getTypeName(int column)
    throws SQLException
  {
    return (this.rowLabels == null) || (column <= 0) || (column > this.rowLabels.length) ? "" : this.rowLabels[toIndex(column)];
  }

  /**
   * The column argument is ignored; this and getSchemaName return null unless loadColumnNames ran.
   */
  public String getTableName(int column)
    throws SQLException
  {
    return this.tableName;
  }

  public String getSchemaName(int column)
  {
    return this.schemaName;
  }

  /**
   * These accessors index the arrays directly, so callers pass an array index rather than a
   * 1-based column.
   */
  String getClassName(int column) { return this.columnLabels[column]; }

  String getName(int column) {
    return this.columnNames[column];
  }

  int getPrecisionOf(int column) {
    return this.columnPrecisions[column];
  }

  int getScaleOf(int column) {
    return this.columnScales[column];
  }

  int getInternalType(int column) {
    return this.columnTypes[column];
  }

  /**
   * Relies on loadColumnMetaData having sized columnNames first, and reads one string per column,
   * any hidden column included.
   */
  private void loadColumnNames(StreamWriter aRequestWriter, StreamReader aResponseReader, int aResultHandle)
    throws SQLException
  {
    synchronized (aRequestWriter) {
      aRequestWriter.writeReq((byte) 52);
      aRequestWriter.writeInt(aResultHandle);
      aRequestWriter.send();
      aResponseReader.request();
      int count = this.columnNames.length;
      this.rowLabels = new String[count];
      this.schemaName = aResponseReader.readString();
      this.tableName = aResponseReader.readString();
      for (int i = 0; i < count; i++)
        this.rowLabels[i] = aResponseReader.readString();
    }
  }

  private void loadColumnMetaData(StreamWriter aRequestWriter, StreamReader aResponseReader, int aResultHandle, boolean aAdjust) throws SQLException
  {
    synchronized (aRequestWriter) {
      aRequestWriter.writeReq((byte) 12);

      aRequestWriter.writeInt(aResultHandle);
      aRequestWriter.send();
      aResponseReader.request();

      this.columnCount = aResponseReader.readInt32();
      this.columnTypes = new int[this.columnCount];
      this.columnScales = new int[this.columnCount];
      this.flags = new int[this.columnCount];
      this.columnPrecisions = new int[this.columnCount];
      this.columnNames = new String[this.columnCount];
      this.columnLabels = new String[this.columnCount];

      for (int i = 0; i < this.columnCount; i++) {
        // each column record is length-prefixed; jump to its end afterwards
        int offset = aResponseReader.readRelativeOffset();
        this.columnNames[i] = aResponseReader.readString();
        this.columnTypes[i] = aResponseReader.readInt32();
        this.columnPrecisions[i] = aResponseReader.readInt32();
        this.columnScales[i] = aResponseReader.readInt32();
        this.flags[i] = aResponseReader.readInt32();
        this.columnLabels[i] = aResponseReader.readString();
        // Jumping to the saved offset skips any fields a record carries beyond those read above.
        aResponseReader.setOffset(offset);
      }
    }
    // Removes the hidden bookmark column from the visible count.
    if (aAdjust)
      this.columnCount -= 1;
  }

  public void init(RDriverResult aResult) throws SQLException
  {
    StreamWriter requestWriter = aResult.streamWriter;
    // A separate reader built on the request writer receives these replies.
    StreamReader responseReader = new StreamReader(requestWriter);
    boolean isForUpdate = aResult.concur == 1008;
    RDriverStatement statement = aResult.owningStatement();
    // The closed check runs before any request is sent.
    if ((requestWriter == null) || (aResult.handle < 0)) {
      SqlState.resultSetHasBeenClosed();
    }
    loadColumnMetaData(requestWriter, responseReader, aResult.handle, isForUpdate);
    // Labels, schema and table are fetched only when the statement asked for key info and the
    // server protocol version is at least 2.
    if ((statement != null) && (statement.keyInfoRequested) && (statement.connection.protocolVersion >= 2))
      loadColumnNames(requestWriter, responseReader, aResult.handle);
  }
}
