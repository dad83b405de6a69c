/*
 * Loads the ResTable bundle once, at class initialization, for the default locale, and offers
 * index-based string lookup.
 */
package com.borland.platform.system;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res
{
  static String getString(int i) {
    return bundle.getString(i);
  }

  public static final StringArrayResourceBundle bundle =
      (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.platform.system.ResTable");

}
