package com.borland.datastore;

/**
 * A row change read from the log and not yet applied: the stream and file it belongs to, where in
 * the row it goes, the bytes it replaces and inserts, and flags telling which parts are still
 * pending.
 */
class PendingWrite {
  int fileId;
  int streamId;
  long position;   // row position in the stream
  int mode;        // the flags the record was logged with
  int flags;       // parts still to apply
  int offset;      // where the change starts in the row
  int length;      // bytes the row grows by
  int skipLength;  // bytes of the old row replaced
  byte[] oldData;
  byte[] newData;
  byte[] insertBytes;
  byte[] trailer;  // bytes kept at the end of the row
  short columnCount;
}
