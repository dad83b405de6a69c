/*
 * Japanese counterpart of the label table, with the same four-entry order as the unsuffixed
 * ResTable.
 */
package com.borland.dx.swing;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_ja extends StringArrayResourceBundle {
  /**
   * The trailing comma adds no element, so the array still has four entries; Unicode escapes keep
   * the source ASCII-only.
   */
  private static String[] labels = new String[] {
      /* password  */ "\u30d1\u30b9\u30ef\u30fc\u30c9",
      /* ok        */ "\"OK\"",
      /* cancel    */ "\u30ad\u30e3\u30f3\u30bb\u30eb",
      /* user name */ "\u30e6\u30fc\u30b6\u30fc\u540d",
  };

  public ResTable_ja() {
    strings = labels;
  }
}
