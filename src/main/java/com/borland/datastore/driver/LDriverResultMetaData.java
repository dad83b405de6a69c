package com.borland.datastore.driver;

import com.borland.datastore.Cursor;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.query.State;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Describes the columns of an LDriverResult. columns and flags cover every cursor column, while
 * columnCount leaves out the trailing updatable column.
 */
public class LDriverResultMetaData
    extends BResultMetaData {

  private PrintLogContext logContext;
  private Column[] columns;
  private String[] baseColumnNames;
  private String tableName;
  private String schemaName;

  /**
   * @param logicalColumnNumber column number, starting at 1
   * @return base column name
   * @throws SQLException on error
   */
  String getTypeName(int logicalColumnNumber) throws SQLException {
    // Base names exist only when the statement gathered key info; otherwise, and out of range, the
    // result is an empty string.
    if (baseColumnNames == null || logicalColumnNumber <= 0 || logicalColumnNumber > baseColumnNames.length)
      return "";
    
    //Return the data on the column
    String name = baseColumnNames[toIndex(logicalColumnNumber)];
    // A column with no base name that isInternalRow reports is named INTERNALROW.
    if(name == null && isInternalRow(logicalColumnNumber))
      name = "INTERNALROW";
    return name;
  }

  /**
   * These accessors take a 0-based index straight into columns.
   */
  String getClassName(int index) {
    return columns[index].getJavaClass();
  }

  String getName(int index) {
    return columns[index].getColumnName();
  }

  int getPrecisionOf(int index) {
    return columns[index].getPrecision();
  }

  int getScaleOf(int index) {
    return columns[index].getScale();
  }

  int getInternalType(int index) {
    return columns[index].getDataType();
  }

  /**
   * Build the ResultSet meta data object and init it with the
   * column set in the result.
   */
  public void init(LDriverResult result)
      throws SQLException
  {
    try {
      Cursor c = result.cursor;
      PrintLogContext logCon = result.logContext;
      LDriverStatement stmt = result.getLDriverStatement();
      
      boolean updateable = result.concur == ResultSet.CONCUR_UPDATABLE;

      // A closed result has no cursor to describe.
      if(c == null) {
        SqlState.resultSetHasBeenClosed();
      }

      columns = c.getColumns();
      flags = new int[columns.length];

      columnCount = columns.length - (updateable ? 1 : 0);
      logContext = logCon;

      tableName = "";
      schemaName = "";
      // Table and schema come from the statement's first table only; without key info both stay
      // empty.
      if (stmt != null && stmt.getKeyInfo) {
        tableName = stmt.getTableName(0);
        schemaName = stmt.getSchemaName(0);
        baseColumnNames = new String[columns.length];
        for (int i = 0; i < baseColumnNames.length; i++)
          baseColumnNames[i] = stmt.getBaseColumnName(i);
      }
      for (int i = 0; i < columns.length; i++)
        flags[i] = State.getColumnFlags(stmt, i, columns[i].getDataType());
    }
    catch(DataSetException ex) {
      SqlState.genericError(logContext, ex);
    }
  }

  /**
   * Returns the table name of the result.  If no table name is
   * available, an empty string is returned.
   * @return table name
   */
  public String getTableName(int logicalColumnNumber) throws SQLException
  {
    // The same table name is returned for every column; the column number is not used.
    return tableName;
  }

  public String getSchemaName(int logicalColumnNumber)
  {
    return schemaName;
  }
}
