package com.borland.dx.dataset;

import com.borland.platform.system.PlatformUtil;

import java.util.Locale;

/**
 * Describes the order of a data set's index: its key columns, which of them descend, and the
 * options of the index (case insensitive, unique, primary, in insert order). The option bits are
 * those the store keeps with an index.
 */
public class SortDescriptor {
  /** Strings compare without regard to case. */
  public static final int CASEINSENSITIVE = 1;
  /** No two rows have equal keys. */
  public static final int UNIQUE = 2;
  /** The primary key: unique, with the bits 4 and 8 set as well. */
  public static final int PRIMARY = 0xe;
  /** Rows keep the order they were inserted in. */
  public static final int SORT_AS_INSERTED = 0x10;

  private String indexName;
  private String[] keys;
  private boolean[] descending;
  private String localeName;
  private Locale locale;
  private int options;

  public SortDescriptor(String[] keys) {
    this(null, keys, null, null, 0);
  }

  public SortDescriptor(String indexName, String[] keys, boolean[] descending,
                        boolean caseInsensitive, boolean unique, String localeName) {
    this(indexName, keys, descending, localeName, (caseInsensitive ? CASEINSENSITIVE : 0) | (unique ? UNIQUE : 0));
  }

  public SortDescriptor(String indexName, String[] keys, boolean[] descending, String localeName, int options) {
    this.indexName = indexName;
    this.keys = keys;
    this.descending = descending;
    this.localeName = localeName;
    this.options = options;
  }

  public final String getIndexName() {
    return indexName;
  }

  public final String[] getKeys() {
    return keys;
  }

  public final int getOptions() {
    return options;
  }

  public final boolean isCaseInsensitive() {
    return (options & CASEINSENSITIVE) != 0;
  }

  public final boolean isUnique() {
    return (options & UNIQUE) != 0;
  }

  public final boolean isPrimary() {
    return (options & PRIMARY) == PRIMARY;
  }

  public final boolean isSortAsInserted() {
    return (options & SORT_AS_INSERTED) != 0;
  }

  /**
   * True when every key descends. Such an index is kept in ascending order and read backwards, so
   * isDescending(int) is then false for each key.
   */
  public final boolean isDescending() {
    if (descending == null || descending.length == 0)
      return false;
    for (int i = 0; i < descending.length; i++)
      if (!descending[i])
        return false;
    return true;
  }

  /** True when key i descends and some other key ascends. */
  public final boolean isDescending(int i) {
    return descending != null && i < descending.length && descending[i] && !isDescending();
  }

  public final String getLocaleName() {
    return localeName;
  }

  /** The locale named by getLocaleName(), or null when none is named. */
  public final Locale getLocale() {
    if (locale == null && localeName != null && localeName.length() > 0)
      locale = PlatformUtil.getLocaleFromName(localeName);
    return locale;
  }
}
