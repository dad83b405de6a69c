package com.borland.datastore.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * String resources for the messages of the com.borland.datastore.javax.sql package.
 * The file ResTable.java and all its language translations must be kept in sync.
 */
public class Res
{
  /**
   * Loaded once, for the default locale, when the class is initialized; the cast requires every
   * ResTable variant to extend StringArrayResourceBundle.
   */
  public final static StringArrayResourceBundle bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.javax.sql.ResTable");

  static String getString(int index)
  {
    return bundle.getString(index);
  }
}
