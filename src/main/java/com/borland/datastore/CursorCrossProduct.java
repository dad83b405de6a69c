package com.borland.datastore;

class CursorCrossProduct extends SqlCrossProductCursor {

    ///   Advances every cursor; returns false as soon as one has no next row.
    ///
    public boolean next() {
        // Stops at the first cursor with no next row, so later cursors are not advanced; an empty
        // array returns true.
        for (int loop = 0; loop < cursors.length; ++loop) {
            if (!cursors[loop].next())
                return false;
        }
        return true;
    }

    CursorCrossProduct(Cursor[] cursors) {
        super(cursors);
        this.cursors = cursors;
    }

    private Cursor[] cursors;
}
