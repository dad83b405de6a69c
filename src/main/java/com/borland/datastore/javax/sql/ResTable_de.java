/*
 * German entry 0 for Res.bundle, picked by ResourceBundle for the de locale; {0} receives the hex
 * error code.
 */
package com.borland.datastore.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle
{
  private static String[] defaultStrings =
  {
    "XAException-Fehler-Code: {0}"
  };

  public ResTable_de()
  {
    strings = defaultStrings;
  }
}
