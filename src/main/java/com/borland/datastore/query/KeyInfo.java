package com.borland.datastore.query;

/**
 * The state of one key over the rows of a table: its kind, the range of rows it covers and the
 * row it was last positioned on.
 */
class KeyInfo {
  int type;
  int options;
  int useCount;
  int rowIndex;
  int rangeStart = -2;
  int rangeEnd = -2;
  Object cachedKey;
  // the range this key reads within; a key that has none is its own range
  KeyInfo range;
  QueryContext scope;
  RowSource source;

  KeyInfo(QueryContext scope, RowSource source) {
    this.scope = scope;
    this.source = source;
    this.range = this;
  }
}
