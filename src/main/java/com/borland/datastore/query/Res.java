package com.borland.datastore.query;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

//this is the bundle for displaying information to the user.
public class Res{

	/**
	 * Loaded once when the class initializes, using the default locale.
	 */
	public static final StringArrayResourceBundle bundle = (StringArrayResourceBundle )
	ResourceBundle.getBundle("com.borland.datastore.query.ResTable");

}
