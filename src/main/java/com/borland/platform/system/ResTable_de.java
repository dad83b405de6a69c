/*
 * German variant of the message table; entries must keep the default table's order, since lookups
 * use indices.
 */
package com.borland.platform.system;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle
{
  private static String[] messages =
  {"Siehe Fehlercode {0}:  BASE+{1}"             ,// 0 ERR_See_s_Error_Code
   "Exception-Kette:"                        // 1 ERR_Chained_exception
  };
  public ResTable_de()
  {
    strings = messages;
  }
}
