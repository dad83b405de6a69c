package com.borland.dx.util;

import com.borland.jb.util.StringArrayResourceBundle;

/** The strings in this table are the default English ones.
 */

public class ResTable extends StringArrayResourceBundle {

  /** The messages. */
  private static String[] messages = {
    /* 0 */   "DataSource named: {0} is missing",
    /* 1 */   "{0} property must be set",
    /* 2 */   "Property type not handled: {0}",
    /* 3 */   "DataSource name: {0} must be unique",
    /* 4 */   "Property <{0}> not found",
    /* 5 */   "DataSource {0} has no public {1}({2}) method",
  };

  /** Constructs a new ResTable resource table. */
  public ResTable() {
    // Positions must match the other language tables.
    strings = messages;
  }
}
