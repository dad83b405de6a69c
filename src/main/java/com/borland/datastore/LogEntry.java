package com.borland.datastore;

import java.util.Vector;

/**
 * A single record of the transaction log.
 */

class LogEntry implements Cloneable {
  int tableId;
  int rowId;
  long savedLsn;
  long lsn; // the lsn of this item
  long undoLsn;
  boolean deleted;
  boolean compressed;
  LogEntry previous; // earlier record of the same transaction
  LogEntry next;
  String name;

  long offset;
  int opcode;
  int outcome;
  byte[] xidBytes; // the XA transaction id in bytes
  Vector operations;

  /**
   * Only records with xid bytes and opcode 28, 29 or 41 count as active.
   */
  final boolean isActive(){
    if (xidBytes == null)
      return false;
    switch(opcode){
      case 28:
      case 29:
      case 41: return true;
    }
    return false;
  }

  public LogEntry cloneActive() {
    try {
      // The copy is shallow: previous, xidBytes and operations are shared. Only next is cleared,
      // so the clone is not linked into a chain.
      LogEntry entry = (LogEntry)super.clone();
      entry.next = null;
      return entry;
    }
    catch (CloneNotSupportedException ex){
      return null;
    }
  }
}
