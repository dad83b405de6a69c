/*
 * Static helpers that hand out driver objects: a checked view of a result, a cast to a local
 * driver connection, a new LConnection that takes its print-log context from the
 * DataStoreConnection, and a TriggerMethod bound to a query engine.
 */
package com.borland.datastore.driver;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.jdbc.LConnection;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;

public class DriverClassFactory {

    public DriverClassFactory() {
    }

    /**
     * Returns null for null or any value that is not an LDriverResult, instead of throwing.
     */
    public static LDriverResult getAsLDriverResult(Object value) {
        if (value instanceof   LDriverResult)
            return (LDriverResult)value;
        else
            return null;
    }

    /**
     * A plain cast: a wrong type throws ClassCastException, while null passes through.
     */
    public static LDriverConnection getLDriverConnection(Object conn) {
        return (LDriverConnection)conn;
    }

    public static Object newLocalConnection(DataStoreConnection con,
                                            QueryEngine queryEngine,
                                            DataStoreModel model) {
        BConnection bcon = new LConnection(con, queryEngine, model);
        bcon.logContext = SqlHelp.getPrintLogContext(con);
        return bcon;
    }

    public static com.borland.dx.dataset.TriggerMethod createTriggerMethod(QueryEngine queryEngine) {
        TriggerMethod result = new TriggerMethod();
        result.setQueryEngine(queryEngine);
        return result;
    }
}
