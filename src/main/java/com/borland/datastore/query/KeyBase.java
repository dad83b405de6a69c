package com.borland.datastore.query;

/**
 * A key read through an index: the index node and the key node it is positioned by.
 */
class KeyBase extends KeyInfo {
  QueryNode indexNode;
  QueryNode keyNode;

  KeyBase(QueryContext scope, RowSource source) {
    super(scope, source);
  }
}
