/*
 * Supplies the Japanese message table, indexed by message number, and installs it as the bundle's
 * strings when constructed.
 */
package com.borland.datastore.jdbc;

import com.borland.jb.util.StringArrayResourceBundle;

//$(locale=ja)

public class ResTable_ja extends StringArrayResourceBundle {

	private static String[] japaneseStrings = {
/*00000*/  "スケールは 0 以上である必要があります" // %00000: scale must be 0 or more
	};

	public ResTable_ja() {
		strings = japaneseStrings;
	}

}
