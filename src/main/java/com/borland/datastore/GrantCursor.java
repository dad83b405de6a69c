package com.borland.datastore;

import com.borland.dx.dataset.DataRow;

import java.util.Enumeration;
import java.util.NoSuchElementException;

///
///   Class is used in implementing queries on authorization information
///   stored inside a database.
///
class GrantCursor extends AuthorizationCursor implements Enumeration
{

    /**
     * Drops the lookup row and the reused row buffer so the next locateGrant() builds both again
     * for the reopened table.
     */
    void reset() {
        release();
        lookupRow = null;
        rowBuffer = null;
    }

    ///   Positions on the first valid grant for the given object id and
    ///   column name and returns this object as the enumeration of the
    ///   matching grants. A negative id gives an empty enumeration.
    ///
    Enumeration locateGrant(String grantorContext, long id, String name) {
        // open the table if needed

        if (table == null)
            openTable(connection);
        // create the lookup row if needed

        if (lookupRow == null) {
            // The lookup row holds only the key columns; rowBuffer has one slot for each of the
            // four values nextElement() fills in.
            lookupRow = new DataRow(table, new String[]{"OBJECT_ID","COLUMN_NAME"});
            rowBuffer = new String[4];
        }
        int offset = 0;
        // A null importRow means the enumeration is empty, so a negative id, or a key with no
        // valid row, yields no elements.
        importRow = null;
        // if the id is valid, locate the first matching row

        if (id >= 0)
        {
            lookupRow.setLong("OBJECT_ID", id);
            lookupRow.setString("COLUMN_NAME", name);
            boolean found = table.locate(lookupRow, 32);

            if (found)
                found = skipInvalidRows();
            // TRUE means a row is positioned and ready for nextElement().
            importRow = found ? Boolean.TRUE : null;
        }
        return this;
    }

    ///   Same as locateGrant() without a column name.
    ///
    Enumeration locateGrantAny(String grantorContext, long id) {
        return locateGrant(grantorContext, id, null);
    }

    ///   Constructs a grant privileges enumeration
    ///
    GrantCursor(DataStoreConnection connection) {
        this.connection = connection;
    }

    ///   Skips rows whose grantor is -1 or whose object id is -1 or -2.
    ///   Returns false if no further matching row exists.
    ///
    private final boolean skipInvalidRows() {
        int grantor = table.getInt("GRANTOR");
        long objectID = table.getLong("OBJECT_ID");
        // Keeps moving along the lookup key until a row passes; returns false once the key has no
        // more rows.
        while (grantor == -1 || objectID == -2 ||
               objectID == -1) {
            if (table.locate(lookupRow, 2))
            {
                grantor = table.getInt("GRANTOR");
                objectID = table.getLong("OBJECT_ID");
            }
            else return false;
        }
        return true;
    }

    ///   Returns the next element in the enumeration.
    ///   If hasMoreElements() was not called since the last element,
    ///   it is called here.
    ///
    ///   returns String[4] -- grantor, grantee, privilege, grantable
    ///   (YES/NO)
    ///
    public Object nextElement() {
        if (importRow == Boolean.FALSE)  // make sure hasMoreElements() has been called
            hasMoreElements();
        if (importRow == null)
            throw new NoSuchElementException();

        // The same array is returned on every call, so its contents are overwritten by the next
        // nextElement().
        rowBuffer[0] = getUserName(table.getInt("GRANTOR"));
        rowBuffer[1] = getUserName(table.getInt("GRANTEE"));
        rowBuffer[2] = getPrivilegeName(table.getInt("PRIVILEGE"));
        rowBuffer[3] = (table.getBoolean("GRANTABLE") ? yesText : noText);

        // FALSE makes the next hasMoreElements() move to the following row.
        importRow = Boolean.FALSE;
        return rowBuffer;
    }

    ///   Moves to the next matching row once the current element
    ///   has been returned by nextElement().
    ///
    public boolean hasMoreElements() {
        // Moves only after an element was taken, so repeated calls without nextElement() return
        // the same answer and do not skip rows.
        if (importRow == Boolean.FALSE)
        {
            // If the status is currently "pull the next row"...
            importRow = null;
            if (table.locate(lookupRow, 2) && skipInvalidRows())
                importRow = Boolean.TRUE;
        }
        return importRow == Boolean.TRUE;
    }

    /* --------------- PRIVATE --------------------- */
    final private static String yesText = "YES";
    final private static String noText = "NO";
    private String[] rowBuffer;
    private DataRow lookupRow;
    private Boolean importRow; // TRUE: row ready, FALSE: fetch next, null: none
    private DataStoreConnection connection;
}
