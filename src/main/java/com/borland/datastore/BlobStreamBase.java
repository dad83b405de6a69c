package com.borland.datastore;

class BlobStreamBase extends BlobStream {
  long offset;
  int length2;
  private BlobDataStream chain;
  DataStoreConnection connection;

  /**
   * Only chunk 0 may fall back to the parent cache. After that fallback, the chain and owner stay
   * on the parent for all later loads.
   */
  final boolean fetchBlock(int index) {
    if(this.chain.writeChunk(this, index)) {
      return true;
    } else if(index == 0 && this.chain.parentStream != null) {
      // fall back to the parent cache for the first chunk
      this.chain = this.chain.parentStream;
      this.owner = this.chain;
      return this.chain.writeChunk(this, index);
    } else {
      return false;
    }
  }

  /**
   * Records the blob id (offset) and kind, opens the stream for its length, and resets the chain
   * to the given cache.
   */
  void attach(BlobDataStream cache, long offset, int kind, int length) {
    super.open(cache, length);
    this.offset = offset;
    this.length2 = kind;
    this.chain = cache;
  }
}
