package com.borland.datastore.driver;

import com.borland.datastore.query.ConvertVariant;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.query.State;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * <code>LDriverStatement</code> executes and manipulates SQL statements
 * against a local data store for the local driver.
 */

public class LDriverStatement extends State implements BStatement {

  /**
   * Zero-based index of the parameter chosen by the last initSetParameter call; setParameter
   * writes to this slot.
   */
  private int paramIndex; // driver-internal parameter handling

  /**
   * Named and indexed access cannot be mixed: once one is used, the other raises invalidArgument
   * until clearParameters resets the state to NONE.
   */
  private int paramState; // NONE, BEFORE (named parameters) or AFTER (indexed parameters)

  /**
   * Keys are lower-cased, so name lookup ignores case.
   */
  private Hashtable paramNameIndex; // parameter names. Only needed
  // when statement uses named parameters

  private boolean forceResult; // create a result even without a result cursor
  protected int fetchSize;
  /**
   * Allocated with paramCount entries on the first out-parameter registration; prepare resets both
   * arrays to null, so registrations must follow prepare.
   */
  protected int[] paramScales; // scales of out parameters, indexed by param index
  protected int[] paramTypes; // types of out parameters, indexed by param index
  // if null, there are no out parms
  protected int paramCount; // # of parms in statement

  private LDriverResult result;
  boolean getKeyInfo;
  private int resultConcurrency;

  protected Variant variant;

  protected LDriverConnection connection;
  LDriverStatement cursorOwner;

  public BConnection getBConnection() {
    return connection;
  }

  final QueryEngine getQueryEngine() throws SQLException {
    return connection.getParser();
  }

  /**
   * Get a parameter value or output value
   *
   * @param paramIndex one-based parameter index, used if paramName is null
   * @param paramName parameter name, or null to use paramIndex
   * @param destType the required type; for 17 a registered out parameter type is applied first
   * @param destScale the scale, or -1
   */

  public final void getVariantAs(int paramIndex, String paramName, int destType,
    int destScale) throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();
    // The shared variant is overwritten on every read, so callers must copy the value out before
    // the next get or set.
    ensureVariant();

    // Both branches yield a zero-based index and set paramState, so a read also locks the
    // statement into named or indexed access.
    if (paramName != null)
      paramIndex = findParamIndex(paramName);
    else
      paramIndex = toParamIndex(paramIndex);

    Variant v = QueryEngine.getParameterValue(this, paramIndex, true);
    variant.setVariant(v);
    // With destType 17 and registered out parameters, the value is first converted to the
    // registered type and scale; the check below converts again only if the type or scale still
    // differs.
    if (destType == 17 && paramTypes != null) {
      BResult.applyConversion(connection.logContext, variant, paramTypes[paramIndex], paramScales[paramIndex]);
    }

    if (variant.getType() != destType || !BResult.isScaleCompatible(variant, destScale)) {
      BResult.applyConversion(logContext, variant, destType, destScale);
    }
  }

  //====== set and init of parameters

  private final int findParamIndex(String paramName) throws SQLException {
    // Named lookup is refused once indexed access has been used.
    if (paramState == AFTER)
      SqlState.invalidArgument();

    // The name table is built only on the switch into the BEFORE state and reused until
    // clearParameters resets the state.
    if (paramState != BEFORE) {
      paramState = BEFORE;
      if (paramNameIndex == null)
        paramNameIndex = new Hashtable();
      paramNameIndex.clear();
      QueryEngine p = connection.getParser();
      String[] names = null;
      try {
        names = p.getParameterNames(this);
      } catch (Exception ex) {
        SqlState.runtimeError(null, ex);
      }
      // A statement that reports no parameter names rejects every name.
      if (names == null)
        SqlState.invalidArgumentValue(paramName);
      // The position in the names array is the zero-based index; names differing only in case keep
      // the last position, since put overwrites.
      for (int i = 0; i < names.length; i++)
        paramNameIndex.put(names[i].toLowerCase(), new Integer(i));
    }

    Object i = paramNameIndex.get(paramName.toLowerCase());
    if (i == null)
      SqlState.invalidArgumentValue(paramName);
    return ( (Integer) i).intValue();
  }

  private final static int NONE = 0,
      BEFORE = 1,
      AFTER = 2;

  /**
   * Converts a one-based index to zero-based, for example 1 to 0, with no range check here.
   */
  private final int toParamIndex(int paramIndex) throws SQLException {
    if (paramState == BEFORE)
      SqlState.invalidArgument();

    paramState = AFTER;
    return paramIndex - 1;
  }

  public void setParameter() throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();
    QueryEngine.setParameter(this, paramIndex, variant);
  }

  /**
   * Callers call initSetParameter, fill the returned variant, then call setParameter, as
   * setObjectByType does.
   */
  public Variant initSetParameter(String name) throws SQLException {
    paramIndex = findParamIndex(name);
    return ensureVariant();
  }

  public Variant initSetParameter(int index) throws SQLException {
    paramIndex = toParamIndex(index);
    return ensureVariant();
  }

  private final Variant ensureVariant() {
    if (variant == null)
      variant = new Variant();
    return variant;
  }

  final void endExecution(boolean isStream, boolean isDriverEnd) throws SQLException {
    // Callers pass true only when executeStatement returned normally; any exception before that
    // passes false.
    connection.commitOrRollback(isDriverEnd);
  }

  public final void prepare(String sql, int sqlType) throws SQLException {
    // The previous result is closed before the SQL is replaced; out-parameter registrations are
    // dropped and parameter names are not re-read unless paramState leaves BEFORE.
    closeResult(true);
    this.sql = sql;
    paramTypes = null;
    paramScales = null;
    this.sqlType = sqlType;

    // The parameter count returned here sizes the out-parameter arrays.
    paramCount = connection.parseStatement(this);
  }

  private void setOutParamType(int paramIndex, int sqlTypeCode, int scale) throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();
    connection.getParser();
    try {
      // Runs before the arrays are touched, so a rejected parameter records no type; any exception
      // becomes a runtime error.
      QueryEngine.checkOutputParameter(this, paramIndex);

      if (paramTypes == null) {
        paramTypes = new int[paramCount];
        paramScales = new int[paramCount];
      }
      paramTypes[paramIndex] = sqlTypeCode;
      paramScales[paramIndex] = scale;
    } catch (Exception ex) {
      SqlState.runtimeError(logContext, ex);
    }
  }

  public void registerOutParam(int paramIndex, int sqlTypeCode, int scale) throws SQLException {
    paramIndex = toParamIndex(paramIndex);
    setOutParamType(paramIndex, sqlTypeCode, scale);
  }

  /**
   * Registers the OUT parameter named parameterName to the type sqlType.
   *
   * @param parameterName the name of the parameter
   * @param sqlType the type code
   * @param scale the desired number of digits after the decimal point
   *
   * @exception SQLException if a database access error occurs
   */

  public void registerOutParam(String parameterName, int sqlType, int scale) throws
      SQLException {
    int paramIndex = findParamIndex(parameterName);
    setOutParamType(paramIndex, sqlType, scale);
  }

  public Object getObject(String name) throws SQLException {
    // The index is ignored because a name is given; 17 makes a registered out type apply first.
    getVariantAs(-1, name, 17, -1);
    return variant.isNull() ? null : variant.getObject();
  }

  public Object getObject(int paramIndex) throws SQLException {
    getVariantAs(paramIndex, null, 17, -1);
    return variant.isNull() ? null : variant.getObject();
  }

  /**
   * Add the current set of parameters to the batch of commands
   * in this statement.
   * @exception SQLException if a database access error occurs
   */

  public void addBatch() throws SQLException {
    QueryEngine p = connection.getParser();
    addBatch(p);
  }

  /**
   * Execute a prepared statement, reusing the previously set parameters
   *
   * @return true if the statement produced a result cursor
   * @exception SQLException if a database access error occurs
   */

  public synchronized boolean execute() throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();

    // Closes any earlier result before executing again.
    closeResult(true);

    // Stays false if executeStatement throws, so endExecution gets false on that path.
    boolean transactionOpen = false;
    try {
      connection.executeStatement(this, false);
      transactionOpen = true;
      boolean b = (getResultCursor() != null);
      return b;
    } finally {
      endExecution(false, transactionOpen);
    }
  }

  public void setObjectByType(String parameterName, Object x, int targetSqlType,
                              int scale) throws SQLException {
    initSetParameter(parameterName);
    variant.setObject(x);
    ConvertVariant.setFromObject(variant);
    if (targetSqlType >= 0)
      BResult.convertVariant(variant, targetSqlType, scale);
    setParameter();
  }

  public void setObjectByType(int parameterIndex, Object x, int targetSqlType, int scale) throws
      SQLException {
    initSetParameter(parameterIndex);
    variant.setObject(x);
    ConvertVariant.setFromObject(variant);
    if (targetSqlType >= 0)
      BResult.convertVariant(variant, targetSqlType, scale);
    setParameter();
  }

  /**
   * Clear the current set of parameters
   * @exception SQLException if a database access error occurs
   */

  public void clearParameters() throws SQLException {
    connection.getParser();
    QueryEngine.setParameter(this, 0, null);
    paramState = NONE;
  }

  /**
   * Execute a prepared statement, reusing the previously set parameters
   *
   * @return the update count
   * @exception SQLException if a database access error occurs
   */

  public synchronized int executeUpdate() throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();

    boolean transactionOpen = false;
    int ret;
    try {
      connection.executeStatement(this, true);

      // The update count is narrowed to int; a negative count raises an error before
      // transactionOpen is set, so endExecution gets false.
      ret = (int) getStmtUpdateCount();
      if (ret < 0)
        SqlState.executeUpdateOnCursorStmt();
      transactionOpen = true;
      return ret;
    } finally {
      endExecution(false, transactionOpen);

    }
  }

  public synchronized void executeDriverQuery() throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();

    closeResult(true);

    boolean transactionOpen = false;

    try {
      connection.executeStatement(this, false);
      transactionOpen = true;
      // With forceResult set, a result is created even when there is no result cursor.
      createResult();
      if (result == null)
        SqlState.queryHasNoResultSet();
    }

    finally {
      endExecution(false, transactionOpen);
    }
  }

  //============== BStatement interface

  public void setGetKeyInfo(boolean b) {
    getKeyInfo = b;
  }

  public int[] executeBatch() throws SQLException {
    QueryEngine p = connection.getParser();
    return executeBatch(p);
  }

  public int getResultSetType() {
    return type;
  }

  public int getResultSetConcurrency() {
    return resultConcurrency;
  }

  public int getFetchSize() {
    return fetchSize;
  }

  public void setFetchSize(int fetchSize) throws SQLException {
    // fetchSize must lie between 0 and rowLimit when a limit is set; rowLimit 0 means none. With
    // rowLimit 100, a fetchSize of 150 is rejected.
    if (fetchSize < 0 || (fetchSize > rowLimit && rowLimit > 0))
      SqlState.driverError();
    this.fetchSize = fetchSize;
  }

  public int getFetchDirection() {
    return fetchDirection;
  }

  public void setFetchDirection(int direction) throws SQLException {
    switch (direction) {
      case ResultSet.FETCH_FORWARD:
      case ResultSet.FETCH_REVERSE:
      case ResultSet.FETCH_UNKNOWN:
        fetchDirection = direction;
        break;

      default:
        // Any other value is rejected and fetchDirection keeps its previous value.
        SqlState.noActiveStatement();
    }
  }

  public boolean getNextResult() throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();

    // The current result is closed before advancing to the next one.
    closeResult(true);

    boolean ret = getNextStmtResult();
    if (ret && getResultCursor() != null)
      createResult();
    return ret;
  }

  public int getUpdateCount() throws SQLException {
    return (int) getStmtUpdateCount();
  }

  /**
   * Execute an SQL statement that may return multiple results.
   * @param sql - any SQL statement
   * @return
   * <OL>
   * <LI value="1">true if a ResultSet was returned
   * <LI value="2">false if no ResultSet was returned
   * </OL>
   */

  public synchronized boolean execute(String sql) throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();

    boolean transactionOpen = false;

    try {
      // Direct execution prepares first, closing any open result and clearing out-parameter
      // registrations.
      prepare(sql, 1);
      connection.executeStatement(this, false);

      transactionOpen = true;
      return getResultCursor() != null;
    } finally {
      endExecution(true, transactionOpen);
    }
  }

  /**
   * Cursor names are not supported.
   *
   * @param name the new cursor name.
   * @exception SQLException unconditionally
   */

  public void setCursorName(String name) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * Cancelling a statement is not supported.
   *
   * @exception SQLException unconditionally
   */

  public void cancel() throws SQLException {
    SqlState.unsupported();
  }

  /**
   * Query timeouts are not supported.
   *
   * @param seconds the timeout value
   * @exception SQLException unconditionally
   */

  public void setQueryTimeout(int seconds) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * Always returns zero.
   *
   * @return zero - no timeout
   */

  public int getQueryTimeout() throws SQLException {
    return 0;
  }

  /**
   * Escape processing is not configurable; this is a no-op.
   *
   * @param value ignored
   */

  public void setEscapeProcessing(boolean value) throws SQLException {
  }

  /**
   * Sets the limit for the number of rows a result can contain.
   *
   * @param max the new max rows limit; zero means there is no limit
   * @exception SQLException if max is negative
   */

  public void setMaxRows(int max) throws SQLException {
    if (max < 0)
      SqlState.unsupportedFeature();
    rowLimit = max;
  }

  /**
   * Returns the current row limit.
   *
   * @return the current max row limit; zero means unlimited
   */

  public int getMaxRows() throws SQLException {
    return rowLimit;
  }

  /**
   * Sets the maximum column size.
   *
   * @param max the new max column size limit
   * @exception SQLException if max is negative
   */

  public void setMaxFieldSize(int max) throws SQLException {
    if (max < 0)
      SqlState.notSupportedProperty();
    fieldLimit = max;
  }

  /**
   * Returns the current maximum column size limit.
   */

  public int getMaxFieldSize() throws SQLException {
    return fieldLimit;
  }

  /**
   * Closes the current result and releases the statement's resources
   * unless its connection is already closed.
   *
   * @exception SQLException if a database access error occurs
   */

  public synchronized void close() throws SQLException {
    // A closed statement has a null connection, so repeated close calls return here.
    if (connection == null)
      return;
    // Locks the statement, then the connection.
    synchronized (connection) {
      closeResult(false);

      boolean releaseConnection = true;

      // If the connection is already closed, the statement state is not released and its
      // connection reference is kept.
      if (connection.isClosed())
        releaseConnection = false;

      if (releaseConnection) {
        try {
          if (connection.getCon() != null) {
            closeState();
            cursorOwner = null;
            connection = null;
            variant = null;
          }
        }
        catch (DataSetException e) {}
        finally {
          connection = null;
        }
      }
    }
  }

  public synchronized int executeUpdate(String sql) throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();

    boolean transactionOpen = false;
    int ret;
    try {
      prepare(sql, 1);
      connection.executeStatement(this, true);

      ret = (int) getStmtUpdateCount();
      if (ret < 0)
        SqlState.executeUpdateOnCursorStmt();

      transactionOpen = true;
      return ret;
    } finally {
      endExecution(true, transactionOpen);
    }
  }

  /**
   * Creates the driver result for the current result cursor. Returns
   * null when there is no result cursor and a result is not forced.
   */

  protected final LDriverResult createResult() throws SQLException {
    if (getResultCursor() == null && !forceResult)
      return null;
    // Concurrency comes from isUpdateable() at creation time, not from the stored
    // resultConcurrency.
    int concurrency = (isUpdateable()) ? ResultSet.CONCUR_UPDATABLE
        : ResultSet.CONCUR_READ_ONLY;

    result = newResult();
    result.init(logContext, this, getResultCursor(), type, concurrency,
                fetchDirection, fetchSize);
    return result;
  }

  public synchronized void executeDriverQuery(String sql) throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();

    boolean transactionOpen = false;
    try {
      prepare(sql, 1);
      connection.executeStatement(this, false);

      transactionOpen = true;
      createResult();
      if (result == null)
        SqlState.queryHasNoResultSet();
    } finally {
      endExecution(true,
                   transactionOpen);
    }
  }

  /**
   * Exceptions from close are swallowed so finalization never throws.
   */
  public void finalize() {
    try {
      if (connection != null)
        close();
    } catch (Exception ex) {}
  }

  /**
   * Returns the object that writes synchronize on; this statement itself.
   */

  public Object getWriteSync() {
    return this;
  }

  public void init(LDriverConnection con, boolean useBinds, int type,
                   int resultConcurrency,
                   boolean forceResult) {
    // The base state is initialized from the connection model before the connection is stored.
    init(con.model);
    this.connection = con;
    fetchDirection = ResultSet.FETCH_FORWARD;
    this.type = type;
    this.resultConcurrency = resultConcurrency;
    // mkUpdateable follows the requested concurrency.
    this.mkUpdateable = (resultConcurrency == ResultSet.CONCUR_UPDATABLE);
    this.forceResult = forceResult;
  }

  /**
   * <p>Closes the underlying result cursor.
   */

  protected final void closeDriverResult(boolean endCursor) throws SQLException {
    closeResultCursor(endCursor);
  }

  protected LDriverResult newResult() {
    return new LDriverResult();
  }

  /**
   * <p>Closes the current result and its underlying result cursor, if any.
   *
   * @param endCursor passed on to closing the result cursor
   */

  public void closeResult(boolean endCursor) throws SQLException {
    if (result != null) {
      // The underlying cursor is closed before the result object.
      closeDriverResult(endCursor);
      result.close();
      result = null;
    }
  }

  public BResult getResult() throws SQLException {
    // Creates the result lazily on first access when a cursor exists.
    if (result == null && getResultCursor() != null)
      createResult();
    return result;
  }

}
