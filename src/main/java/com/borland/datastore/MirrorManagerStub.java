/*
 * Declares the operations the store uses to run mirrors: attaching and starting them, flushing,
 * verifying, replaying redo records, writing mirror data and reporting status. Callers get an
 * instance through createManager.
 */
package com.borland.datastore;

public abstract class MirrorManagerStub {
  abstract boolean isInstantSynched(long lastLsn);

  abstract long getRedoLsn();

  abstract void replayRecord(DataStoreConnection diskInterface, int id, long lsn,
                             long offset, long length);

  abstract void startMirrors(DataStoreConnection inter);

  public abstract void makeAttachedMirrorsReady(DataStoreConnection inter, boolean strict);

  abstract void flushMirrors(DataStoreConnection inter);

  abstract void verifyMirrors(DataStoreConnection inter);

  abstract void prepareShutdown(boolean startingServerShutdown);

  abstract void initMirrorConfig(DataStoreConnection inter);

  abstract boolean attachMirrors(DataStoreConnection inter, boolean boot);

  abstract boolean canWrite();

  abstract boolean isFailedOver(long stamp);

  abstract void applyRedo(DataStoreConnection inter, long start, long end);

  abstract boolean isActive();

  abstract void writeMirrorData(int key, int offset, byte data[], int off, boolean isSynch);

  abstract long appendStatus(StringBuffer buffer, DataStore store, long index);

  /**
   * Always returns a new MirrorManager that has been initialized with the given connection before
   * it is handed back.
   */
  static MirrorManagerStub createManager(DataStoreConnection inter) {
    MirrorManager result = null;
    result = new MirrorManager();
    result.initialize(inter);
    return result;
  }
}
