/*
 * Carries one request's state between StoreAccessor.applyChange and release. release acts only
 * when lockHandle is non-null: it flushes the connection's txLog and then unlocks the connection.
 */
package com.borland.datastore;

class StoreContext {
  int changeKind;
  FileStream stream;
  DataStoreConnection connection;
  ResultHandle lockHandle;
  StoreRowState rowState;
  StoreAccessor accessor;
  int storeId;            // the stream looked up
  StoreRowState handle;   // set to the stream found

  final void release() {
    if(this.lockHandle != null) {
      ((DataStoreConnection)this.connection).txLog.flush();
      this.lockHandle.unlockConnection(this.connection, false);
    }

  }
}
