/*
 * Integer codes for the kinds of JSON object or member that can come next in the stream, so
 * readers can switch on one number rather than compare strings.
 */
package com.borland.dbx.stream;

public class DbxStringCodes

// Used to sense which kind of object follows.
{
    public static final int UNKNOWN = 1;
    public static final int RESULT = 2;
    public static final int ERROR = 3;
    public static final int CONNECT = 4;
    public static final int DISCONNECT = 5;
    /**
     * The value 6 is not given to any constant here.
     */
    public static final int PREPARE = 7;
    public static final int EXECUTE = 8;
    public static final int COMMAND_CLOSE = 9; // First Json object after "command"
    public static final int READER_CLOSE = 10; // First json object after "reader".
    public static final int ROWS = 11;
    public static final int TABLE = 12;
    public static final int COLUMNS = 13;
    public static final int SESSION = 14;
    public static final int DATA = 15;
    public static final int NEXT = 16;
    public static final int HANDLE = 17;
    public static final int FIELDS = 18;
    public static final int PARAMETERS = 19;
    public static final int TXBEGIN = 20;
    public static final int TXEND = 21;
    public static final int MORE_BLOB = 22;
    public static final int NEXT_RESULT = 23;
    public static final int VENDOR_PROPERTY = 24;

}
