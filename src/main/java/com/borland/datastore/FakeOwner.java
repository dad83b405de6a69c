package com.borland.datastore;

import com.borland.jb.util.Diagnostic;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Placeholder owner that also holds diagnostic helpers for describing cache entries,
 * transactions and mirror headers.
 */
public class FakeOwner extends ConnectionState {
  /**
   * The page entry is checked against the binding's log only when the page space has a binding and
   * its store id equals this page's id; true is returned either way.
   */
  static final boolean checkOwnerListener(RecordPage rp) {
    ConnectionBinding cb;
    if (((cb = ((CacheListener) rp.pageSpace).context) != null) && (((StoreRowState)rp.pageSpace).storeId == rp.pageId)) {
      checkTransactionWrite(cb.log, rp.page);
    }
    return true;
  }

  /** Checks a transactional write on a specified block; always true.
    */
  static final boolean checkTransactionWrite(LogReader log, CacheEntry block) {
    // Work happens only for a log that is not recovering and is in rollback. For header magic 65
    // with no shared log on the owner, the position is the packed long read from byte 1 of the
    // block plus the log's page size.
    if ((log != null) && !log.isRecovering() && log.inRollback) {
      long position = -1;
      if ((log.log.header.magic == 65) && ((DataStoreConnection)log.connection).owner.sharedLog == null) {
        position = Packer.unpackLong(block.data, 1) + log.log.header.pageSize;
      }
    }
    return true;
  }

  /** Assertion for checking transactional write for a listener.
    */
  static final boolean checkListenerStream(CacheEntry listener) {
    // Entries whose state is not a StoreRowState are skipped. Otherwise the same store-id match as
    // in checkOwnerListener decides whether the entry is checked.
    if (listener.state instanceof StoreRowState) {
      StoreRowState ch = (StoreRowState) listener.state;
      ConnectionBinding ctx;
      if (((ctx = ((CacheListener) ch).context) != null) & (ch.storeId == listener.cacheId)) {
        checkTransactionWrite(ctx.log, listener);
      }
    }
    return true;
  }

  /**
   * True when the high 32 bits of nextLsn are exactly one above those of startLsn, or when
   * startLsn is simply smaller. For example, start 0x1_00000010 and next 0x2_00000005 match on the
   * first test, while two equal values give false.
   */
  static private final boolean compareLsn(long startLsn, long nextLsn) {
    long a = startLsn & 0xFFFFFFFF00000000L;
    long b = nextLsn & 0xFFFFFFFF00000000L;
    if (a + 0x100000000L == b) return true;
    if (startLsn < nextLsn) return true;
    return false;
  }

  static final boolean alwaysTrue() {
    return true;
  }

  static final String describeTransaction(LogReader log, CacheEntry block) {
    // The dump starts at the current LSN with its low 32 bits replaced by 9, so 0x3_00001234 dumps
    // from 0x3_00000009. The dump goes to the diagnostic output, not into the returned text.
    log.dumpLog(Diagnostic.out, (log.getLsn() & 0xFFFFFFFF00000000L) | 9);
    return describeRequest(block);
  }

  static final String describeOwnerTransaction(StoreOwner owner, ConnectionBinding Ctx, CacheEntry request) {
    LogReader txx;
    // The log reader is chosen in this order: the binding's log, then the owner's channel,
    // then the owner's own connection log reader. The last applies when the owner is its own write
    // owner and its connection has a transaction log.
    if ((Ctx != null) && ((txx = Ctx.log) != null)) {
      return describeTransaction(txx, request);
    } else if ((txx = owner.channel) != null) {
      return describeTransaction(txx, request);
    } else if (
        (owner == ((ConnectionState) owner).owner)
      &&  owner.connection.txLog != null) {
      return describeTransaction(((DataStoreConnection)owner.connection).txLog, request);
    } else {
      return " not transactional ";
    }
  }

  /** Verifies the stream, then describes the transaction of the request.
    */
  static final String dumpStreamAndDescribe(StoreOwner server, StoreRowState ch, StreamProperties sp
          , ConnectionBinding cx, CacheEntry request) {

    // Verification output goes to standard output, so it is not part of the returned description.
    StreamVerifier.verifyProperties(ch, sp, System.out, 3, 1000);
    return describeOwnerTransaction(server, cx, request);
  }

  /**
   * The owner callbacks from here on keep no state. Flush, release and block flush do nothing;
   * visibility, deletion and being open answer false; commit, compatibility, write, evict, attach
   * and flush checks answer true; and describe gives null.
   */
  void flushPending() {}

  boolean isVisible(CacheEntry request) { return false; }

  boolean canDelete(CacheEntry request) { return false; }

  boolean canCommit(CacheEntry request) {
    return true;
  }

  boolean isCompatible(VersionedNode owner, CacheEntry request) {
    return true;
  }

  boolean canWrite(CacheEntry request) {
    return true;
  }

  void release(CacheEntry block) {
  }

  String describe() {
    return null;
  }

  static final String formatMirrorRecord(AnchorHeader prop, DataStore store, String label) {
    StringBuffer buff = new StringBuffer();
    buff.append("MIR:");
    buff.append(Long.toHexString(prop.checkpoint));
    buff.append(":");
    // The mode field comes from the header magic, and only 65 consults the store: P?V with no
    // store, P+V when it is active and P-V otherwise. Any unknown magic prints NON.
    switch (prop.magic) {
      case 65:
        if (store == null) {
          buff.append("P?V");
        } else if (store.active) {
          buff.append("P+V");
        } else {
          buff.append("P-V");
        }
        break;
      case 67:
        buff.append("REA");
        break;
      case 66:
        buff.append("DIR");
        break;
      default:
        buff.append("NON");
        break;
    }
    buff.append(":FORCE ");
    appendHexPadded(buff, prop.cursorId);
    buff.append(":LAST ");
    appendHexPadded(buff, prop.checksumOffset);
    buff.append(":REPLAY ");
    appendHexPadded(buff, prop.baseOffset);
    buff.append(" ");
    buff.append(label);
    return buff.toString();
  }

  static final void appendHexPadded(StringBuffer buff, long value) {
    String hexStr = Long.toHexString(value);
    if (value > 0xFFFFFFFFL) {
      buff.append(hexStr);
    } else {
      // Values up to 0xFFFFFFFF are right-aligned to nine characters. pad starts at 10 minus the
      // digit count and the pre-decrement loop adds one space fewer, so 0x1f gets seven spaces.
      // Larger values are appended unpadded.
      int pad = 10 - hexStr.length();
      while (--pad > 0) {
        buff.append(' ');
      }
      buff.append(hexStr);
    }
  }

  static final String formatMirrorInfo(AnchorHeader prop, String label) {
    // With no store passed, a header with magic 65 always prints its mode as P?V.
    return formatMirrorRecord(prop, null, label);
  }

  static final String describeMirror(DataStore store, String label) {
    // Any missing link from the store down to its log header gives a fixed text instead of a
    // mirror record.
    if ((store == null)
      ||(store.context == null)
      ||(store.context.log == null)
      ||(store.context.log.log == null)
      ||(store.context.log.log.header == null)) {

      return "MIR:null, closed, or nontx dataStore " + label;
    }
    return formatMirrorRecord(store.context.log.log.header, store, label);
  }
  static final String describeConnectionMirror(DataStoreConnection ctx, String label) {
    return describeMirror((ctx == null) ? null : ctx.dataStore, label);
  }

  boolean isOpen() {
    return false;
  }

  boolean canEvict(CacheEntry block) {
    return true;
  }

  final boolean attach(int cacheId, ConnectionState cacheListener, CacheListener context) {
    return true;
  }


  boolean canFlush(CacheEntry block) {
    return true;
  }

  void flush(CacheEntry block) {
  }

  static final String describeRequest(CacheEntry request) {
    int listenerFlags = request.status;
    int cacheFlags = request.flags;
    CacheEntry nextLog = request.prev;
    ConnectionState listener = request.owner;
    CacheListener statement;
    String listenerName = null;
    // streamType starts as a lone newline and grows only when the entry has a state, so the extra
    // trailing newline is added only in that case.
    String streamType = "\n";
    if ((statement = request.state) != null) {
      listenerName = statement.name;
      streamType = streamType + " listenerName:  " + listenerName;
      if (statement instanceof StoreRowState) {
        StoreRowState tbl = (StoreRowState) statement;
        streamType = streamType + " streamType:  " + Integer.toHexString(tbl.storeType);
      }
    }
    if (streamType.length() > 1) streamType = streamType + "\n";
    String result = streamType
      + "bn:  " + request.cacheId
      + " listenerFlags:  " + Integer.toHexString(listenerFlags)
      + " cacheFlags:  " + Integer.toHexString(cacheFlags)
      + " nextLog:  " + nextLog
      + "\n"
      + "cacheListener:  " + request.state
      + " owner:  " + listener;

    if (request.state instanceof StoreRowState) {
      StoreRowState tbl = (StoreRowState) request.state;
      result = result + "\nBTree node:  " + tbl.pageStream + " rootBlock:  " + tbl.storeId + " tree depth:  " + tbl.rowCount;
      if (tbl.pageStream != null) result = result + " node.nodeBlock:  " + tbl.pageStream.pageId + " node.lockBlock:  " + tbl.pageStream.cachedIndex;
    }
    // canEvict may throw; its message is recorded so the rest of the description is still built.
    try {
      result += " ownerCanSave:  " + listener.canEvict(request);
      } catch (Throwable e) { result += " ownerCanSave FAILED:  " + e.getMessage();
    }
    if (listener instanceof StoreOwner) {
      StoreOwner storeOwner = (StoreOwner) listener;
      result = result
          + " StoreOwner is open:  " + storeOwner.open
          + " StoreOwner.dirty:  " + Integer.toHexString(((ConnectionState) storeOwner).priority)
          + ((((ConnectionState) storeOwner).owner != null && ((ConnectionState) storeOwner).owner.connection != null)?" fileName:  " + ((ConnectionState) storeOwner).owner.connection.fileName:"");
      result = result
          + "\nlockBlock:  " + storeOwner.lockBlock
          + " shadowLockBlock:  " + storeOwner.shadowLockBlock
          + "\nis writeOwner:  " + (storeOwner == ((ConnectionState) storeOwner).owner);
      // The shadow-entry count, the LSN range and the active transaction list are printed only
      // when the owner has both a shared log and a channel.
      if ((storeOwner.sharedLog != null) && (storeOwner.channel != null)) {
        result = result + "\nshadowEntries.size:  " + storeOwner.shadowEntries.size();
        result = result
            + "\nroOldestLsn:  " + Long.toHexString(storeOwner.channel.lowLsn)
            + " roLastLsn:  " + Long.toHexString(storeOwner.channel.hiLowLsn);
        BlockChain chain = storeOwner.channel.activeTxs;
        if (chain != null) {
          for (LogEntry active = chain.head; active != null; active = active.next) {
            result = result
               + "\n  active.startLsn:  " + Long.toHexString(active.lsn)
               + " active.lastLsn:  " + Long.toHexString(active.savedLsn)
               + " conId:  " + active.tableId
               + " sequence:  " + active.rowId;
          }
        }
      }
    }
    // The entry's whole data array is hex-dumped into an in-memory buffer, so the dump becomes
    // part of the returned text.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(os);
    BlockLog.dump(ps, "entry.block:", request.data, 0, request.data.length);
    ps.flush();
    result += "\n" + os.toString();
    return result;
  }

  static final String describeCursor(Cursor tbl) {
    // Row cursors are described by the page entry of their store table's page stream; other
    // cursors fall back to toString.
    if (tbl instanceof DataStoreRowCursor) {
      DataStoreRowCursor table = (DataStoreRowCursor)tbl;
      return describeRequest(((StoreRowState)table.storeTable).pageStream.page);
    }
    return tbl.toString();
  }

}
