/*
 * Lookup table from Variant type codes, used as array indexes, to the DbType codes named by the
 * constants below.
 */
package com.borland.datastore.driver;

public class DbTypeMap {
    //DbType code for each Variant type code
    public static final int[] map = new int[] {
        0, 0, 14, 10, 11, 12, 15, 8, 0, 0, 7, 3, 1, 5, 17, 6, 16, 13, 1
    };

    /**
     * A 0 entry in map matches none of these constants; map has 19 entries, so valid indexes run
     * from 0 to 18.
     */
    public static final int DbType_Binary = 1;
    public static final int DbType_Boolean = 3;
    public static final int DbType_Date = 5;
    public static final int DbType_DateTime = 6;
    public static final int DbType_Decimal = 7;
    public static final int DbType_Double = 8;
    public static final int DbType_Int16 = 10;
    public static final int DbType_Int32 = 11;
    public static final int DbType_Int64 = 12;
    public static final int DbType_Object = 13;
    public static final int DbType_SByte = 14;
    public static final int DbType_Single = 15;
    public static final int DbType_String = 16;
    public static final int DbType_Time = 17;

    public DbTypeMap() {
    }
}
