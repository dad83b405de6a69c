package com.borland.datastore.query;

/**
 * Objects a plan builder keeps for reuse while one statement is bound; clear drops them between
 * statements.
 */
class ObjectPool {
  private Object[] items;
  private int count;

  final void clear() {
    for (int i = 0; i < count; i++)
      items[i] = null;
    count = 0;
  }

  ObjectPool(int capacity) {
    items = new Object[capacity];
  }
}
