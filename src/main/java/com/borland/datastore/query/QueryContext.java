/*
 * Holds the per-connection state used while statements run. It keeps the value stack that
 * expressions evaluate into, with current as its top, and a stack of saved aggregate sources for
 * nested subqueries. It also tracks the transaction mode, temporary transaction settings, cached
 * subquery results to invalidate, and a time fixed per execution. Statements call markStarted when
 * they begin work; commit and rollback then restore any settings changed with applyTxFlags.
 */
package com.borland.datastore.query;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.Savepoint;
import com.borland.datastore.SqlExecLog;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxException;
import com.borland.datastore.driver.DriverClassFactory;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

class QueryContext extends SessionContext {
  private final int initialStackDepth = 16;
  private String roleName;
  private int pendingTxFlags;
  private int activeTxFlags;
  private boolean txOpen;
  private PrintLogContext printLog;
  private Object localConnection;
  private long evalCounter;
  private ExprList pendingExprs;
  int queryMode;
  IndexPlanner indexPlanner;
  DataStoreModel model;
  DataStoreConnection connection;
  QueryEngine engine;
  PlanBuilder builder;
  private boolean autoCommit;
  SqlStatement currentNode;
  SqlExecLog execLog;
  Environment queryPlan;
  long startTime;
  State callingState;
  private RowValueSource[] aggStack;
  private int aggDepth;
  private RowValueSource currentAgg;
  Locale locale;
  Variant current;
  private Variant[] stack;
  private int stackTop;

  ExprCompiler newUpdateContext(int kind, boolean update) {
    return new ExprCompiler(this, kind, update);
  }

  /**
   * Pairs with getCallingState: that one pushes the aggregate stack and this one pops it, so calls
   * must come in get-then-set order.
   */
  final void setCallingState(State state) {
    popAggregate();
    if (this.localConnection != null)
      DriverClassFactory.getLDriverConnection(this.localConnection).setCallingStatement(state);
    this.callingState = state;
    this.builder.state = state;
  }

  final State getCallingState() {
    pushAggregate();
    if (this.localConnection != null)
      DriverClassFactory.getLDriverConnection(this.localConnection).setCallingStatement(this.callingState);
    return this.callingState;
  }

  void rollbackTo(Savepoint p) {
    super.sqlHelp.rollback(p);
  }

  void setSavepoint(Savepoint p) {
    super.sqlHelp.setSavepoint(p);
  }

  /**
   * Does nothing in auto-commit mode; a null savepoint rolls back the whole transaction.
   */
  void undoTo(Savepoint p) {
    if (!this.autoCommit) {
      if (p == null) this.rollbackTx();
      else {
        super.sqlHelp.rollback(p);
        if (this.printLog.logTransactions) SqlLog.rollback(this.printLog, this.connection);
      }

    }
  }

  void commitIfNotAuto() {
    if (!this.autoCommit) this.commitTx();
  }

  void rollbackIfAuto() {
    if (this.autoCommit) this.rollbackTx();
  }

  void commitIfAuto() {
    if (this.autoCommit) this.commitTx();
  }

  boolean isAutoCommit() {
    return this.autoCommit;
  }

  final void setAutoCommit(boolean autoCommit) {
    // Turning auto-commit on commits the open work, because the flag is changed before
    // commitIfAuto runs.
    if (autoCommit != this.autoCommit) {
      this.autoCommit = autoCommit;
      this.commitIfAuto();
      super.sqlHelp.incSessionGen();
    }
  }

  final void setAutoCommitFlag(boolean autoCommit) {
    this.autoCommit = autoCommit;
  }

  private final void rollbackTx() {
    this.connection.rollback();
    if (this.printLog.logTransactions) SqlLog.rollback(this.printLog, this.connection);
    this.endTx(false);
  }

  private final void commitTx() {
    this.connection.commit();
    SqlHelp.purgeDeleted(this.connection);
    if (this.printLog.logTransactions) SqlLog.commit(this.printLog, this.connection);
    this.endTx(true);
  }

  /**
   * Restores the settings saved by applyTxFlags. After a commit the role bit is dropped, so a role
   * set in the transaction stays.
   */
  private void endTx(boolean commit) {
    if (this.activeTxFlags != 0) {
      if (commit) this.activeTxFlags &= -257;
      this.applyTxSettings(this.activeTxFlags, this.pendingTxFlags, this.roleName);
      this.pendingTxFlags = 0;
      this.activeTxFlags = 0;
      this.roleName = null;
    }
    this.txOpen = false;
  }

  final void applyTxFlags(int values, String rolename) {
    // Bits 64 and 128 control auto-commit, with 64 meaning on. They are handled first and then
    // cleared.
    if ((values & 192) != 0)
      setAutoCommit((values & 64) != 0);
    values &= -193;
    if (values != 0) {
      boolean txOpen = this.txOpen;
      // The remaining settings are checked against txOpen, which markStarted sets and endTx
      // clears.
      if (txOpen)
        TxException.transactionStarted(this.connection.getFileName(), this.connection.getUserName());
      // The first time each group changes in a transaction, the connection's current value is
      // saved in pendingTxFlags for endTx to restore. For example, changing isolation saves the
      // current level in the low four bits, then applies the new one.
      if ((values & 48) != 0 && (this.activeTxFlags & 48) == 0)
        this.pendingTxFlags |= this.connection.isReadOnlyTx() ? 16 : 32;
      if ((values & 15) != 0 && (this.activeTxFlags & 15) == 0)
        this.pendingTxFlags |= this.connection.getTxIsolation() & 15;
      if ((values & 256) != 0 && (this.activeTxFlags & 256) == 0) {
        this.pendingTxFlags |= 256;
        this.roleName = this.connection.getRoleName();
      }
      this.activeTxFlags |= values;
      this.applyTxSettings(values, values, rolename);
    }
  }

  private final void applyTxSettings(int tFlags, int vFlags, String rolename) {
    if ((tFlags & 48) != 0) this.connection.setReadOnlyTx((vFlags & 16) != 0);
    if ((tFlags & 15) != 0) this.connection.setTxIsolation(vFlags & 15);
    if ((tFlags & 256) != 0) super.sqlHelp.setRole(rolename);
  }

  final void markStarted() {
    this.txOpen = true;
  }

  final long getEvalCounter() {
    return this.evalCounter;
  }

  final void addEvalCounter(long count) {
    this.evalCounter += count;
  }

  final Object getLocalConnection() {
    // Created on first use and kept; the calling-state methods pass state to it only once it
    // exists.
    if (this.localConnection == null)
      this.localConnection = DriverClassFactory.newLocalConnection(this.connection, this.engine, this.model);
    return this.localConnection;
  }

  final void clearPending() {
    // Each invalidated expression recomputes on its next evaluation; ExistsExpr registers itself
    // here after its first uncorrelated run.
    if (this.pendingExprs != null) {
      for (int k = 0; k < this.pendingExprs.count; k++)
        this.pendingExprs.items[k].invalidate();
      this.pendingExprs.clear();
    }
  }

  final void addPending(Expr expr) {
    if (this.pendingExprs == null) this.pendingExprs = newExprList();
    this.pendingExprs.add(expr);
  }

  void setCurrentAgg(RowValueSource agg) {
    this.currentAgg = agg;
  }

  /**
   * val counts levels outward: 0 is the current source and 1 the most recently saved one. With
   * aggDepth 3, val 1 reads aggStack[2].
   */
  Variant getAggValue2(int arg, int val) {
    return val == 0 ? this.currentAgg.getAggValue(arg) : this.aggStack[this.aggDepth - val].getAggValue(arg);
  }

  Variant getValue2(ColumnInfo args, int val) {
    return val == 0 ? this.currentAgg.getValue(args) : this.aggStack[this.aggDepth - val].getValue(args);
  }

  void popAggregate() {
    // Underflow means pushes and pops are unbalanced, and it raises error 3041.
    if (--this.aggDepth < 0) QueryError.raiseError3041();
    this.currentAgg = this.aggStack[this.aggDepth];
  }

  void pushAggregate() {
    if (this.aggStack == null) this.aggStack = new RowValueSource[1];
    // The stack doubles when full, from one slot to two, then four, and so on.
    if (this.aggDepth == this.aggStack.length) {
      int newLength = this.aggStack.length + this.aggStack.length;
      RowValueSource[] newArr = new RowValueSource[newLength];
      System.arraycopy(this.aggStack, 0, newArr, 0, this.aggStack.length);
      this.aggStack = newArr;
    }
    this.aggStack[this.aggDepth++] = this.currentAgg;
  }

  /**
   * Drops omit values and makes the one below them current; peek reads the same slot without
   * moving.
   */
  final Variant pop(int omit) {
    this.stackTop -= omit;
    this.current = this.stack[this.stackTop];
    return this.current;
  }

  final Variant peek(int omit) {
    return this.stack[this.stackTop - omit];
  }

  final Variant push() {
    // The slot is claimed first, and the array doubles when the new top reaches its length. Top 15
    // of 16 becomes 16 and the stack grows to 32, with fresh Variants in the new half.
    if (++this.stackTop == this.stack.length) {
      int newLength = this.stack.length + this.stack.length;
      Variant[] newStack = new Variant[newLength];
      System.arraycopy(this.stack, 0, newStack, 0, this.stack.length);
      for (int k = this.stack.length; k < newLength; k++)
        newStack[k] = new Variant();
      this.stack = newStack;
    }
    this.current = this.stack[this.stackTop];
    return this.current;
  }

  /**
   * Every slot stays allocated; only the indexes and current move back to the bottom.
   */
  final void reset() {
    this.aggDepth = this.stackTop = 0;
    this.current = this.stack[this.stackTop];
    this.currentAgg = null;
  }

  private final void initStack(int size) {
    this.stack = new Variant[size];
    for (int k = 0; k < this.stack.length; k++)
      this.stack[k] = new Variant();
    this.current = this.stack[0];
  }

  final long getTime() {
    // The first call fixes the time until QueryEngine.execute starts the next execution, and 0
    // means not read yet.
    if (startTime == 0) startTime = System.currentTimeMillis();
    return startTime;
  }

  QueryContext(QueryEngine engine, DataStoreModel model, Environment qp, int queryMode) {
    super(model.con);
    this.engine = engine;
    this.model = model;
    this.connection = model.con;
    this.printLog = SqlHelp.getPrintLogContext(this.connection);
    super.sqlHelp = new SqlHelp(this.connection);
    this.execLog = super.sqlHelp.execLog;
    this.queryPlan = qp;
    this.autoCommit = true;
    this.indexPlanner = new IndexPlanner(this);
    model.sqlHelp = super.sqlHelp;
    // Falls back to the JVM default locale when the connection has none.
    this.locale = this.connection.getLocale();
    if (this.locale == null)
      this.locale = Locale.getDefault();
    this.initStack(16);
  }

}
