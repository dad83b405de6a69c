/*
 * Links a TxManager to one DataStore and its StoreOwner. runTransaction builds a link, installs it
 * as the manager's log manager and opens the manager. The instance methods then forward mirror,
 * status, cache, session and file queries to the store or owner. When opening fails,
 * runTransaction reports to the operation listener, marks the owner locked, shuts the manager down
 * and closes the store before rethrowing the original exception.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ResponseEvent;

class TxStoreLink
{
    DataStore store;
    StoreOwner owner;

    final StoreOwner getOwner() { return owner; }
    /**
     * Both readiness and activity are answered by isMirrored, so they never differ.
     */
    final boolean isMirrorReady() { return store.isMirrored(); }
    final boolean isMirrorActive() { return store.isMirrored(); }

    final void reopenStore()
    {
        // The field is read once, so the null check, shutdown and open all act on the same store.
        DataStore str = store;
        if (str != null)
        {
            str.shutdown( );
            str.open( );
        }
    }

    final boolean dispatchResponse( String responseMessage )
    {
        // Without response listeners, the response counts as accepted.
        if( store.responseListeners != null)
        {
            ResponseEvent responseEvent = new ResponseEvent( store, 10, responseMessage );
            // The event starts as ok, so the result is false only if a listener changes that
            // during dispatch.
            responseEvent.ok();
            store.responseListeners.dispatch( responseEvent );
            return responseEvent.isOk();
        }
        else return true;
    }

    long appendMirrorStatus( StringBuffer in, long currentOffset ) {

        // Before a mirror manager exists, a notice is appended and 9 is returned in place of an
        // offset.
        if( store.mirrorManager == null )
        {
            in.append( "Mirror manager not initialized yet");
            return 9;
        }

        return store.mirrorManager.appendStatus( in, store, currentOffset );
    }
    long appendStatus( StringBuffer in ) { return store.appendStatus(in); }

    void attachTx(TxManager txManager) { this.store.attachTxManager( txManager ); }

    void setCursor( DatabaseEngine cursor ) {
        store.accessor = cursor;
        // The engine's cache size is adopted only while cacheSizeLimited is false.
        if( !store.cacheSizeLimited ) {
            store.setCacheSize( cursor.getCacheSize() );
        }
    }

    final void setState( AnchorHeader set ) { owner.setEncodingStream( set ); }

    /**
     * The store counts as available while flag 1 of the owner is clear.
     */
    final boolean isAvailable() { return !owner.hasFlag( 1 ); }

    final AnchorHeader getSession() { return owner.getEncodingStream(); }

    final int getBufferSize()
    {
        return store.getBufferSize();
    }

    final int getFileCount() { return store.fileIoMode; }

    final String getBaseName() {
      return BlockStream.resolvePath( store.getFileName() );
    }

    static final void runTransaction( DataStore store, TxManager tm, CipherKey blockTransform )
    {
        boolean success = false;
        try
        {
            // During recovery, the manager's log manager must already refer to this store;
            // otherwise a store error naming the file is thrown.
            if( tm.recovering && tm.logManager.store != store )
                TxException.throwStoreError( store.getFileName() );

            TxStoreLink context = new TxStoreLink();

            context.store = store;
            context.owner = store.storeOwner;
            // The cache flag and the link are set on the manager before open, which relies on
            // them.
            tm.cacheSizeLimited = store.cacheSizeLimited;
            tm.setLogManager( context );

            tm.open( blockTransform, store.logContext, store.isConsistent() );
            success = true;
        }
        catch( Exception th )
        {
            // success is still false in this handler, because it is set only after open returns.
            if( !success )
            {
                try
                {
                    // Each cleanup step has its own catch, so a failing listener, shutDown or
                    // close does not stop the later steps or replace the exception that is finally
                    // rethrown.
                    if( store.operationListener != null )
                        store.operationListener.operationFailed( store.getFileName(), th );
                }
                catch( Exception ex )
                {}

                ((ConnectionState) store.storeOwner).locked = true;

                try
                {
                    tm.shutDown( 0L, false );
                }
                catch( Exception ex )
                {}

                try
                {
                    store.close();
                }
                catch( Exception ex )
                {
                    // If close itself fails, the engine reference is dropped and the lock flag is
                    // cleared again.
                    store.accessor = null;
                    ((ConnectionState) store.storeOwner).locked = false;
                }

                DataSetException.throwExceptionChain( th );
            }
        }
    }
}
