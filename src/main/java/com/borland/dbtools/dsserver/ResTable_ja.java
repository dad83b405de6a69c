/*
 * Japanese-locale string table, one entry per message, read through the getString and format
 * methods of the StringArrayResourceBundle base class. Entries are found only by their position in
 * the array. Adding, removing or reordering an entry therefore moves every later entry to a new
 * index. The shown Server and ServerDataModule code asks for entries by number, for example 33, 68
 * and 69.
 */
package com.borland.dbtools.dsserver;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Adds no lookup logic of its own. Its whole job is to hand the array below to the inherited
 * strings field.
 */
public class ResTable_ja extends StringArrayResourceBundle {

  /**
   * Holds 75 entries, indices 0 to 74. Only entries up to 55 carry index comments, so count the
   * positions of later entries by hand: entry 68 is the "-doc=" usage line that printUsage prints,
   * and 69 and 70 are the column captions used by ServerDataModule. Entries with a {0}
   * placeholder, such as 7, 33, 34, 37 and 48, are meant for format calls with an argument, as
   * Server does with entry 33 and the bad option text.
   */
  private static String[] messages = {
      "\"H\"",  // 0
      "\u30D0\u30FC\u30B8\u30E7\u30F3\u60C5\u5831",  // 1
      "", // 2
      "Blackfish SQL \u30B5\u30FC\u30D0\u30FC\u4E00\u6642\u30ED\u30B0\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA\u306E\u9078\u629E",  // 3
      "Blackfish SQL \u30B5\u30FC\u30D0\u30FC \u505C\u6B62",  // 4
      "\u9589\u3058\u308B",  // 5
      "\u4F7F\u3044\u65B9: java com.borland.dbtools.dsserver.Server [\u30AA\u30D7\u30B7\u30E7\u30F3]",  // 6
      "\u73FE\u5728\u306E\u30DD\u30FC\u30C8\u756A\u53F7: {0}",  // 7
      "-temp=<\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA\u540D> \u3059\u3079\u3066\u306E\u4E00\u6642\u30D5\u30A1\u30A4\u30EB\u306B\u4F7F\u3046\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA\u3092\u6307\u5B9A\u3057\u307E\u3059\u3002",  // 8
      "Blackfish SQL \u30B5\u30FC\u30D0\u30FC 4",  // 9
      "\u3053\u3053\u3067\u300C\u306A\u3057\u300D\u306F UI \u306A\u3057\u3092\u610F\u5473\u3057\u307E\u3059",  // 10
      "\u30C7\u30FC\u30BF\u30D9\u30FC\u30B9",  // 11
      "\u63A5\u7D9A\u65E5\u6642",  // 12
      "\"d\"",  // 13
      "-? -help        \u3053\u306E\u30D8\u30EB\u30D7\u30E1\u30C3\u30BB\u30FC\u30B8\u3092\u51FA\u529B\u3057\u307E\u3059\u3002",  // 14
      "",  // 15
      "Blackfish SQL \u30B5\u30FC\u30D0\u30FC",  // 16
      "\u30C7\u30FC\u30BF\u30D9\u30FC\u30B9",  // 17
      "Blackfish SQL \u30B5\u30FC\u30D0\u30FC  \u30D0\u30FC\u30B8\u30E7\u30F3 4",  // 18
      "\u53EF\u80FD\u306A\u30AA\u30D7\u30B7\u30E7\u30F3:",  // 19
      "\u30E6\u30FC\u30B6\u30FC",  // 20
      "\u30E6\u30FC\u30B6\u30FC\u540D",  // 21
      "windows | motif | metal | \u306A\u3057 | LookAndFeel \u30AF\u30E9\u30B9\u540D",  // 22
      "\"All Rights Reserved.\"",  // 23
      "-port=<\u756A\u53F7>  \u76E3\u8996\u3059\u308B\u30DD\u30FC\u30C8\u3092\u6307\u5B9A\u3057\u307E\u3059\u3002",  // 24
      "\u7D42\u4E86",  // 25
      "-ui=<uiType>    \uFF35\uFF29 \u306E\u30EB\u30C3\u30AF\uFF06\u30D5\u30A3\u30FC\u30EB\u3092\u6307\u5B9A\u3057\u307E\u3059\u3002",  // 26
      "\u30DB\u30B9\u30C8\u540D",  // 27
      "\u8D77\u52D5",  // 28
      "",  // 29
      "\"Serial number: {0}\n\"",  // 30
      "\u30B7\u30E3\u30C3\u30C8\u30C0\u30A6\u30F3",  // 31
      "",  // 32
      "\u8A8D\u8B58\u3067\u304D\u306A\u3044\u30AA\u30D7\u30B7\u30E7\u30F3: {0}",  // 33
      "\u65E5\u6642: {0}",  // 34
      "\u30AD\u30E3\u30F3\u30BB\u30EB",  // 35
      "\u307E\u305F uiType \u306F\u6B21\u306E\u3044\u305A\u308C\u304B:",  // 36
      "Blackfish SQL \u30B5\u30FC\u30D0\u30FC\u7A3C\u52D5\u4E2D (\u8D77\u52D5\u65E5\u6642 {0})",  // 37
      "-bootclass<bootClassName>  \u30B5\u30FC\u30D0\u30FC\u8D77\u52D5\u5F8C\u306B\u30A4\u30F3\u30B9\u30BF\u30F3\u30B9\u5316\u3059\u308B Java \u30AF\u30E9\u30B9\u306E\u540D\u524D",  // 38
      "\"S\"",  // 39
      "Product is not licensed.",  // 40
      "\u30DD\u30FC\u30C8:",  // 41
      "\u30ED\u30C3\u30AF:",  // 42
      "\"OK\"",  // 43
      "\"a\"",  // 44
      "\u767B\u9332\u60C5\u5831:",  // 45
      "IP \u30A2\u30C9\u30EC\u30B9",  // 46
      "\u65E5\u4ED8\u3068\u6642\u523B",  // 47
      "\u30C7\u30FC\u30BF\u30D9\u30FC\u30B9: {0}",  // 48
      "Blackfish SQL \u30B5\u30FC\u30D0\u30FC\u30B9\u30C6\u30FC\u30BF\u30B9\u30ED\u30B0\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA\u306E\u9078\u629E",  // 49
      "\u30AA\u30D7\u30B7\u30E7\u30F3",  // 50
      "\u30D5\u30A1\u30A4\u30EB",  // 51
      "\u30ED\u30C3\u30AF\u72B6\u6CC1",  // 52
      "Blackfish SQL \u30B5\u30FC\u30D0\u30FC\u306F UI \u306A\u3057\u3067\u8D77\u52D5\u3055\u308C\u307E\u3057\u305F\u3002",  // 53
      "\u30ED\u30C3\u30AF\u72B6\u6CC1\u306E\u8868\u793A...",  // 54
      "Blackfish SQL \u30B5\u30FC\u30D0\u30FC\u306E\u8D77\u52D5\u30A8\u30E9\u30FC\u3067\u3059",  // 55
       "\"C\"",
       "\"F\"",
       "\"Copyright (c) 1996-2008 Example Vendor Inc.\"",
       "\u30A4\u30D9\u30F3\u30C8",
      "\"x\"",
      "\u3053\u306E\u30D7\u30ED\u30BB\u30B9\u3092\u7D42\u4E86\u3059\u308B\u306B\u306F\u30AA\u30DA\u30EC\u30FC\u30C6\u30A3\u30F3\u30B0\u30B7\u30B9\u30C6\u30E0\u3092\u4F7F\u3063\u3066\u304F\u3060\u3055\u3044\u3002",
      "\u4E00\u6642\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA:",
      "Blackfish SQL \u30B5\u30FC\u30D0\u30FC",
      "\"A\"",
      "\u30D8\u30EB\u30D7",
      "\u5185\u5BB9",
      "Blackfish SQL \u30A8\u30AF\u30B9\u30D7\u30ED\u30FC\u30E9(A)",
      "-doc=<\u30D8\u30EB\u30D7\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA>  \u30AA\u30F3\u30E9\u30A4\u30F3\u30DE\u30CB\u30E5\u30A2\u30EB\u30D5\u30A1\u30A4\u30EB\u3092\u5165\u308C\u308B\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA\u3092\u6307\u5B9A\u3057\u307E\u3059\u3002",
      "\u30EA\u30E2\u30FC\u30C8\u30DD\u30FC\u30C8",
      "\u30E6\u30FC\u30B6\u30FC\u6570",
      "\u4E0D\u6B63\u306A\u30DD\u30FC\u30C8\u756A\u53F7\u3067\u3059",
      "\u30B9\u30C6\u30FC\u30BF\u30B9\u30ED\u30B0\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA:",
      "\u30D0\u30FC\u30B8\u30E7\u30F3\u60C5\u5831",
      "\u66F4\u65B0"
  };

  /**
   * Each instance runs the same one-line setup, so every instance reads the same static data.
   */
  public ResTable_ja() {
    // Assigns the array reference itself, so every instance shares one static array, and writing
    // to an element of strings would change it for all of them.
    strings = messages;
  }
}
