/*
 * Keeps a singly linked chain of VersionedNode listeners on a cache entry, with the newest at the
 * head and parent leading to older ones. canWrite and canCommit need every listener to agree,
 * canSwap, isLocked, isOpen and needsCleanup need any one, while canDelete and isVisible ask only
 * the head. openFor first unlinks closed listeners in place. It then returns the new listener
 * alone, the existing head, or a new head in front of the old chain.
 */
package com.borland.datastore;

class ListenerChain extends CacheListener {
  private ListenerChain parent;
  private VersionedNode listener;

  boolean needsCleanup() {
    return listener.needsCleanup() ? true : (parent != null ? parent.needsCleanup() : false);
  }

  CacheListener openFor(VersionedNode l, CacheEntry c) {
    ListenerChain head = this;
    ListenerChain oldHead = head;

    // Pruning rewrites parent links in the existing chain, so closed listeners are dropped for
    // every holder of these nodes.
    head = pruneClosed(oldHead);

    // no chain is needed when no open listener remains or the entry matches the only one left
    if ((head == null) ||
        (head.parent == null &&
         c.isSameOwner(head.listener, c.owner))) {
      return l; // same as listener that was passed - no change
    }

    // check for readOnly compatible duplicates in the chain
    for (ListenerChain iterator = head; iterator != null; iterator = iterator.parent) {
      if (iterator.listener == l) {
        return head;
      }
      // When neither this listener nor l can delete the entry, a diagnostic describing both
      // listeners and the entry's flags goes to raiseThrownNameError; the finally clause passes it
      // on even if building the text fails.
      if (! (iterator.canDelete(c) || l.canDelete(c))) {
        StringBuffer buff = new StringBuffer(128);
        try {
          buff.append(("CanShare: " + iterator.canDelete(c) + " " + l.canDelete(c)) + '\n');
          buff.append(" block:  " + c.cacheId + '\n');
          buff.append((iterator.listener.name + " iterator.listener:  " + iterator.listener) + '\n');
          buff.append((l.name + " listener:  " + l) + '\n');
          buff.append("entry.cacheFlags:  " + Integer.toHexString(c.flags) + '\n');
          buff.append("entry.listenerFlags:  " + Integer.toHexString(c.status) + '\n');
          buff.append("readOnlyTx:  " + (((ConnectionState) c.owner).owner != c.owner) + '\n');
          if (l instanceof StoreRowState) {
            buff.append("listener StreamType: " + Integer.toHexString(((StoreRowState) l).storeType) + '\n');
          }
          if (iterator.listener instanceof StoreRowState) {
            buff.append("iterator.listener StreamType: " + Integer.toHexString(((StoreRowState) iterator.listener).storeType) + '\n');
          }
          buff.append("listener Type: " + l + '\n');
          buff.append("iterator.listener Type: " + iterator.listener + '\n');
          buff.append(FakeOwner.describeRequest(c));
        } finally {
          DataStoreException.raiseThrownNameError(buff.toString());
        }
      }
    }
    // l is new to the chain and compatible with every listener in it, so it becomes the head over
    // the pruned chain.
    ListenerChain chain = new ListenerChain(l);
    chain.parent = head;
    return chain;
  }

  final void flushPending() {
    listener.flushPending();
    if (parent != null) {
      parent.flushPending();
    }
  }

  ListenerChain(VersionedNode l) {
    listener = l;
  }

  boolean canWrite(CacheEntry c) {
    return listener.canWrite(c) ? (parent != null ? parent.canWrite(c) : true) : false;
  }

  boolean canCommit(CacheEntry c) {
    return listener.canCommit(c) ? (parent != null ? parent.canCommit(c) : true) : false;
  }

  final void onRelease(CacheEntry c) {
  }

  boolean canSwap() {
    if (listener.canSwap()) {
      return true;
    }
    if (parent != null) {
      return parent.canSwap();
    }
    return false;
  }

  boolean canDelete(CacheEntry c) {
    return listener.canDelete(c);
  }

  boolean isVisible(CacheEntry c) {
    return listener.isVisible(c);
  }

  boolean isLocked(int mode) {
    boolean mylock = listener.isLocked(mode);
    if (parent != null) {
      return mylock ? mylock : parent.isLocked(mode);
    }
    return mylock;
  }

  private final ListenerChain pruneClosed(ListenerChain chain) {
    // Recurses to the tail first, so a closed node is replaced by its already-pruned parent; for
    // example, open A over closed B over open C becomes A over C.
    if (chain != null) {
      chain.parent = chain.pruneClosed(chain.parent);
      if (!chain.listener.isOpen()) {
        return chain.parent;
      }
    }
    return chain;
  }

  private final ListenerChain findNode(VersionedNode l) {
    for (ListenerChain iterator = ListenerChain.this;
         iterator != null; iterator = iterator.parent) {
      if (iterator.listener == l) {
        return iterator;
      }
    }
    return null;
  }

  boolean isCompatible(VersionedNode l, CacheEntry c) {
    ListenerChain me = findNode(l);
    if (me != null) {
      ListenerChain iterator = this;
      boolean value = true;
      while (iterator != null) {
        // The listener's check runs before the && so that every listener is asked; the result is
        // false if any listener refuses.
        value = iterator.listener.isCompatible(l, c) && value;
        iterator = iterator.parent;
      }
      return value;
    }
    return false;
  }

  boolean isOpen() {
    return listener.isOpen() ? true :
        (parent != null ? (parent.isOpen() ? parent.isOpen() : false) : false);
  }

}
