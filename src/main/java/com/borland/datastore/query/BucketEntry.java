package com.borland.datastore.query;

/**
 * One entry of a NameAllocator bucket chain.
 */
class BucketEntry {
  ColumnAliasNode buffer;
  BucketEntry next;
}
