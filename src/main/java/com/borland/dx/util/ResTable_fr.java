package com.borland.dx.util;

import com.borland.jb.util.StringArrayResourceBundle;

/** The strings in this table are localized for French.
 */

public class ResTable_fr extends StringArrayResourceBundle {

  /** The translated messages. */
  private static String[] messages = {
    /* 0 */   "Source de données nommée : il manque {0}",
    /* 1 */   "La propriété {0} doit être définie",
    /* 2 */   "Type de propriété non gérée :  {0}",
    /* 3 */   "Nom de source de données :  {0} doit être unique",
    /* 4 */   "Propriété <{0}> introuvable",
    /* 5 */   "La source de données {0} n'a pas de méthode publique {1}({2})",
  };

  /** Constructs a new ResTable_fr resource table. */
  public ResTable_fr() {
    // Positions must match the other language tables; for example message 0 is the one reported
    // when removing an unknown data source.
    strings = messages;
  }
}
