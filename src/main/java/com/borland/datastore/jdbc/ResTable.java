/*
 * Holds the default message strings for Res; index 0 is the negative-scale message.
 */
package com.borland.datastore.jdbc;

public class ResTable extends com.borland.jb.util.StringArrayResourceBundle {
    public ResTable() {
    strings = messages;
  }

  private static String[] messages = {
	/**Scale less than Zero*/
	"Scale must be non negative",
  };
}
