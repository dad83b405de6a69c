/*
 * Holds the parts reached through one accessor and closes them. applyChange checks a StoreContext
 * against the first of persistentDataSet, indexHandler or directory that is set. On a match it
 * locks the handler's connection, opens the key cursor's blob stream if needed, and either routes
 * the row state's context to the transaction log or clears it. close shuts the dataset if there is
 * one, and otherwise the file stream.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;

import java.io.IOException;

class StoreAccessor {
  FileStream fileStream;
  ResultHandle handler;
  BlobStreamHandle indexHandler;
  Directory directory;
  StorageDataSet dataSet;
  PersistentStoreDataSet persistentDataSet;
  Object current;

  final boolean applyChange(StoreContext context) {
    // With no owner transaction, the row state's context writes to the connection's txLog; with a
    // transaction, that context and the stream's store are cleared further down.
    boolean noTransaction = ((DataStoreConnection)context.connection).owner.transaction == null;
    boolean applied;
    if(this.persistentDataSet != null) {
      if(this.handler != null) {
        this.handler.lockConnection(context.connection);
      }

      applied = this.persistentDataSet.hasStore(context);
    } else if(this.indexHandler != null) {
      applied = this.indexHandler.matches(context);
    } else {
      applied = this.directory.lookup(context);
    }

    StoreStream stream;
    if(applied) {
      context.lockHandle = this.handler;
      if(this.handler != null) {
        this.handler.lockConnection(context.connection);
        if(noTransaction) {
          ((CacheListener)context.rowState).context.log = ((DataStoreConnection)context.connection).txLog;
        }
      }

      stream = ((Cursor)context.rowState.keyCursor).blobStore;
      if(stream != null && !stream.initialized) {
        if(this.handler != null) {
          stream.store = ((CacheListener)context.rowState).context;
        }

        stream.ensureOpen();
      }

      // Change kinds 2 and 3 have the log set here even when handler is null.
      if((context.changeKind == 2 || context.changeKind == 3) && noTransaction) {
        ((CacheListener)context.rowState).context.log = ((DataStoreConnection)context.connection).txLog;
      }

      if(!noTransaction) {
        ((CacheListener)context.rowState).context = null;
        if(stream != null) {
          stream.store = null;
        }
      }
    }

    // current holds the row state for change kinds 2 and 3 and the connection for every other
    // kind, whether or not the lookup matched.
    if(context.changeKind != 2 && context.changeKind != 3) {
      this.current = context.connection;
    } else {
      this.current = context.rowState;
    }

    return applied;
  }

  final void close() {
    if(this.dataSet != null) {
      this.dataSet.close();
    } else if(this.fileStream != null) {
      try {
        this.fileStream.close();
      } catch (IOException e) {
        // The IOException is rethrown through DataSetException's chain, so callers see a
        // DataSetException.
        DataSetException.throwExceptionChain(e);
      }
    }

  }
}
