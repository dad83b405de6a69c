/*
 * French counterpart of the label table; its four entries keep the unsuffixed ResTable order, so
 * each index names the same label.
 */
package com.borland.dx.swing;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_fr extends StringArrayResourceBundle {
  private static String[] labels = new String[] {
      "Mot de passe",
      "OK",
      "Annuler",
      "Nom d'utilisateur"
  };

  public ResTable_fr() {
    strings = labels;
  }
}
