/*
 * Declares what a statement implementation offers the driver: preparing SQL with a table pattern,
 * binding parameters through the Variants that initSetParameter returns, registering out
 * parameters, running queries or updates, and moving through results with getNextResult and
 * getResult. How each step is carried out is left to the implementing classes.
 */
package com.borland.datastore.driver;

import com.borland.dx.dataset.Variant;

import java.sql.SQLException;

/**
 * This interface hides the implementation of different statement types.
 */
public interface BStatement {
  Object getWriteSync();
  void setGetKeyInfo(boolean keyInfo);

  boolean getNextResult() throws SQLException;
  Object getObject(int column) throws SQLException;
  Object getObject(String name) throws SQLException;

  void setParameter() throws SQLException;
  Variant initSetParameter(int parameterIndex) throws SQLException;
  Variant initSetParameter(String column) throws SQLException;

  void registerOutParam(int parameterIndex, int sqlType, int scale)
                        throws SQLException;
  void registerOutParam(String parameterName, int sqlType, int scale)
                        throws SQLException;

  void clearParameters() throws SQLException;
  int getParameterKind();

  void close() throws SQLException;

  void prepare(String jdbcSql, int tablePattern) throws SQLException;
  int getResultSetConcurrency();
  BResult getResult() throws SQLException;
  BConnection getBConnection();
  int getUpdateCount() throws SQLException;
  void executeDriverQuery(final String sql) throws SQLException;
  void executeDriverQuery() throws SQLException;
  int executeUpdate(final String sql) throws SQLException;
  int executeUpdate() throws SQLException;

}
