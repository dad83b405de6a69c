/*
 * Tracks one XA transaction branch on a DataStoreConnection: its Xid, a set of state bits, and a
 * chain of log entries linked back through previous. The public lifecycle calls (start, end,
 * prepare, commit, rollback, forget) hand an opcode to the connection's dispatchTx. dispatch()
 * carries out those same opcodes while holding the connection's lock, attaching this branch and
 * starting a transaction where the step needs it. recover() rebuilds a branch from a logged entry,
 * reopens streams and reacquires the saved row locks, and completes a branch logged with opcode 41
 * whose outcome was recorded.
 */
package com.borland.datastore;

import com.borland.datastore.javax.sql.JXA;
import com.borland.datastore.javax.sql.XAList;
import com.borland.datastore.javax.sql.XAXid;
import com.borland.dx.dataset.DataSetException;

import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XATx
    extends    Tx 
    implements ConXADispatch {

  /** Set for a branch that an XA resource started. */
  public boolean xa;
  public Xid   xid;
  /**
   * A byte form of xid that xidToByteArray() fills the first time it is called.
   */
  public byte  xidArray[];
  public JXA   res;

  /**
   * Bits are only ever added, by addState(), and tested with is(). Bit 32 and bit 64 choose the
   * opcode that logCommit() and logRollback() write.
   */
  private int flags;
  /**
   * The newest entry of this branch's chain. A non-null value is what hasWork() reports.
   */
  private LogEntry logEntry;
  public  XATx next;
  public  XAList joins;
  /**
   * The lowest lsn seen for this branch, where 0 means none has been recorded yet.
   */
  public  long minLsn;

  public Xid getXid(){
    return xid;
  }

  public void logXA(DataStoreConnection con, int opcode) {
    con.txLog.writeAuxRecord(xidToByteArray(), opcode);
  }

  void logCommit(DataStoreConnection con) {
    // With bit 32 set, 28 is written, otherwise 42. A branch recovered from an entry with opcode
    // 28 therefore writes 28 again.
    con.txLog.writeAuxRecord(xidToByteArray(), is(32) ? 28 : 42);
  }

  void logRollback(DataStoreConnection con) {
    con.txLog.writeAuxRecord(xidToByteArray(), is(64) ? 29 : 43);
  }

  public boolean hasWork(){
    return logEntry != null;
  }

  public byte[] xidToByteArray(){
    // The bytes are computed once and cached, so later calls return the same array.
    if (xidArray == null && xid != null)
      xidArray = XAXid.toByteArray(xid);
    return xidArray;
  }

  public final boolean is(int mask){
    return (flags & mask) != 0;
  }

  public void addState(int flag){
    flags |= flag;
  }

  void rollbackTo(LogReader channel, Savepoint sp){
    if (sp != null) {
      super.rollbackTo(channel, sp);
    }
    else {
      // With no savepoint, the whole chain is rolled back through the reader and then dropped.
      channel.rollbackChain(logEntry);
      logEntry = null;
    }
  }

  static void recover(DataStoreConnection con, LogEntry logEntry, Vector savePointUpdates) {
    byte[] xid = logEntry.xidBytes;
    // Log entries without an xid do not belong to any XA branch.
    if (xid==null)
      return;

    XAList xaList = (XAList)getXAList(con);
    XATx tx = new XATx();
    tx.xa = true;
    tx.xid = new XAXid(xid, 0);
    synchronized (con) {
      tx.activate(con);
      tx.setXATx(con);
      // reapply the saved updates
      if (savePointUpdates != null) {
        int count = savePointUpdates.size();
        ResultHandle rh = null;
        // Each DirEntry opens the stream that the RowLocator entries after it are applied to,
        // so the vector must start with a DirEntry.
        for (int i = 0; i < count; i++) {
          Object table = savePointUpdates.elementAt(i);
          if (table instanceof DirEntry) {
            DirEntry schema = (DirEntry) table;
            int flags = schema.flags;
            // The entry's flags are cleared on the entry itself and passed separately to
            // openStreamAccess.
            schema.flags = 0;
            rh = con.openStreamAccess(schema.name, schema, schema.type, flags, schema.refs);
          }
          else {
            RowLocator row = (RowLocator) table;
            // Locks are taken again on the stream opened by the latest DirEntry, keeping each
            // lock's shared setting.
            rh.acquireRowLock(con, null, row.rowId, row.shared, false);
          }
        }
      }

      tx.logEntry = logEntry;
      tx.minLsn = logEntry.lsn;
      // The logged opcode becomes a state bit: 28 sets 32, 29 sets 64, and 41 sets 8. For 28 and
      // 29, that makes logCommit() or logRollback() write the same opcode again.
      switch (logEntry.opcode) {
        case 28: tx.addState(32); break;
        case 29: tx.addState(64); break;
        case 41: tx.addState(8); break;
        default : break;
      }
      // The branch is listed before any commit or rollback below runs.
      xaList.add(tx);
      // For opcode 41, an outcome of 1 sets bit 32 and commits, 2 sets bit 64 and rolls back, and
      // any other outcome leaves the branch only in the list.
      if (logEntry.opcode == 41){
        switch (logEntry.outcome) {
          case 1: {
            tx.addState(32);
            tx.commit(con);
            break;
          }
          case 2: {
            tx.addState(64);
            tx.rollback(con);
            break;
          }
        }
      }
    }
  }

  public final void dispatchXA(DataStoreConnection con, int opcode){
    con.dispatchTx(this, opcode);
  }

  public final void start(DataStoreConnection con){
    con.attachTx(this);
    setXATx(con);
  }

  public final void end(DataStoreConnection con){
    // Each end() adds the connection's prepared record to the front of the chain.
    LogEntry logRec = con.prepareTxRecord(xidToByteArray());
    if (logRec != null){
      // A minLsn of 0 is replaced outright. Otherwise only a lower lsn replaces it: for example,
      // 500 becomes 480 but stays 500 for 520.
      if (logRec.lsn < minLsn || minLsn == 0)
        minLsn = logRec.lsn;
      logRec.previous = logEntry;
      logEntry = logRec;
    }
  }

  public final void prepare(DataStoreConnection con){
    con.dispatchTx(this, 41);
  }

  public final void commit(DataStoreConnection con){
    con.dispatchTx(this, 42);
  }

  public final void rollback(DataStoreConnection con){
    con.dispatchTx(this, 43);
    // The rollback record and a commit are written to the transaction log after dispatching.
    logRollback(con);
    con.txLog.writeCommit();
  }

  public final void forget(DataStoreConnection con){
    con.dispatchTx(this, 27);
  }

  public final void setXATx(DataStoreConnection con){
    con.xaDispatch = this;
  }

  public final void dispatch(DataStoreConnection con, int action){
    synchronized (con) {
      switch (action){
        case 41:
          // Prepare writes its record and flushes the log, but keeps logEntry, so a later commit
          // or rollback still has the chain to act on.
          activate(con);
          con.notifyOwnerDone();
          con.txLog.writeAuxRecord(xidToByteArray(), action);
          con.flushTxLog();
          con.resetCurrentTx();
          break;
        case 42:
          activate(con);
          logCommit(con);
          con.commit();
          logEntry = null;
          con.resetCurrentTx();
          break;
        case 43:
          // A branch with nothing logged is neither activated nor rolled back; it is only
          // detached.
          if (hasWork()){
            activate(con);
            con.rollback();
          }
          logEntry = null;
          con.resetCurrentTx();
          break;
        case 27:
          activate(con);
          con.txLog.writeAuxRecord(xidToByteArray(), action);
          con.commit();
          logEntry = null;
          con.resetCurrentTx();
          break;
      }
    }
  }

  private final void activate(DataStoreConnection con){
    // The branch is attached only when it is not already current, but a transaction is started
    // every time.
    if (con.currentTx != this)
      con.attachTx(this);
    con.startTransaction();
  }

  public final void commitOnResponse(DataStoreConnection con){
    // The loop reads res afresh on each pass and stops only when res is null. Each resource is
    // ended with TMFAIL, and an XAException is rethrown as a chain; any logged work is then rolled
    // back.
    for (JXA r = res; r != null; r = res){
      try {
        r.end(xid, XAResource.TMFAIL);
      }
      catch (XAException ex){
        DataSetException.throwExceptionChain(ex);
      }
    }
    if (logEntry != null)
      rollback(con);
  }

  public final static Object getXAList(DataStoreConnection con){
    return con.dataStore.getXATransactions();
  }
} // class XATx
