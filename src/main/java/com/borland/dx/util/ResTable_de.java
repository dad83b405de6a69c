package com.borland.dx.util;

import com.borland.jb.util.StringArrayResourceBundle;

/** The strings in this table are localized for German.
 */

public class ResTable_de extends StringArrayResourceBundle {

  /** The translated messages. */
  private static String[] messages = {
    /* 0 */   "DataSource benannt: {0} fehlt",
    /* 1 */   "{0}-Eigenschaft muss gesetzt werden",
    /* 2 */   "Eigenschaftstyp nicht behandelt: {0}",
    /* 3 */   "DataSource-Name: {0} muss eindeutig sein",
    /* 4 */   "Eigenschaft <{0}> nicht gefunden",
    /* 5 */   "{0}-DataSource besitzt keine öffentliche {1}({2})-Methode",
  };

  /** Constructs a new ResTable_de resource table. */
  public ResTable_de() {
    // Positions must match the other language tables; for example message 3 is the one reported
    // for a duplicate data source name.
    strings = messages;
  }
}
