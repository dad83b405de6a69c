/*
 * Holds one transaction's state: its parent, undo and lock state, flags, and lists of data sets
 * and blob stream handles that a rollback restores. startLists must run before anything is
 * recorded, since reopenTables reads both lists once tables is non-null.
 */
package com.borland.datastore;

import com.borland.dx.dataset.StorageDataSet;

import java.util.Vector;

public class Tx {
    public boolean needsSync;
    String label;
    Tx parent;
    DirEntry undoState;
    RowLocator lockState;
    boolean committed;
    boolean readOnly;
    boolean dirty;
    boolean finished;
    int depth;
    ResultHandle connectionState;
    Vector pendingListeners;
    Vector tables;
    boolean exclusiveLocking;

    /**
     * Starts the lists of data sets closed and blob handles moved in this transaction, which a
     * rollback reopens and refreshes.
     */
    final void startLists() {
        tables = new Vector();
        pendingListeners = new Vector();
    }

    /**
     * Drops the links to the parent and stored state; flags and lists stay as they are.
     */
    final void clearRefs() {
        connectionState = null;
        lockState = null;
        undoState = null;
        parent = null;
    }

    void begin(DataStoreConnection conn) {
    }

    void rollbackTo(LogReader txLog, Savepoint savePoint) {
        // Rolls back only when both prevLsn and txLsn are non-zero; otherwise nothing is undone.
        if (txLog.prevLsn != 0 && txLog.txLsn != 0)
            txLog.rollbackAndFlush(savePoint, txLog.prevLsn, txLog.skipCheck, true);
    }

    void end2(DataStoreConnection conn) {
        if (!conn.canSkipTxLog())
            conn.txLog.writeCommit();
    }

    final void reopenTables(DataStoreConnection conn) {
        if (tables != null) {
            try {
                for (int i = 0; i < tables.size(); ++i) {
                    StorageDataSet ds = (StorageDataSet) tables.elementAt(i);
                    if (conn.tableExists(ds.getStoreName()))
                        ds.open();
                }
                for (int i = 0; i < pendingListeners.size(); ++i)
                    ((BlobStreamHandle)pendingListeners.elementAt(i)).refreshStreams();

            } finally {
                // Cleared even if an open or refresh throws, so a later call does nothing.
                pendingListeners = null;
                tables = null;
            }
        }
    }
}
