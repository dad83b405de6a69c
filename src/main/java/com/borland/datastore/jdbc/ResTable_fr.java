package com.borland.datastore.jdbc;

public class ResTable_fr extends com.borland.jb.util.StringArrayResourceBundle {
    /**
     * Chosen by ResourceBundle for French locales. Index 0 must stay the negative scale message.
     */
    public ResTable_fr() {
    strings = messages;
  }

  private static String[] messages = {
    // try to make these match up with the ordering in ResTable.java
	/**Scale less than Zero*/
	"L'échelle ne doit pas être négative",
  };

}
