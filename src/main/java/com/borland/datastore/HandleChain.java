package com.borland.datastore;

import com.borland.dx.dataset.MatrixData;

/**
 * A linked list of BlobStreamHandles looked up by store name
 */
class HandleChain {
  private HandleChain next;
  private BlobStreamHandle handle;

  final BlobStreamHandle findHandle(String name) {
    if (matchesName(name)) {
      return handle;
    }
    if (next != null) {
      return next.findHandle(name);
    }
    return null;
  }

  /**
   * @param name the table name
   * @return true if this handle is linked to the specified table name
   */
  private final boolean matchesName(String name) {
    // Names are compared with the same identifier rule DataSetChain uses for store names.
    return MatrixData.identifierEquals( ( (StoreStream)handle).name, name);
  }

  final void refresh(DataStoreConnection c, String findName) {
    if (matchesName(findName)) {
      // Unlike rename and close, refresh goes on past a match, so every handle with this name is
      // refreshed.
      handle.updateStreamLengths(c, c.currentTx.pendingListeners);
    }
    HandleChain nextNode = next;
    if (next != null) next.refresh(c, findName);
  }

  /**
   * Find a handle for a given schema and change the name to the new schema.
   * @param findName The name of the schema to find
   * @param replaceName The name to replace it with
   */
  final void renameHandle(String findName, String replaceName) {
    // Only the first handle with a matching name is renamed.
    if (matchesName(findName)) {
      ( (StoreStream)handle).name = replaceName;
    }
    else if (next != null) next.renameHandle(findName, replaceName);
  }

  final void closeHandle(String findName) {
    if (matchesName(findName)) {
      handle.closeStreams( (DataStoreConnection)null);
    }
    else if (next != null) next.closeHandle(findName);
  }

  final void openHandle(DataStoreConnection c) {
    // Every handle in the list has its streams closed for connection c.
    handle.closeStreams(c);
    if (next != null) next.openHandle(c);
  }

  /**
   * Handles a transaction event for the handles of the chain.
   * @param c for a given DB connection
   * @param what the event code
   */
  final void handleEvent(DataStoreConnection c, int what) {
    switch (what) {
      case 2:
        openHandle(c);
        break;
      default:
        break;
    }
  }

  /**
   * Removes a handle from the chain
   */
  static final HandleChain removeHandle(DataStoreConnection c, HandleChain chain, String handleName) {
    HandleChain previous, current;

    // When the head matches, previous is the head itself, so its next is kept and the second node
    // is returned as the new head.
    previous = chain;
    for (current = chain; current != null; current = current.next) {
      if (current.matchesName(handleName)) {
        // The lock manager is dropped only for a connection with a transaction log.
        if (c != null && c.txLog != null)
          c.dataStore.lockManager.removeLockManager(c, handleName, 8, 0);
        previous.next = current.next;
        if (current == chain) {
          return current.next;
        }
        return chain;
      }
      previous = current;
    }
    return chain;
  }

  /**
   * Adds a handle to the head of the list
   * @param chain the stack of handles
   * @param node the handle to prepend
   */
  static final HandleChain prependHandle(HandleChain chain, HandleChain node) {
    if (chain == null) {
      return node;
    }
    node.next = chain;
    return node;
  }

  /**
   * storeName is not kept; lookups use the StoreStream name of the handle.
   */
  HandleChain(BlobStreamHandle handle, String storeName) {
    this.handle = handle;
  }
}
