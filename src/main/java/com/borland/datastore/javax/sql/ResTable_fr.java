/*
 * French entry 0 for Res.bundle, picked by ResourceBundle for the fr locale; {0} receives the hex
 * error code.
 */
package com.borland.datastore.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_fr extends StringArrayResourceBundle
{
  private static String[] defaultStrings =
  {
    "Code erreur XAException :  {0}"
  };

  public ResTable_fr()
  {
    strings = defaultStrings;
  }
}
