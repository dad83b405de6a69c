/*
 * Resource bundle for the Japanese locale, as the _ja suffix marks under Java's bundle naming. Its
 * constructor installs a fixed array of message strings, which the StringArrayResourceBundle base
 * then serves.
 */
package com.borland.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_ja extends StringArrayResourceBundle {
  /**
   * Static, so one array is shared by every instance of this bundle.
   */
  private static String[] strings_ja =
  {
    "\u3053\u306e\u63a5\u7d9a\u3067\u958b\u59cb\u3057\u305f XA \u30c8\u30e9\u30f3\u30b6\u30af\u30b7\u30e7\u30f3\u3092\u30b3\u30df\u30c3\u30c8\u307e\u305f\u306f\u30ed\u30fc\u30eb\u30d0\u30c3\u30af\u3059\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059",
    "\u30d7\u30fc\u30eb\u63a5\u7d9a\u3092\u4f5c\u6210\u3067\u304d\u307e\u305b\u3093",
    "\u63a5\u7d9a\u306e\u4f5c\u6210\u306b\u306f DatabaseName \u3092\u6307\u5b9a\u3055\u308c\u306a\u3051\u308c\u3070\u306a\u308a\u307e\u305b\u3093",
    "\u30b0\u30ed\u30fc\u30d0\u30eb\u30c8\u30e9\u30f3\u30b6\u30af\u30b7\u30e7\u30f3\u306e\u30b3\u30df\u30c3\u30c8/\u30ed\u30fc\u30eb\u30d0\u30c3\u30af\u306b\u306f XAResource \u3092\u4f7f\u308f\u306a\u3051\u308c\u3070\u306a\u308a\u307e\u305b\u3093",
    "\u63a5\u7d9a\u6570\u304c\u591a\u3059\u304e\u307e\u3059",
   "JdbcConnectionPool.getConnectionFactory() \u307e\u305f\u306f JdbcConnectionPool.getDataSourceName()\uff08JNDI \u7528\uff09\u306e\u3069\u3061\u3089\u304b\u3092\u8a2d\u5b9a\u3059\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059"};

  /**
   * Does nothing but point the inherited strings field at the shared array.
   */
  public ResTable_ja()
  {
    strings = strings_ja;
  }
}
