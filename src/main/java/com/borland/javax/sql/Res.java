/*
 * Loads the ResTable message bundle once, when the class is first used, and looks up each message
 * by its integer id.
 */
package com.borland.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res
{
  public  static final StringArrayResourceBundle bundle = (StringArrayResourceBundle) ResourceBundle.getBundle( "com.borland.javax.sql.ResTable" );

  static String getMessage( int id )
  {
    return bundle.getString( id );
  }
}
