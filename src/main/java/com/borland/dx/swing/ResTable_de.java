/*
 * German counterpart of the label table; its four entries must stay in the same order as the
 * unsuffixed ResTable.
 */
package com.borland.dx.swing;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle {
  private static String[] labels = new String[] {
      "Passwort",
      "OK",
      "Abbrechen",
      "Benutzername"
  };

  public ResTable_de() {
    strings = labels;
  }
}
