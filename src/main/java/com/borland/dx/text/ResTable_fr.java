/*
 * French formatter messages, unnumbered but in the same eleven-slot order as the unsuffixed
 * ResTable.
 */
package com.borland.dx.text;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_fr extends StringArrayResourceBundle {
  /**
   * Position alone ties each message to its index, so inserting or dropping a line shifts every
   * later one; entry 7 keeps the true-then-false word order.
   */
  private static String[] messages = new String[] {
      "Erreur de format : {0}",
      "Impossible de formater l'objet donn\u00E9 comme un Bool\u00E9en",
      "\"false\"",
      "\"true\"",
      "Le nombre doit \u00EAtre compris entre -128 et 127",
      "Le nombre doit \u00EAtre compris entre -32768 et 32767",
      "Ce format ne supporte pas cette version d'analyse",
      "vrai;faux",
      "ItemFormatter : variant attendu comme param\u00E8tre",
      "Message d'erreur JDK",
      "Erreur lors de l'analyse de la cha\u00EEne. Le format suivant est attendu : {0}"
  };

  public ResTable_fr() {
    strings = messages;
  }
}
