/*
 * Default bundle messages, indexed by position: 0 formats a class name and code remainder; 1 heads
 * a chained cause.
 */
package com.borland.platform.system;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle
{
  private static String[] messages =
  {"See {0} error code:  BASE+{1}"             ,// 0 ERR_See_s_Error_Code
   "Chained exception:"                        // 1 ERR_Chained_exception
  };
  public ResTable()
  {
    strings = messages;
  }
}
