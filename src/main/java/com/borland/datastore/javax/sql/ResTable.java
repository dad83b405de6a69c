/*
 * Default message table behind Res.bundle; entry 0 is formatted with an XA error code in
 * hexadecimal.
 */
package com.borland.datastore.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle
{
  private static String[] defaultStrings =
  {
    "XAException errorCode:  {0}"
  };

  public ResTable()
  {
    strings = defaultStrings;
  }
}
