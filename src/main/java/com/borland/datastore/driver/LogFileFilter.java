package com.borland.datastore.driver;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the server's status log files: names starting with DataStoreServer.SERVER_LOG_NAME whose
 * rest, from the given index on, is a number of one to ten digits.
 */
class LogFileFilter implements FilenameFilter {
  private final int suffixIndex;

  LogFileFilter(int suffixIndex) {
    this.suffixIndex = suffixIndex;
  }

  public boolean accept(File dir, String name) {
    int len = name.length() - suffixIndex;
    if (!name.startsWith(DataStoreServer.SERVER_LOG_NAME) || len < 1 || len > 10)
      return false;
    for (int i = suffixIndex; i < name.length(); i++) {
      if (!Character.isDigit(name.charAt(i)))
        return false;
    }
    return true;
  }
}
