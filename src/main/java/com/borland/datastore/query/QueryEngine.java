package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.Savepoint;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxException;
import com.borland.datastore.driver.DriverClassFactory;
import com.borland.datastore.driver.LogController;
import com.borland.dx.dataset.TriggerFactory;
import com.borland.dx.dataset.TriggerMethod;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

/**
 * The query engine governs the processing of a query -- SQL statement parsing and execution.
 */
public class QueryEngine
    extends Savepoint
    implements TriggerFactory {
  private PrintLogContext printLogContext;
  private QueryContext session;
  private Cursor cursor;
  private int lineNumber;
  private int columnNumber;
  private PlanBuilder executionContext;
  private Object openMonitor;
  private DataStoreConnection connection;

  //for parsing SQL statements
  private StatementParser statementParser;
  private Environment environment;

  /**
   * Delegates to the statement parser made in the constructor; the engine adds no checks of its
   * own.
   */
  final RowSource buildStatement(String sql, String[] sourceKeywords) {
    return statementParser.parseWithNames(sql, sourceKeywords);
  }

  /**
   * Provides synthesized attributes for columns -- isSigned, etc.
   *
   * @param node object to get attribute for
   * @param offset column offset, <0 if not known
   * @param dataType Variant type of the column, used when no descriptor is available
   * @return column attribute bits composed of isSigned, etc.
   */
  public static final int getColumnFlags(SqlStatement node, int offset, int dataType) {
    // A scan descriptor with an in-range offset supplies the flags itself; otherwise, including a
    // negative offset, the flags depend only on dataType.
    int simpleN;
    DataSetAccessor d = null;
    ScanNode s = node == null ? null : node.asScanNode();
    if (s != null) {
      d = s.getDescriptor();
    }
    if (d != null && offset >= 0 && offset < d.columns.length) {
      return d.columns[offset].computeFlags(s.updateable);
    }
    // Variant types 2 to 7 and 10 share one flag set and 16 gets another; every other type,
    // including an unknown one, gets the default.
    switch (dataType) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
        simpleN = 25;
        break;
      case 16:
        simpleN = 41;
        break;
      default:
        simpleN = 9;
    }
    return simpleN;
  }

  /**
   * Provides synthesized attribute for columns -- baseColumnName.
   *
   * @param node       object to get attribute for
   * @param offset     column offset
   * @param column     table of the result (not used)
   * @return base column name or null if none
   */
  public static final String getBaseColumnName(SqlStatement node, int offset, TableObj column) {
    ScanNode s = node == null ? null : node.asScanNode();
    DataSetAccessor d = null;

    if (s != null) {
      d = s.getDescriptor();
    }
    // Null unless a descriptor exists, the offset is in range and that column is tied to a base
    // column.
    if (d != null && (offset >= 0 && offset < d.columns.length)
        && d.columns[offset].column != null) {
      return d.columns[offset].column.getColumnName();
    }
    else {
      return null;
    }
  }

  /**
   * Check parameter state prior to statement execution.
   *
   * @param state query state with possible parameter state values and state machine information
   * @throws QueryError if parameter state is bad
   */
  private void checkParamsBound(State state) {
    ExprList params = state.params;
    int count;
    // A null or empty parameter list passes without any check.
    if (params != null && (count = params.count) > 0) {
      Expr[] pp = params.items;
      for (int i = 0; i < count; i++) {
        FilterNode param = pp[i].asFilterNode();
        // Stops at the first unbound parameter and reports its position.
        if (!param.isBound()) {
          QueryError.raiseNotCall(param.position);
        }
      }
    }
  }


  /**
   * Perform a restartable execution -- execute statements of tree computing state; set state machine flags for client consumption.
   */
  public final void execute(State state) {
    boolean validState = false;
    SqlStatement stmt = null;
    boolean triggerUpdate = false;
    String sql = state.sql;
    this.executionContext.model = state.model;
    session.queryMode++;
    // Each execution reads the clock afresh at its first CURRENT_DATE, CURRENT_TIME or CURRENT_TIMESTAMP.
    session.startTime = 0;

    PrintLogContext printLogCtx = printLogContext;
    if (printLogCtx.logSetParameter) {
      ExprList params = state.params;
      if (params != null) {
        Expr[] pp = params.items;
        int count = params.count;
        // Logged parameter numbers are 1-based, so item 0 is logged as parameter 1.
        for (int i = 0; i < count; i++) {
          SqlLog.logParam(printLogCtx, connection, state, i + 1, pp[i].asFilterNode().value);
        }
      }
      SqlLog.exec(printLogCtx, connection, state, state.sql);
    }

    // Each pass runs every statement under the connection monitor. A row or table lock error
    // leaves the monitor, takes the lock and starts again from the first statement.
    for (; ; ) { //try statement retry loop - acquire locked row or table and rerun
      TxException needLockRow = null;
      TxException needLockTable = null;
      boolean savepointSet = false;
      synchronized (connection) {
        stmt = null;
        if (sql != null) {
          // A state with no SQL text is never reparsed here.
          reparseIfStale(state);
        }

        // Bound parameters are checked for every parameter kind except 1.
        if (state.parameterKind != 1) {
          checkParamsBound(state);
        }

        //for each statement in list
        try {
          for (int i = 0; i < state.stmts.count; i++) {
            stmt = state.stmts.items[i].unwrap();

            // The savepoint is set only for row-dependent statements, and only when neither the
            // connection nor its transaction is read-only.
            if (stmt.isRowDependent()) {
              if (!session.connection.isReadOnlyTx() && !session.connection.isReadOnly()) {
                session.setSavepoint(QueryEngine.this);
                savepointSet = true;
              }
            }

            session.callingState = state;
            session.xHappensBefore = 0;
            session.currentNode = stmt;
            stmt.checkPrivileges(session);

            state.setupTables(session);

            stmt.evaluate(session);
            state.bindResultCursor(session, stmt);
            // Set only after both execute and result binding succeed; the finally block treats
            // false as a failed run.
            validState = true;
            // we got to here, so execute was ok
            LogController.isLogging(printLogCtx);
            if (printLogCtx.logExecute) {
              long numIters = 0;
              if (stmt.getResultCursor() != null) {
                numIters = stmt.getResultCursor().getRowCount();
              }
              SqlLog.execDone(printLogCtx, connection, state, numIters,
                                  stmt.getOffset());
            }
          }
        }
        catch (TxException txError) {
          // Error 6026 is retried after a row lock. Error 6024 is retried after a table lock only
          // when it has no message. Anything else propagates.
          switch (txError.getErrorCode()) {
            case 6026:
              needLockRow = txError;
              break;
            case 6024:
              if (txError.getMessage() == null) {
                needLockTable = txError;
                break;
              }
              throw txError;
            // After the table cache is cleared and the connection rolled back, this case falls
            // through to the default and rethrows.
            case 6028: {
              state.clearTableCache();
              connection.rollback();
              triggerUpdate = true;
            }
            default:
                throw txError;
          }
        }
        catch (Exception error) {
          QueryError.wrapThrowable(stmt.position, error);
        }
        finally {
          // Runs on success and failure alike. Pending work is cleared and table objects are
          // unlocked, but the session is reset only after a failure.
          session.clearPending();
          if (!validState) {
            session.reset();
          }
          if (state != null) {
            state.lockTableObjects(false);
          }

          // A failed statement is rolled back to the savepoint set for it, even when it fails in
          // its first row's AFTER trigger, after that row is written, unless it is to run again
          // after a lock. A failed aggregate statement, one that has written rows, is rolled back
          // and any pending lock error is thrown here: such a statement is never retried.
          if (!validState && savepointSet
              && (stmt.isAggregate() || needLockRow == null && needLockTable == null)
              && !triggerUpdate) {
            session.rollbackTo(this);
            if (needLockRow != null) {
              throw needLockRow;
            }
            else if (needLockTable != null) {
              throw needLockTable;
            }
          }
        }
      }

      //acquire the needed row or table lock, then run the statements again
      if (needLockRow != null || needLockTable != null) {
        try {
          // The row lock is taken outside the connection monitor and the table lock inside it.
          // Continue releases the monitor before the next pass.
          if (needLockRow != null) {
            ( (SessionContext) session).sqlHelp.lockRow(needLockRow);
            continue;
          }

          if (needLockTable != null) {
            synchronized (connection) {
              ( (SessionContext) session).sqlHelp.lock(needLockTable);
              continue;
            }
          }
        }
        catch (TxException txError) {
          // A 6028 raised while locking gets the same cache clear and rollback as one raised
          // during execution, then propagates.
          if (txError.getErrorCode() == 6028) {
            state.clearTableCache();
            connection.rollback();
          }
          throw txError;
        }
      }
      break;
    } //while try locked row or table
  }

  /**
   * Return value for parameter in the given state and parameter number.
   *
   * @param state     query with parameter values
   * @param param     parameter number (starting at 0)
   * @param required  true to raise an error if the parameter is not defined, false to return null
   * @return the parameter's value or null if not required and undefined
   * @throws QueryError if required and the parameter is not defined or out of range
   */
  public static final Variant getParameterValue(State state, int param, boolean required) {
    ExprList parms = state.params;
    // A negative or too-large index returns null when not required. When required,
    // raiseBadParameterIndex always throws, so the lookup below is never reached.
    if ( (parms == null || parms.count <= param) || param < 0) {
      if (!required) {
        return null;
      }
      else {
        QueryError.raiseBadParameterIndex();
      }
    }

    Expr expr = parms.items[param];
    return expr.asFilterNode().value;
  }


  /**
   * Copies the values of all parameters of the given state.
   *
   * @param state query with parameter state values and state machine info
   * @return a copy of all the parameters' values
   */
  public static final Variant[] copyParameterValues(State state) {
    ExprList parms = state.params;
    // One new Variant per parameter, in index order, set from that parameter's value.
    Variant[] values = new Variant[parms.count];
    for (int i = 0; i < values.length; i++) {
      values[i] = new Variant();
      values[i].setVariant(parms.items[i].asFilterNode().value);
    }
    return values;
  }

  /**
   * Check if parameter is an output parameter.
   *
   * @param state query with parameters
   * @param param   parameter number (starting at 0)
   * @throws QueryError if not an output parameter or out of range
   */
  public static final void checkOutputParameter(State state, int param) {
    ExprList parms = state.params;
    // Same range rule as getParameterValue, except that an error is always raised.
    if ( (parms == null || parms.count <= param) || param < 0) {
      QueryError.raiseBadParameterIndex();
    }
    FilterNode p = parms.items[param].asFilterNode();
    if (!p.isOutput()) {
      QueryError.raiseNotOutput(p.position);
    }
  }

  /**
   * Return the actual parameter names for a given query, or null if its parameters
   * are not of the named kind.
   *
   * @param state query
   *
   * @return actual parameter names
   */
  public final String[] getParameterNames(State state) {
    // On platform 1, a single statement with parameter kind 3 is reparsed from its own SQL with
    // sqlType 2 before the names are read.
    if (SqlHelp.getPlatform(connection) == 1) {
      if (state.stmts.count == 1
              && state.parameterKind == 3) {
            state.sql = state.stmts.items[0].getSql();
            state.sqlType = 2;
            parse(state);
      }
    }

    ExprList parms = state.params;
    // Only parameter kind 1 carries names; any other kind returns null.
    if (state.parameterKind != 1) {
      return null;
    }
    Identifier id = null;
    String words[] = new String[parms.count];
    for (int i = 0; i < parms.count; i++) {
      words[i] = parms.items[i].asFilterNode().name.toString();
    }
    return words;
  }

  /**
   * Sets the parameter value.
   *
   * @param state query with possible parameters
   * @param param parameter number (starting at 0)
   * @param v     parameter value or null to reset all parameters to unassigned null
   * @throws QueryError if out of range
   */
  public static final void setParameter(State state, int param, Variant v) {
    ExprList parms = state.params;
    // The index is checked only when a value is given. A null value ignores param and resets every
    // parameter.
    if (v != null) {
      if (parms == null || parms.count <= param || param < 0) {
        QueryError.raiseBadParameterIndex();
      }
      FilterNode param2 = parms.items[param].asFilterNode();
      param2.setValue(v);
    }
    else {
      //null resets every parameter
      for (int j = 0; j < parms.count; j++) {
        FilterNode param2 = parms.items[j].asFilterNode();
        Variant v2 = param2.value;
        v2.setUnassignedNull();
        param2.setValue(v2);
      }
    }
  }


  /**
   * Parses the SQL of the state and prepares each of its statements.
   *
   * @param state query to prepare
   */
  void prepareState(final State state) {
    state.resetState();
    // Parsing runs before the monitors are taken; only preparation runs under them.
    state.parameterKind = statementParser.parse(state.sql,
            state.sqlType, null, state.stmts, state.params);
    this.executionContext.model = state.model;

    synchronized (openMonitor) {
      synchronized (connection) {
        int mark = SqlHelp.beginPrepare(connection);
        try {
          final PrintLogContext printLogCtx = printLogContext;
          if (printLogCtx.logPrepare) {
            SqlLog.prepare(printLogCtx, connection, state, state.sql);
          }

          this.executionContext.reset();
          this.executionContext.model = state.model;
          this.executionContext.state = state;
          // A marker of -1 turns off the view-generation check in reparseIfStale.
          state.lastMarker = -1;
          // Only a top-level state, one with no calling state, trims the model cache.
          if (state.callingState == null) {
            state.model.trimCache();
          }
          for (int check = 0; check < state.stmts.count; check++) {
            SqlStatement n = state.stmts.items[check].unwrap();

            try {
              // Every statement after the first starts from a reset state, so preparing one
              // statement does not carry into the next.
              if (check > 0) {
                // not first statement, reset state
                state.resetForReuse();
              }
              n.bind(executionContext, -6);
              // Drained for each statement, so the context starts with no privilege requests for the
              // next one.
              n.privileges = executionContext.drainEntries();
            }
            catch (TxException t) {
              if (t.getErrorCode() == 6028) {
                connection.rollback();
              }
              // The statement list is emptied on any failure, so a partly prepared list is never
              // kept. wrapThrowable always throws, which ends the loop.
              state.stmts.clear();
              QueryError.wrapThrowable(n.position, t);
            }
            catch (Exception error) {
              state.stmts.clear();
              QueryError.wrapThrowable(n.position, error);
            }
          }
        }
        finally {
          SqlHelp.endPrepare(connection, mark);
        }
      }
    }
  }

  public final int parse(State state) {

        Object sqlMonitor = ( (SessionContext) session).sqlHelp.getSqlMonitor();
        // A changed SQL monitor closes the state's cached statement state before the new monitor
        // is recorded.
        if (state.cachedSqlMonitor != sqlMonitor) {
          state.closeStatementState();
          state.cachedSqlMonitor = sqlMonitor;
        }
        // With a monitor, preparation runs under the connection monitor and then the SQL monitor.
        // Without one, no monitor is taken at this level.
        if (sqlMonitor != null) {
          synchronized (connection) {
            synchronized (sqlMonitor) {
              prepareState(state);
              return state.params.count;
            }
          }
        }
        else {
          prepareState(state);
        }
        return state.params.count;
  }

  /**
   * The parser, type context and session all share one environment. The session and the type
   * context are linked to each other last.
   */
  public QueryEngine(DataStoreModel model) {
    connection = model.con;
    printLogContext = SqlHelp.getPrintLogContext(connection);
    openMonitor = connection.getStoreInternals().getOpenMonitor(null);
    // The engine registers itself as the connection's trigger factory.
    SqlHelp.setTriggerFactory(connection, this);
    environment = new ExprFactory();
    statementParser = new StatementParser(environment, model);
    executionContext = new PlanBuilder(environment);
    session = new QueryContext(this, model, environment, 16);
    session.compileContext = session.builder = executionContext;
    executionContext.context = session;
  }

  public static boolean quotesNeededForId(String name) {
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // For example, "A1" and "A_B" need no quotes unless they are keywords, while "1A", "_A" and
      // "a" always need them.
      if (! ( ( (c == '_' || c == '$' || (c >= '0' && c <= '9'))
               && (i > 0)) || (Character.isUpperCase(c)))) {
        //identifiers require quotes unless made of uppercase letters, with
        //underline, dollar or digits allowed after the first character.
        return true;
      }
    }

    //require quotes if we have a keyword as a name
    if (KeywordTable.isKeyword(name)) {
      return true;
    }
    else {
      return false;
    }

  }

  private final void reparseIfStale(State state) {
    // Reparses when the SQL monitor changed, or when a recorded view generation no longer matches.
    // A marker of -1 means none is recorded.
    if (state.stale || (
          state.lastMarker != -1
          && state.lastMarker != executionContext.model.sqlHelp.getViewGeneration())) {
      if (state.callingState == null) {
        state.model.trimCache();
      }

      ExprList oldParams = state.params;
      // The old list is kept aside so its values can be carried over.
      state.params = ExprList.create();
      parse(state);
      // Cleared once parse succeeds; a parse that throws leaves the statement to parse again.
      state.stale = false;
      ExprList newParams = state.params;
      if (newParams != null) {
        // Values are copied by position, so parameter i keeps the value it had before the reparse.
        for (int i = 0; i < newParams.count; i++) {
          FilterNode newParam = newParams.items[i].asFilterNode();
          newParam.value.setVariant(oldParams.items[i].asFilterNode().value);
        }
      }
    }
  }

  public void setSavepoint(Savepoint sp) {
    session.setSavepoint(sp);
  }

  public void rollback(Savepoint sp) {
    session.undoTo(sp);
  }

  public void commit() {
    session.commitIfNotAuto();
  }

  public void autoRollback() {
    session.rollbackIfAuto();
  }

  public void autoCommit() {
    session.commitIfAuto();
  }

  public boolean isAutoCommit() {
    return session.isAutoCommit();
  }

  public void setAutoCommit(boolean state) {
    session.setAutoCommit(state);
  }

  /**
   * Create pattern match loaded with pattern.
   *
   * @param errpos        position reported, offset by the bad character, if the pattern is invalid
   * @param pattern       pattern for subsequent <code>matches</code> calls
   * @param escapeChar    character to treat next char as not %, _, or escapeChar or 0
   *
   * @returns configured PatternMatch object ready to accept match strings.
   */
  public static final PatternMatch createPatternMatch(int errpos, String pattern,
      char escapeChar) throws QueryError {
    // '%' matches any run of characters and '_' a single character, as in SQL LIKE.
    PatternMatch pm = new PatternMatch();
    pm.setPattern(pattern);
    pm.setEscapeChar(escapeChar);
    pm.setMultiChar('%');
    pm.setSingleChar('_');
    // validate returns the offset of the bad character, or -1. For example, errpos 40 with offset
    // 3 reports position 43.
    int offset = pm.validate();
    if (offset > -1) {
      errpos += offset;
      QueryError.raiseBadPattern(errpos);
    }
    return pm;
  }

  //------------- TriggerFactory implementation -----------------------------

  /** Create the trigger method for this engine. */
  public TriggerMethod createTriggerMethod() {
    return DriverClassFactory.createTriggerMethod(this);
  }

  public Object getEncapsulatedConnection() {
    return session.getLocalConnection();
  }
  //-------------------------------------------------------------------------
}
