/*
 * One queued mirror command, linked through next and reused from a free list.
 */
package com.borland.datastore;

public class MirrorSynchObject {
  MirrorSynchObject next;
  long logPosition;
  long logFileId;
  boolean synchronous;
  int blockSize;
  byte[] data;
  int blockOffset;
  int blockFileId;
  int opcode;
}
