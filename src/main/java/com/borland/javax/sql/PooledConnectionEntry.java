/*
 * Node of a singly linked list, chained through next, that holds a pooled connection with a name
 * and a PrintLog.
 */
package com.borland.javax.sql;

import com.borland.datastore.PrintLog;

import javax.sql.PooledConnection;

class PooledConnectionEntry {
  PooledConnectionEntry next;
  PooledConnection pooledConnection;
  String name;
  PrintLog printLog;

  PooledConnectionEntry(PooledConnection pc, String n) {

    pooledConnection = pc;
    name = n;
  }
}
