/*
 * Constants that give each structural element of a token stream a small integer code from 1 to 13,
 * covering objects, arrays, strings, numbers, true, false, null, separators and an error marker.
 */
package com.borland.dbx.stream;

public class DbxTokens {

    public static final int VALUE_SEPARATOR_TOKEN = 13;
    public static final int NAME_SEPARATOR_TOKEN = 12;
    public static final int STRING_END_TOKEN = 11;
    public static final int STRING_START_TOKEN = 10;
    public static final int NUMBER_END_TOKEN = 9;
    /**
     * Same value as NUMBER_END_TOKEN, 9.
     */
    public static final int NUMBER_START_TOKEN = 9;
    public static final int NULL_TOKEN = 8;
    public static final int FALSE_TOKEN = 7;
    public static final int TRUE_TOKEN = 6;
    public static final int ARRAY_END_TOKEN = 5;
    public static final int ARRAY_START_TOKEN = 4;
    public static final int OBJECT_END_TOKEN = 3;
    public static final int OBJECT_START_TOKEN = 2;
    public static final int ERROR_TOKEN = 1;
}
