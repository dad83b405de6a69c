/*
 * Japanese-locale entry 0 for Res.bundle, written with Unicode escapes; its {0} placeholder
 * receives the hexadecimal XA error code.
 */
package com.borland.datastore.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_ja extends StringArrayResourceBundle
{
	private static String[] defaultStrings =
	{
		"XAException \u30a8\u30e9\u30fc\u30b3\u30fc\u30c9:  {0}"
	};

	public ResTable_ja()
	{
		strings = defaultStrings;
	}
}
