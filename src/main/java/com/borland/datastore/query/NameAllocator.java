/*
 * Gives column aliases unique names, using a hash table of chained buckets.
 */
package com.borland.datastore.query;

class NameAllocator {
  BucketEntry[] buckets;
  Object prefix;
  int prefixCounter;
  int calcCounter;
  int mask;
  int size;

  final Identifier nextGeneratedName() {
    if (prefix == null) return Identifier.fromString("CALC_" + ++calcCounter);
    else return Identifier.fromString(prefix.toString() + ++prefixCounter);
  }

  // Gives the node a name not yet in the table, generating a new one on each collision
  final void assignName(ColumnAliasNode node) {
    prefixCounter = 0;
    prefix = node.getName();
    // Unnamed nodes get CALC_n; calcCounter is never reset, so these names stay unique across
    // calls.
    if (prefix == null) node.setName(nextGeneratedName());
    BucketEntry entry = new BucketEntry();
    entry.buffer = node;
    int b;
    do {
      b = node.getName().hashCode() & mask;
      BucketEntry bucket = buckets[b];
      if (bucket == null) break;
      while (bucket != null && bucket.buffer.name.offset != node.name.offset) bucket = bucket.next;
      if (bucket == null) {
        entry.next = buckets[b];
        break;
      }
      // On a collision a named node becomes its name plus a counter, such as X1 and then X2, and
      // the lookup restarts.
      node.setName(nextGeneratedName());
      b = -1;
    } while (b < 0);
    buckets[b] = entry;
  }

  NameAllocator(int size) {
    // Size 5 gives shift 4, 16 buckets and mask 15; size 0 gives 2 buckets.
    int shift = 1;
    while (size != 0) {
      shift++;
      size >>= 1;
    }
    int mask = 1;
    for (int i = 0; i < shift; i++) mask <<= 1;
    this.size = mask;
    this.mask = mask - 1;
    this.buckets = new BucketEntry[mask];
  }

}
