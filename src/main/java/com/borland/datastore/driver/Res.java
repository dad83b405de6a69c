package com.borland.datastore.driver;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

//this is the bundle for displaying information to the user.
public class Res{

	/**
	 * Loaded once when the class initializes, using the default locale.
	 */
	public static final StringArrayResourceBundle bundle = (StringArrayResourceBundle )
	ResourceBundle.getBundle("com.borland.datastore.driver.ResTable");

	/**
	 * Looks messages up by array position, not by key.
	 */
	static String getString(int i){
		return bundle.getString(i);
	}

	static String getMessage(int i){
		return bundle.getString(i);
	}

}
