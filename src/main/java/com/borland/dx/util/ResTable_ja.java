package com.borland.dx.util;

import com.borland.jb.util.StringArrayResourceBundle;

/** The strings in this table are localized for Japanese.
 */

public class ResTable_ja extends StringArrayResourceBundle {

  /** The translated messages. */
  private static String[] messages = {
    /* 0 */   "DataSource 名:{0} が見つかりません",
    /* 1 */   "{0} プロパティが設定されていなければなりません",
    /* 2 */   "未処理プロパティタイプ:  {0}",
    /* 3 */   "DataSource 名:{0} は一意でなければなりません",
    /* 4 */   "プロパティ <{0}> が見つかりません",
    /* 5 */   "{0} DataSource にはパブリック {1}({2}) メソッドがありません",
  };

  /** Constructs a new ResTable_ja resource table. */
  public ResTable_ja() {
    // Positions must match the other language tables; for example message 4 is reported when no
    // setter of that name exists.
    strings = messages;
  }
}
