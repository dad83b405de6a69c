/*
 * Holds the product version as one public string constant ending in " Java".
 */
package com.borland.datastore;

public class ProductVersion {
    private static final String EMPTY_STRING = "";
    public static final String version = "008.003.018.000" + "" + " Java" + "";

}
