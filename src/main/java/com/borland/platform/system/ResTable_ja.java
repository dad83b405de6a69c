/*
 * Japanese variant of the message table, written with Unicode escapes; its {0} and {1}
 * placeholders and entry order must match the default table.
 */
package com.borland.platform.system;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_ja extends StringArrayResourceBundle
{
  private static String[] messages =
  {"{0} \u30a8\u30e9\u30fc \u30b3\u30fc\u30c9\u3092\u53c2\u7167\u3057\u3066\u304f\u3060\u3055\u3044:  BASE+{1}"             ,// 0 ERR_See_s_Error_Code
   "\u9023\u9396\u4f8b\u5916:"                        // 1 ERR_Chained_exception
  };
  public ResTable_ja()
  {
    strings = messages;
  }
}
