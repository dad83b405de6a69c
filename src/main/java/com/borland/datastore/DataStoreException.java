/*
 * Static helpers that report datastore failures by throwing exceptions that carry a numeric error
 * code and a localized message. Most helpers take the message text from Res.bundle by resource
 * key, fill in the caller's arguments, and pass the code and text to throwWithCode. Helpers that
 * take a DataStoreConnection first run each name through qualifySchemaName, so messages show
 * quoted, schema-qualified names when that connection quotes schema names. Every static method
 * except toResourceKey, qualifiedNameOf and qualifySchemaName ends by throwing, so none of them
 * returns normally.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;

/**
 * Extends DataSetException and adds only the two constructors, so callers can catch datastore
 * failures as DataSetException and read the numeric code from it.
 */
public class DataStoreException extends DataSetException
{

    static final void raiseNamedError(DataStoreConnection dataStoreConnection, String s)
    {
        // The qualified name fills the only placeholder of resource 135, under the shared general
        // code 2051.
        String s1 = qualifySchemaName(dataStoreConnection, s);
        throwWithCode(2051, Res.bundle.format(135, s1));
    }

    static final void raiseTriStringError(String s, String s1, String s2)
    {
        throwWithCode(2051, Res.bundle.format(62, s, s1, s2));
    }

    static final void raiseConnectionError(DataStoreConnection dataStoreConnection, String s)
    {
        // Reassigning the parameter is enough here, because raiseCodedError only needs the
        // already-qualified text for its single placeholder.
        s = qualifySchemaName(dataStoreConnection, s);
        raiseCodedError(125, s);
    }

    static final void raiseConnectionMessage(DataStoreConnection dataStoreConnection, String s)
    {
        s = qualifySchemaName(dataStoreConnection, s);
        raiseCodedError(70, s);
    }

    static final void raiseConnectionDetail(DataStoreConnection dataStoreConnection, String s)
    {
        s = qualifySchemaName(dataStoreConnection, s);
        raiseCodedError(2, s);
    }

    /**
     * Each int argument is first mapped to a resource key by toResourceKey, and that resource's
     * text goes into the message. For example, raiseRangeError("x", 1, 5) fills the placeholders
     * with "x", the text of resource 148 and the text of resource 97.
     */
    static final void raiseRangeError(String s, int i, int j)
    {
        int k = toResourceKey(i);
        int l = toResourceKey(j);
        throwWithCode(2051, Res.bundle.format(11, s, Res.resourceString(k), Res.resourceString(l)));
    }

    /**
     * Throws a plain DataSetException rather than this subclass, and keeps the cause so the
     * underlying startup failure stays available to handlers.
     */
    public static final void couldNotStartServer(Throwable throwable)
    {
        throw new DataSetException(2067, Res.bundle.getString(133), throwable);
    }

    public static final void insufficientPrivileges()
    {
        throwWithCode(2051, Res.bundle.getString(88));
    }

    static final void raiseTripleNameError(String s, String s1, String s2)
    {
        throwWithCode(2065, Res.bundle.format(57, s, s1, s2));
    }

    static final void raiseLookupFailure(String s)
    {
        throwWithCode(2064, Res.bundle.format(68, s));
    }

    static final void raiseTripleCheckError(String s, String s1, String s2)
    {
        throwWithCode(2063, Res.bundle.format(32, s, s1, s2));
    }

    /**
     * Passes the four values as a String array, the form used here when there are more than three
     * placeholders.
     */
    static final void raiseQuadStringError(String s, String s1, String s2, String s3)
    {
        throwWithCode(2063, Res.bundle.format(84, new String[] {
            s, s1, s2, s3
        }));
    }

    static final void raiseDualNameError(DataStoreConnection dataStoreConnection, String s, String s1)
    {
        String s2 = qualifySchemaName(dataStoreConnection, s);
        String s3 = qualifySchemaName(dataStoreConnection, s1);
        // The first qualified name is passed twice, so resource 143 can name the same object in
        // two places.
        throwWithCode(2062, Res.bundle.format(143, s2, s3, s2));
    }

    static final void raiseDualValueError(DataStoreConnection dataStoreConnection, String s, String s1)
    {
        String s2 = qualifySchemaName(dataStoreConnection, s);
        String s3 = qualifySchemaName(dataStoreConnection, s1);
        throwWithCode(2061, Res.bundle.format(146, s2, s3));
    }

    static final void raiseConnectionWarning(DataStoreConnection dataStoreConnection, String s)
    {
        s = qualifySchemaName(dataStoreConnection, s);
        throwWithCode(2060, Res.bundle.format(137, s));
    }

    /**
     * All three names are qualified against the same connection before they go into resource 117.
     */
    static final void raiseTripleConnectionError(DataStoreConnection dataStoreConnection, String s, String s1, String s2)
    {
        String s3 = qualifySchemaName(dataStoreConnection, s);
        String s4 = qualifySchemaName(dataStoreConnection, s1);
        String s5 = qualifySchemaName(dataStoreConnection, s2);
        throwWithCode(2059, Res.bundle.format(117, s3, s4, s5));
    }

    public static final void raiseDualConnectionError(DataStoreConnection dataStoreConnection, String s, String s1)
    {
        String s2 = qualifySchemaName(dataStoreConnection, s);
        String s3 = qualifySchemaName(dataStoreConnection, s1);
        throwWithCode(2058, Res.bundle.format(27, s2, s3));
    }

    /**
     * Only the name is qualified; the two objects are passed to the formatter as they are.
     */
    static final void raiseObjectPairError(DataStoreConnection dataStoreConnection, String s, Object obj, Object obj1)
    {
        s = qualifySchemaName(dataStoreConnection, s);
        throwWithCode(2057, Res.bundle.format(3, s, obj, obj1));
    }

    static final void raiseConnectionPairError(DataStoreConnection dataStoreConnection, String s, String s1)
    {
        s = qualifySchemaName(dataStoreConnection, s);
        throwWithCode(2056, Res.bundle.format(12, s, s1));
    }

    static final void raiseConnectionTripleError(DataStoreConnection dataStoreConnection, String s, String s1, String s2)
    {
        s = qualifySchemaName(dataStoreConnection, s);
        throwWithCode(2055, Res.bundle.format(94, s, s1, s2));
    }

    static final void raiseConnectionPairMessage(DataStoreConnection dataStoreConnection, String s, String s1)
    {
        s = qualifySchemaName(dataStoreConnection, s);
        throwWithCode(2055, Res.bundle.format(103, s, s1));
    }

    static final void raiseConnectionFlagError(DataStoreConnection dataStoreConnection, String s)
    {
        String s1 = qualifySchemaName(dataStoreConnection, s);
        throwWithCode(2054, Res.bundle.format(41, s1));
    }

    static final void raiseConnectionStateError(DataStoreConnection dataStoreConnection, String s)
    {
        String s1 = qualifySchemaName(dataStoreConnection, s);
        throwWithCode(2053, Res.bundle.format(80, s1));
    }

    static final void raisePathError(String s)
    {
        throwWithCode(2052, Res.bundle.format(23, s));
    }

    /**
     * The caller chooses the resource key and the code stays 2051. The connection helpers above
     * use this method with keys 125, 70 and 2.
     */
    static final void raiseCodedError(int i, String s)
    {
        throwWithCode(2051, Res.bundle.format(i, s));
    }

    /**
     * Uses getString, so the resource text is used as it is, with no arguments filled in.
     */
    static final void raiseResourceError(int i)
    {
        throwWithCode(2051, Res.bundle.getString(i));
    }

    /**
     * The int is turned into decimal text before formatting. For example, 42 becomes "42".
     */
    static final void raiseIntCodeError(int i)
    {
        throwWithCode(2050, Res.bundle.format(29, Integer.toString(i)));
    }

    public static final void invalidHost(String s)
    {
        throwWithCode(2072, Res.bundle.format(61, s));
    }

    static final void raiseNameError(String s)
    {
        throwWithCode(2049, Res.bundle.format(163, s));
    }

    static final void raisePairNameError(String s, String s1)
    {
        throwWithCode(2049, Res.bundle.format(152, s));
    }

    static final void raiseKeyError(String s)
    {
        throwWithCode(2047, Res.bundle.format(92, s));
    }

    static final void raisePairError(String s, String s1)
    {
        throwWithCode(2046, Res.bundle.format(116, s, s1));
    }

    static final void raiseNamedIntError(String s, int i)
    {
        throwWithCode(2045, Res.bundle.format(47, s, Integer.toString(i)));
    }

    static final void raiseJoinError()
    {
        throwWithCode(2044, Res.bundle.getString(16));
    }

    static final void raiseNamedIntRangeError(String s, int i, int j)
    {
        // Both ints are converted to strings first, so the message shows their plain decimal form.
        throwWithCode(2042, Res.bundle.format(91, s, (new Integer(i)).toString(), (new Integer(j)).toString()));
    }

    static final void raiseAliasError(String s)
    {
        throwWithCode(2040, Res.bundle.format(99, s));
    }

    static final void raiseNamedLongError(String s, long l)
    {
        throwWithCode(2040, Res.bundle.format(15, s, Long.toString(l)));
    }

    static final void raiseValueError(String s)
    {
        throwWithCode(2040, Res.bundle.format(150, s));
    }

    /**
     * The value appears in lowercase hexadecimal with no prefix. For example, 255 is shown as
     * "ff".
     */
    static final void raiseNamedHexError(String s, int i)
    {
        throwWithCode(2039, Res.bundle.format(161, s, Integer.toHexString(i)));
    }

    static final void raiseLongError(long l)
    {
        // Boxes the long as a Long, so formatting of the number is left to the bundle's formatter
        // and not done here.
        throwWithCode(2038, Res.bundle.format(46, new Long(l)));
    }

    static final void raiseConnectionHandleError(DataStoreConnection dataStoreConnection, String s)
    {
        s = qualifySchemaName(dataStoreConnection, s);
        throwWithCode(2036, Res.bundle.format(108, s));
    }

    static final void raiseConnectionFieldError(DataStoreConnection dataStoreConnection, String s)
    {
        s = qualifySchemaName(dataStoreConnection, s);
        throwWithCode(2035, Res.bundle.format(111, s));
    }

    static final void raiseTableError(String s)
    {
        throwWithCode(2041, Res.bundle.format(109, s));
    }

    static final void raiseSchemaError(String s)
    {
        throwWithCode(2068, Res.bundle.format(63, s));
    }

    static final void raiseRowError(String s)
    {
        throwWithCode(2034, Res.bundle.format(53, s));
    }

    static final void raisePairMessageError(String s, String s1)
    {
        throwWithCode(2033, Res.bundle.format(49, s, s1));
    }

    static final void raiseIndexError(String s)
    {
        throwWithCode(2032, Res.bundle.format(166, s));
    }

    static final void raisePendingError()
    {
        throwWithCode(2031, Res.bundle.getString(126));
    }

    static final void raiseKeyNameError(String s)
    {
        throwWithCode(2030, Res.bundle.format(114, s));
    }

    /**
     * This and the next two helpers use the caller's text as the whole message with no resource
     * lookup. Only the error code tells them apart: 2028, 2027 or 2026.
     */
    static final void raiseRawError(String s)
    {
        throwWithCode(2028, s);
    }

    static final void raiseRawMessageError(String s)
    {
        throwWithCode(2027, s);
    }

    static final void raiseRawTextError(String s)
    {
        throwWithCode(2026, s);
    }

    static final void raiseOwnerError(String s)
    {
        throwWithCode(2048, Res.bundle.format(72, s));
    }

    static final void raiseGroupError(String s)
    {
        throwWithCode(2024, Res.bundle.format(66, s));
    }

    static final void raisePairFormatError(String s, String s1)
    {
        throwWithCode(2010, Res.bundle.format(33, s, s1));
    }

    static final void raiseNodeError(String s)
    {
        throwWithCode(2019, Res.bundle.format(55, s));
    }

    static final void raiseOpenError()
    {
        throwWithCode(2016, Res.bundle.getString(52));
    }

    static final void raiseThrownNameError(String s)
    {
        // Builds the message by appending the name directly after the text of resource 87, instead
        // of filling a placeholder.
        throw new DataStoreException(2014, (new StringBuilder()).append(Res.bundle.getString(87)).append(s).toString());
    }

    static final void raiseJoinNameError(String s)
    {
        throwWithCode(2007, Res.bundle.format(24, s));
    }

    /**
     * All bundle-based helpers end here. Because this method always throws, a caller that must
     * satisfy the compiler after a raise call still needs its own return or throw.
     */
    private static final void throwWithCode(int i, String s)
    {
        throw new DataStoreException(i, s);
    }

    /**
     * Maps 1 to 148 and 2 to 21. Any other value, including 0 and negatives, falls back to 97.
     */
    private static final int toResourceKey(int i)
    {
        switch(i)
        {
        case 1:
            return 148;

        case 2:
            return 21;
        }
        return 97;
    }

    /**
     * Prefers the store name. If the data set has none, the table name is returned unqualified.
     * The store name is qualified only when the store is a DataStoreConnection; otherwise null is
     * passed and the name comes back unchanged.
     */
    static final String qualifiedNameOf(StorageDataSet storagedataset)
    {
        String s = storagedataset.getStoreName();
        if(s == null)
            return storagedataset.getTableName();
        Store store = storagedataset.getStore();
        return qualifySchemaName(store instanceof DataStoreConnection ? (DataStoreConnection)store : null, s);
    }

    // Turns "/schema/name" into "schema"."name"; the schema part is left out when it is the
    // connection's own user or a shared default schema.
    static final String qualifySchemaName(DataStoreConnection dataStoreConnection, String s)
    {
        // Every condition must hold, or the input is returned untouched: a non-null connection
        // that uses schemas and quotes schema names, and a non-empty name starting with '/'. A
        // null or empty name therefore comes back as it was.
        if(dataStoreConnection != null && dataStoreConnection.isSchemaUsed() && dataStoreConnection.quoteSchemaNames && s != null && s.length() != 0 && s.charAt(0) == '/')
        {
            StringBuffer stringbuffer = new StringBuffer(s.length());
            int i = 1;
            int k;
            // k is one past the second slash. It is 0 when there is no second slash, as in "/T1",
            // and equals the length when nothing follows it, as in "/APP/". In both cases the name
            // is left unchanged.
            if((k = s.indexOf('/', i) + 1) > 0 && k != s.length())
            {
                // For "/APP/T1", s1 is "APP" and s2 is "T1". Any further slashes stay inside s2.
                String s1 = s.substring(i, k - 1);
                String s2 = s.substring(k);
                stringbuffer.append('"');
                // With user "SA", "/APP/T1" becomes "APP"."T1". With user "APP", or with
                // "/DEFAULT_SCHEMA/T1" on a connection whose default schema is not private, only
                // "T1" is written.
                if(dataStoreConnection == null || !s1.equals(dataStoreConnection.getUserName()) && (!s1.equals("DEFAULT_SCHEMA") || dataStoreConnection.hasPrivateDefaultSchema()))
                {
                    stringbuffer.append(s1);
                    stringbuffer.append('"');
                    stringbuffer.append('.');
                    stringbuffer.append('"');
                }
                stringbuffer.append(s2);
                stringbuffer.append('"');
                s = stringbuffer.toString();
            }
        }
        return s;
    }

    static final void raiseCatalogError(String s)
    {
        throwWithCode(2013, Res.bundle.format(100, s));
    }

    static final void raiseMaskError(String s)
    {
        throwWithCode(2011, Res.bundle.format(30, s));
    }

    static final void raiseLimitError(String s)
    {
        throwWithCode(2012, Res.bundle.format(160, s));
    }

    /**
     * Package-private, so only code in this package can attach a cause; the public constructor
     * below takes just a code and message.
     */
    DataStoreException(int i, String s, Throwable throwable)
    {
        super(i, s, throwable);
    }

    public DataStoreException(int i, String s)
    {
        super(i, s);
    }

    static final void raiseIdentityError()
    {
        throwWithCode(2008, Res.bundle.getString(165));
    }

    static final void raiseColumnError(Column column)
    {
        // Only the column's name goes into the message, taken from getColumnName.
        throwWithCode(2009, Res.bundle.format(65, column.getColumnName()));
    }

    static final void raiseIntValueError(int i)
    {
        throwWithCode(2029, Res.bundle.format(151, Integer.toString(i)));
    }

    static final void raiseLockError()
    {
        throwWithCode(2025, Res.bundle.getString(4));
    }

    static final void raiseUnitError(String s)
    {
        throwWithCode(2023, Res.bundle.format(83, s));
    }

    static final void raiseDbError(String s)
    {
        throwWithCode(2022, Res.bundle.format(124, s));
    }

    static final void raiseQueryError(String s)
    {
        throwWithCode(2015, Res.bundle.format(136, s));
    }

    static final void raiseMetaError()
    {
        throwWithCode(2006, Res.bundle.getString(144));
    }

    /**
     * Takes resource 5 as it is, with no arguments, and reports it under code 2001.
     */
    static final void raiseNoBindingError()
    {
        throwWithCode(2001, Res.bundle.getString(5));
    }

    static final void raiseKeyboundError()
    {
        throwWithCode(2004, Res.bundle.getString(119));
    }
}
