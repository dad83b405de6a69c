/*
 * Supplies four label strings by position: password, OK, cancel, user name; the suffixed variants
 * keep this order.
 */
package com.borland.dx.swing;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle {
  private static String[] labels = new String[] {
      "Password",
      "OK",
      "Cancel",
      "User name"
  };

  public ResTable() {
    strings = labels;
  }
}
