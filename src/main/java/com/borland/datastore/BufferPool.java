package com.borland.datastore;

/**
 * The buffers that a database's data sets share. monitor orders the lock report against other
 * users of the shared buffers.
 */
class BufferPool {
  static final Object monitor = new Object();
}
