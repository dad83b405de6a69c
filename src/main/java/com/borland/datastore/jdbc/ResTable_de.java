package com.borland.datastore.jdbc;

public class ResTable_de extends com.borland.jb.util.StringArrayResourceBundle {
    /**
     * Chosen by ResourceBundle for German locales. Index 0 must stay the negative scale message.
     */
    public ResTable_de() {
    strings = messages;
  }

  private static String[] messages = {
    // try to make these match up with the ordering in ResTable.java
	/**Scale less than Zero*/
	"Die Skalierung darf nicht negativ sein",
  };
}
