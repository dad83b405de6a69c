/*
 * Index over an IndexedRowStore whose row numbers are used unchanged as internal rows. dropIndex
 * asks the store's owner to remove the index under the owner's name and then closes it.
 * loadSearchValues fills the lower-bound key from the first keyCount variants, and locate answers
 * from the store's cached key.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

class IndexedRowStoreIndex extends StoreIndex{

    private int keyCount;

    public final void dropIndex() {
        if (store != null) {
           (( StoreRowState)store ).owner.removeIndex(connection, (( AbstractStore)indexOwner ).name, store);
           close();
        }
    }

    public final long locate(long row, int flags ) {
        // Only a locate result of 513 yields the cached key; every other result returns -1.
        if( store.locate(false) == 513 )
        {
           return store.cachedKey;
        }

        return -1;
    }

    public final void loadSearchValues( Column[] columns, RowVariant[] variants ) { lowerBound.setKey( variants, 0, keyCount ); }

    /**
     * Records the row as internalRow and returns it cast through int before widening back to long.
     */
    public final long findClosest( long row ) { internalRow = row; return (int)row; }
    public final long findClosest( long row, long closestRow ) { return findClosest( closestRow ); }
    public final long getInternalRow( long row ) { return row; }

    IndexedRowStoreIndex( IndexedRowStore ownerData, int flags,  int dataSetLen ) {
        super( ownerData, flags, dataSetLen );
        keyCount = ownerData.columnCount; 
        indexOwner = ownerData;
    }

    private IndexedRowStore indexOwner;
}
