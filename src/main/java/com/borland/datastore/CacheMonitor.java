package com.borland.datastore;

/**
 * Watches the block cache: told of each block read from or written to a database or log file.
 */
public interface CacheMonitor {
  /**
   * A record to fill for the next call of record; may be reused between calls.
   */
  CacheMonitorRecord getRecord();

  void record(CacheMonitorRecord record);
}
