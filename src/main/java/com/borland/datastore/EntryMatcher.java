package com.borland.datastore;

/**
 * Decides, for a search over a stream's entries, whether the entry under the reader matches:
 * 0 on a match, else the order of the entry against what is sought.
 */
interface EntryMatcher {
  int matches(PrefixPage entry);
}
