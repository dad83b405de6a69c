package com.borland.datastore;

class DirEntry extends ConnectionRef {

    /**
     * Returns a clone of this entry.
     *
     * @return A clone of this object, or null if cloning fails.
     */
    ConnectionRef cloneBase() {
        // Shallow copy: the clone shares next, prev and every other reference with this entry.
        try {
            return (ConnectionRef) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * Returns a clone of this entry with its links and flags cleared.
     *
     * @return A clone of this object, or null if cloning fails.
     */
    DirEntry cloneDetached() {
        try {
            DirEntry entry = (DirEntry) super.clone();
            // Clearing the links lets the clone join another list without touching this entry's
            // neighbours.
            entry.next = null;
            entry.prev = null;
            entry.flags = 0;
            return entry;
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * Returns a String representation of this object (diagnostics).
     *
     * @return A String describing this object.
     */
    public String toString() {
        Res.bundle.getString(waiting ? 10 : 6);
        return Res.bundle.format(14, new String[]{getIdString(), getTypeString(), name, Integer.toHexString(flags)});
    }

    /**
     * Tells whether all of the given flags are set on this entry.
     */
    final boolean hasFlags(int aFlags) {
        // Every requested bit must be set, so hasFlags(0) is always true.
        return (flags & aFlags) == aFlags;
    }

    /**
     * Constructor: creates an entry with the given name and type.
     */
    DirEntry(String alias, int type) {
        // flags starts at 0 and next and prev start as null, so a new entry is unlinked.
        this.name = alias;
        this.type = type;
    }

    /**
     * Constructor: creates the "sys.DIR" entry of a directory.
     */
    DirEntry(Directory owner) {
        this.name = "sys.DIR";
        this.type = 4;
    }

    int refs;

    /**
     * Flag value indicating the current state of this directory entry.
     */
    int flags;

    /**
     * Value indicating the type of object this directory entry is pointing to.
     */
    int type;

    boolean marked;

    DirEntry next;

    DirEntry prev;

    boolean changed;

    /**
     * The lock mode granted or requested; 0 while the entry holds no lock.
     */
    int mode;

    int streamId;

    boolean deleteLock;

    /**
     * When set, a conflicting request returns null instead of waiting.
     */
    boolean tryOnly;

    final String getIdString() {
        return DataStoreConnection.formatName(connection);
    }

    final String getTypeString() {
        return type == 4 ? "directory" : type == 8 ? "file" : "table";
    }
}
