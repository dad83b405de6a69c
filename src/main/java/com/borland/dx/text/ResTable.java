/*
 * Supplies eleven formatter messages by index, 0 to 10 as marked; the suffixed variants must match
 * this order.
 */
package com.borland.dx.text;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle {
  /**
   * The trailing comma after entry 10 adds no element, so the length stays 11. In entries 0 and
   * 10, {0} marks where one argument goes. Entries 4 and 5 state the signed 8-bit and 16-bit
   * ranges, and entry 7 packs the true word, then the false word, split by a semicolon.
   */
  private static String[] messages = {
    /* 0  format_error */                 "Format error:  {0}",
    /* 1  cannotFormatAsBoolean */        "Cannot format given Object as a Boolean",
    /* 2  false */                        "false",
    /* 3  true */                         "true",
    /* 4  cannotFormatAs8Bits */          "Number must be between -128 and 127",
    /* 5  cannotFormatAs16Bits */         "Number must be between -32768 and 32767",
    /* 6  versionNotSupported */          "This formatter does not support this version of parse",
    /* 7  falseSymbol */                  "true;false",
    /* 8  expectedVariantParameter */     "ItemFormatter: expected Variant as parameter",
    /* 9  JDKparseErrorMessage */         "JDK error message",
    /* 10 expectingFormatMessage */       "Error in parsing string.  Expecting this format: {0}",
  };

  public ResTable() {
    strings = messages;
  }
}
