/*
 * Declares only static native methods, whose parameters and results are Variant, BigDecimal,
 * Timestamp, Date, String, Throwable and Object values; none has a Java body. Their code comes
 * from a native library that must be loaded before the first call, or the JVM throws
 * UnsatisfiedLinkError.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

class NativeConversions {

    native static void encapsulateSystemErrors( int operatorIndex, Throwable error );

    native static void convertToExternalProc( int opcode, Variant value );

    native static void convertFromPassByReference( int index, Variant value, Object result );

    native static Object convertToPassByReference( int fieldOffset, Object[] fields, int type, Variant value );

    native static void setFromObject( Variant value );

    native static String getColumnClassName( int columnType, String className );

    native static void setAsObject( Variant result );

    final native static int extractDateTimeField( Date date, int opcode );

    final native static Timestamp bigDecimalToTimestamp( Timestamp date, BigDecimal number );

    final native static BigDecimal timestampToBigDecimal( Timestamp time );

    final native static boolean doubleToLong( Variant value, int opcode );

    final native static boolean bigDecimalToLong( Variant value, int opcode );

    final native static boolean isLongRange( BigDecimal value );

    final native static BigDecimal multiply( long intVal, long value );

}
