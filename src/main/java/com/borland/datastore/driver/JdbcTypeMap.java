/*
 * Converts between Variant type codes and java.sql.Types codes: map goes from a Variant code, used
 * as index, to a JDBC code, and mapTypeToVariant goes back.
 */
package com.borland.datastore.driver;

import java.sql.SQLException;
import java.sql.Types;

public class JdbcTypeMap {
    //JDBC type code for each Variant type code
    public static final  int[] map = new int[] {
        0, 0, -6, 5, 4, -5, 7, 8, 0, 0, 3, -7, -4, 91, 92, 93, 12, 2000, -4
    };

    //returns the Variant type code for a JDBC type code
    public static int mapTypeToVariant(int dbType) throws SQLException {
        int cnvType;
        // Several JDBC types share one Variant code, so a round trip is not always exact:
        // Types.FLOAT and Types.DOUBLE both give 7, and map[7] holds 8, which is Types.DOUBLE;
        // Types.INTEGER gives 4, and map[4] holds 4.
        switch (dbType) {
        case Types.BIT:
        case Types.BOOLEAN:
            cnvType = 11;
            break;
        case Types.TINYINT:
            cnvType = 2;
            break;
        case Types.BIGINT:
            cnvType = 5;
            break;
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
            cnvType = 18;
            break;
        case Types.LONGVARCHAR:
            cnvType = 16;
            break;
        case Types.NULL:
            cnvType = 0;
            break;
        case Types.CHAR:
        case Types.VARCHAR:
            cnvType = 16;
            break;
        case Types.NUMERIC:
        case Types.DECIMAL:
            cnvType = 10;
            break;
        case Types.INTEGER:
            cnvType = 4;
            break;
        case Types.SMALLINT:
            cnvType = 3;
            break;
        case Types.FLOAT:
        case Types.DOUBLE:
            cnvType = 7;
            break;
        case Types.REAL:
            cnvType = 6;
            break;
        case Types.DATE:
            cnvType = 13;
            break;
        case Types.TIME:
            cnvType = 14;
            break;
        case Types.TIMESTAMP:
            cnvType = 15;
            break;
        case Types.OTHER:
            cnvType = 17;
            break;
        // OTHER_TYPE_CODE is handled the same way as Types.OTHER.
        case OTHER_TYPE_CODE:
            cnvType = 17;
            break;
        // Unlisted types set 0 and call SqlState.unsupportedType; 0 is returned if that call does
        // not throw.
        default:
            cnvType = 0;
            SqlState.unsupportedType();
        }
        return cnvType;
    }

    private static final int OTHER_TYPE_CODE = 2000;
}
