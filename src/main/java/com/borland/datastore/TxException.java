/*
 * Carries datastore errors as a DataSetException with a numeric error code, raised through static
 * helpers that build the message from Res.bundle or MessageFormat and throw at once. Some helpers
 * attach context for code that catches the exception: a log owner with lsn and sync flag, a row
 * owner with table and offset, or a linked cause whose text becomes the message only when
 * getMessage is first called. The helpers return void but never return normally.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.text.MessageFormat;

public class TxException extends DataSetException {
    /**
     * The context fields are transient, so serializing the exception drops them.
     */
    transient long lsn;
    transient boolean forceLog;
    transient StoreMatrixData logOwner;
    transient int errorOffset;
    transient ResultHandle owner;
    transient DirEntry table;
    transient LinkedStoreError cause;

    /**
     * Filled lazily from cause, apart from the description given to the superclass.
     */
    private String message;

    private void buildMessage() {
        if (message == null && cause != null)
            message = cause.toString();
    }

    /**
     * Order: a message already built, then the cause's text, then the superclass message; with no
     * cause and none built, the superclass message is returned.
     */
    public String getMessage() {
        buildMessage();
        if (message != null)
            return message;
        return super.getMessage();
    }

    static final void throwReadOnlyBlocked(long time, DataStoreConnection conn)
    {
        // In the pattern {0} is the wait time in milliseconds and {1} the connection's name and
        // remarks.
        raise(6033,
              MessageFormat.format("Read only transaction could not start because {1} connection with modifications to the database has not commited for {0} milliseconds",
                                   Long.toString(time),
                                   DataStoreConnection.formatNameAndRemarks(conn)));
    }

    static final void throwNotReady() {
        raise(6032, Res.bundle.getString(36));
    }

    public static final void transactionStarted(String store, String label) {
        raise(6030, Res.bundle.format(7, store, label));
    }

    static final void throwCommitFailed() {
        raise(6029, Res.bundle.getString(17));
    }

    /**
     * No description goes to the superclass; getMessage later reports the cause's text instead.
     */
    static final void throwWithDetail(LinkedStoreError cause) {
        TxException ex = new TxException(6028, null);
        ex.cause = cause;
        throw ex;
    }

    static final void throwRollbackFailed() {
        raise(6027, Res.bundle.getString(9));
    }

    static final void throwLsnRange(String uid, long upper, long lower) {
        // Both lsn bounds are shown in hex; for example 4294967296 prints as 100000000.
        raise(6025, Res.bundle.format(40,
                                      uid,
                                      Long.toHexString(upper),
                                      Long.toHexString(lower)));
    }

    static final void throwLogError(StoreMatrixData owner, long lsn, boolean forceSync) {
        raiseLogged(6026, null, owner, lsn, forceSync);
    }

    static final void throwLogErrorAt(String account, String table, String column, StoreMatrixData owner, long lsn, boolean forceSync) {
        // Four strings go to the format, the lsn in decimal, while throwLogError raises the same
        // code with no message at all.
        raiseLogged(6026, Res.bundle.format(8, new String[]{
                                                account,
                                                table,
                                                column,
                                                Long.toString(lsn)}),
                    owner,
                    lsn,
                    forceSync);
    }

    static final void throwRowError(ResultHandle owner, DirEntry table, int row) {
        // No message: the catcher reads owner, table and row offset from the exception.
        TxException ex = new TxException(6024, null);
        ex.owner = owner;
        ex.table = table;
        ex.errorOffset = row;
        throw ex;
    }

    static final void throwTableError(String account, String table, String error) {
        raise(6024, Res.bundle.format(25, account, table, error));
    }

    static final void throwStoreError(String msg) {
        raise(6018, Res.bundle.format(107, msg));
    }

    static final void throwLockError(String msg) {
        raise(6022, Res.bundle.format(112, msg));
    }

    static final void throwFileError(String msg) {
        raise(6021, Res.bundle.format(154, msg));
    }

    static final void throwMissingError(String msg) {
        // Shares its error code with throwStreamError; only the bundle message differs.
        raise(6020, Res.bundle.format(162, msg));
    }

    static final void throwStreamError(String msg) {
        raise(6020, Res.bundle.format(45, msg));
    }

    static final void throwIndexError(String msg) {
        raise(6017, Res.bundle.format(54, msg));
    }

    static final void throwColumnError(String msg) {
        raise(6016, Res.bundle.format(44, msg));
    }

    static final void throwOffsetError(String msg, long offset) {
        raise(6015, Res.bundle.format(101, msg, Long.toHexString(offset)));
    }

    static final void throwNameError(String msg, String originalName) {
        raise(6014, Res.bundle.format(141, msg, originalName));
    }

    static final void throwSchemaError(String msg) {
        raise(6011, Res.bundle.format(138, msg));
    }

    static final void throwSizeError(String msg) {
        raise(6010, Res.bundle.format(122, msg));
    }

    static final void throwRemoteError(String reason, String params) {
        raise(6009, Res.bundle.format(106, params));
    }

    static final void throwConnectionError(String account, String host, String port, String reason) {
        raise(6008, Res.bundle.format(58, new String[]{
                                                 account,
                                                 host,
                                                 port,
                                                 reason}));
    }

    static final void throwDuplicateError(String name) {
        raise(6006, Res.bundle.format(140, name));
    }

    static final void throwIndexedError(String name, int field) {
        // Same code and bundle entry as throwDuplicateError, with the field number as an extra
        // argument.
        raise(6006, Res.bundle.format(140, name, Integer.toString(field)));
    }

    static final void throwMismatchError(String op, String obj1, String obj2) {
        raise(6005, Res.bundle.format(105, op, obj1, obj2));
    }

    static final void throwPageError(String msg) {
        raise(6003, Res.bundle.format(123, msg));
    }

    static final void throwBlockError(String msg) {
        raise(6004, Res.bundle.format(89, msg));
    }

    static final void throwHeaderError(String msg) {
        raise(6000, Res.bundle.format(34, msg));
    }

    private static final void raiseLogged(int errorType, String message, StoreMatrixData owner, long lsn, boolean forceSync) {
        // Context fields are set before the throw, so a catcher always sees them.
        TxException ex = new TxException(errorType, message);
        ex.logOwner = owner;
        ex.lsn = lsn;
        ex.forceLog = forceSync;
        throw ex;
    }

    /**
     * Every helper reaches the exception through this or raiseLogged, except throwWithDetail and
     * throwRowError, which construct it directly to attach context.
     */
    private static final void raise(int error, String message) {
        throw new TxException(error, message);
    }

    /**
     * The constructors are package-private, so code outside the package cannot create one
     * directly.
     */
    TxException(int error, String desc, Exception origin) {
        super(error, desc, origin);
    }

    TxException(int error, String desc) {
        super(error, desc);
    }
}
