/*
 * Store that exposes its owner's store for reading only. Rows come through the key cursor taken at
 * construction, and fetchRow positions the store before the cursor reads. Write and structure
 * calls are either refused through unsupported() or an identity error, or they are accepted and
 * ignored. Indexes are ReadOnlyIndex instances over this store, and open hands back the store
 * itself as the MatrixData.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

class ReadOnlyStore extends AbstractStore implements StoreInternals, Store {

    RowBuffer ownerContext;

    final void fetchVariant( DataSet set, long row, int columnIndex, Variant value )
    { getVariant( row, columnIndex, value ); }

    final RowVariant[] fetchRow( long row )
    {
        // The store is moved to the row, cast to int, before the cursor reads, so getRow fills the
        // values for that row. The array returned is the cursor's own rowVariants field, not a new
        // copy.
        store.loadPosition((int) row);
        cursor.getRow(((Cursor) cursor).rowVariants);
        return ((Cursor) cursor).rowVariants;
    }

    public final boolean isSortable( Column column ) { return true; }

    final void positionAt( long row ) { store.moveTo(row); }

    /**
     * Attaching, restoring a row, updating a row, opening data and setting a variant are no-ops.
     * Deleting, emptying, renaming, inserting and updating properties go to unsupported().
     */
    public void attach(StorageDataSet target) {}
    public void delete(StorageDataSet target) { unsupported(); }
    public void restoreStoreRow(long row) {}
    public Store opening( StorageDataSet ds ) { return this; }
    public Locale getLocale() { return owner.getLocale(); }
    public void emptyStoreRow(long row) { unsupported(); }
    public void deleteStoreRow(long row) { unsupported(); }
    public void updateStoreRow(long row, RowVariant[] oldRow, Column[] props, int flags) {}
    /**
     * Reports false for any target.
     */
    public final boolean exists(StorageDataSet target) { return false; }
    public void deleteDuplicates(StorageDataSet target) { unsupported(); }
    public StorageDataSet getDuplicates(StorageDataSet target) { return null; }

    public void open() { unsupported(); }

    public StorageDataSet[] empty(StorageDataSet target) { unsupported(); return null; }

    public void rename(String oldName, String newName) { unsupported(); }

    public StoreInternals getStoreInternals() { return this; }

    public long insertRow(ReadRow row, RowVariant[] oldRowData, int addedRowCount) { unsupported(); return 0L; }

    final void setVariant2( long row, int columnIndex, Variant value )
    {
    }

    public void prepareRestructure(StorageDataSet target) { DataStoreException.raiseIdentityError(); }

    /**
     * Every request gets a ReadOnlyIndex over this store, whatever sort descriptor, filter, row
     * set, options or row limit is passed.
     */
    public DirectIndex createIndex(StorageDataSet ds, SortDescriptor desc, RowFilterListener filter,
                                   DataRow rows, RowVariant[] oldRowData, int options, int maxRowCount)
    { return new ReadOnlyIndex( this ); }

    public void updateProperties( StorageDataSet ds ) { unsupported(); }
    public MatrixData closeDataSet( StorageDataSet target,int type, AggManager aggExpr, StorageDataSet ref, int flags, boolean total ) {  return null; }
    /**
     * Returns this store as the MatrixData for any arguments, while closeDataSet returns null.
     */
    public MatrixData open(StorageDataSet target,MatrixData viewToRefresh, int options, int maxRowCount,AggManager callerUpdateAggs, boolean refreshStatus) { return this; }

    /**
     * Every table sequence is reported as read-only, and both name lookups below return their
     * argument unchanged.
     */
    public boolean isReadOnly( String tableSequence ) { return true; }


    public String getReadableTableName(String schemaStoreName) {
        return schemaStoreName;
    }

    public String getSchemaStoreName(String tableSequence) { return tableSequence; }

    /**
     * Savepoints are not kept: setSavepoint gives null and rollback reports false.
     */
    public Object setSavepoint(String sd) { return null; }
    public boolean rollback(Object savepoint) { return false; }
    public boolean isDataStore() { return false; }

    public void openData(StorageDataSet target, boolean loadRows) {
    }

    /**
     * Both the super call and attach2 receive the owner's store before getKeyCursor is called on
     * store to set up the cursor used by fetchRow.
     */
    ReadOnlyStore(StoreOwner ownerData) {
        super(ownerData, null, ownerData.getStore());
        attach2( ownerData.getStore());
        cursor = store.getKeyCursor();
    }

    /**
     * Opening synchronizes on the sync lock of the owner's default connection.
     */
    public Object getOpenMonitor( StorageDataSet dataset ) { return owner.defaultConnection.getSyncLock(); }
}
