package com.borland.datastore;

/**
 * One block transfer reported to a CacheMonitor.
 */
public class CacheMonitorRecord {
  /** True for a block of a log file, false for the database file. */
  public boolean isLogFile;
  /** The file's id. */
  public int id;
  public int block;
  /** True for a read, false for a write. */
  public boolean read;
  public String name;
  public int type;
  public int blocksUsed;
}
