/*
 * Japanese formatter messages in the same eleven-slot order as the unsuffixed ResTable, with
 * indices marked in the comments.
 */
package com.borland.dx.text;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_ja extends StringArrayResourceBundle {
  /**
   * Non-ASCII text is written as Unicode escapes, which keeps the source ASCII-only so it compiles
   * under any source encoding. Entries 2, 3 and 7 hold English words in double quotes. The {0} in
   * entries 0 and 10 must survive any edit, and the trailing comma leaves the length at 11.
   */
  private static String[] messages = new String[] {
      /*0 format_error */                            "\u30d5\u30a9\u30fc\u30de\u30c3\u30c8\u30a8\u30e9\u30fc:  {0}",
      /*1 cannotFormatAsBoolean */                   "\u6307\u5b9a\u3055\u308c\u305f Object \u306f Boolean \u3068\u3057\u3066\u30d5\u30a9\u30fc\u30de\u30c3\u30c8\u3067\u304d\u307e\u305b\u3093",
      /*2 false */                                   "\"false\"",
      /*3 true */                                    "\"true\"",
      /*4 cannotFormatAs8Bits */                     "\u6570\u5024\u306f -128 \u3068 127 \u9593\u3067\u306a\u3051\u308c\u3070\u306a\u308a\u307e\u305b\u3093",
      /*5 cannotFormatAs16Bits */                    "\u6570\u5024\u306f -32768  \u3068 32767 \u9593\u3067\u306a\u3051\u308c\u3070\u306a\u308a\u307e\u305b\u3093",
      /*6 versionNotSupported */                     "\u3053\u306e\u30d5\u30a9\u30fc\u30de\u30c3\u30bf\u306f\u3053\u306e\u30d0\u30fc\u30b8\u30e7\u30f3\u306e\u89e3\u6790\u3092\u30b5\u30dd\u30fc\u30c8\u3057\u3066\u3044\u307e\u305b\u3093\u3000",
      /*7 falseSymbol */                             "\"true;false\"",
      /*8 expectedVariantParameter */                "ItemFormatter:  \u5f15\u6570\u3068\u3057\u3066\u30d0\u30ea\u30a2\u30f3\u30c8\u3092\u6307\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044",
      /*9 JDKparseErrorMessage */                    "JDK \u30a8\u30e9\u30fc\u30e1\u30c3\u30bb\u30fc\u30b8",
      /*10 expectingFormatMessage */                 "\u6587\u5b57\u5217\u306e\u89e3\u6790\u30a8\u30e9\u30fc\u3002\u5fc5\u8981\u306a\u5f62\u5f0f: {0}",
  };

  public ResTable_ja() {
    // Points the inherited strings field at the shared static array, so every instance uses that
    // one array.
    strings = messages;
  }
}
