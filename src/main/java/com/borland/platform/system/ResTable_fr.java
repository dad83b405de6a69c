/*
 * French variant of the message table, picked by ResourceBundle for French locales; entry order
 * must match the default table's indices.
 */
package com.borland.platform.system;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_fr extends StringArrayResourceBundle
{
  private static String[] messages =
  {"Voir le code d&squote;erreur {0} :  BASE+{1}"             ,// 0 ERR_See_s_Error_Code
   "Exception cha\u00een\u00e9e"                        // 1 ERR_Chained_exception
  };
  public ResTable_fr()
  {
    strings = messages;
  }
}
