/*
 * Appends fixed column layouts to a StorageDataSet the caller supplies, one method per kind of
 * system table (connections, status log, locks, license search directories, license, database
 * settings), and returns that same data set so a call can be chained. Columns are added by name
 * with a numeric data type code, in the order written, so column positions follow that order.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;

public class TempTable {
    /**
     * Eight columns, ID first, then USER, which is the only column in this method that gets an
     * explicit width after it is added.
     */
    public static final StorageDataSet makeConnectionsTable(StorageDataSet table) {
        table.addColumn("ID", 4);
        table.addColumn("USER", 16);
        // The width is set through the column already added, so this line must stay after
        // addColumn for USER.
        table.getColumn("USER").setWidth(16);
        table.addColumn("FILE_NAME", 16);
        table.addColumn("REMARKS", 16);
        table.addColumn("HOST", 16);
        table.addColumn("IP", 16);
        table.addColumn("BIRTH", 15);
        table.addColumn("REMOTE_PORT", 4);
        return table;
    }

    public static final StorageDataSet makeStatusLogTable(StorageDataSet table) {
        table.addColumn("ID", 16);
        table.addColumn("NAME", 16);
        table.addColumn("LAST_MODIFIED", 15);
        table.addColumn("LENGTH", 5);
        return table;
    }

    public static final StorageDataSet makeLockTable(StorageDataSet ds) {
        ds.addColumn("NAME", 16);
        ds.addColumn("USER", 16);
        ds.addColumn("TYPE", 16);
        ds.addColumn("GRANTED", 11);
        ds.addColumn("SHARED", 11);
        ds.addColumn("ROW", 5);
        ds.addColumn("COMP_MASK", 4);
        ds.addColumn("LOCK_MASK", 4);
        return ds;
    }

    public static final StorageDataSet makeLicenseSearchDirsTable(StorageDataSet table) {
        table.addColumn("FileName", 16);
        return table;
    }

    public static final StorageDataSet makeLicenseTable(StorageDataSet table) {
        table.addColumn("UserLimit", 4);
        table.addColumn("FileSizeLimit", 5);
        table.addColumn("CacheSizeLimit", 5);
        table.addColumn("Desktop", 11);
        table.addColumn("DeploymentLimit", 5);
        table.addColumn("Expired", 11);
        table.addColumn("SerialNumber", 16);
        table.addColumn("ProductId", 16);
        table.addColumn("SKUId", 16);
        table.addColumn("FileName", 16);
        return table;
    }

    public static final StorageDataSet makeDatabaseTable(StorageDataSet table) {
        table.addColumn("BLOCK_SIZE", 4);
        // STORE_VERSION and A_LOG_DIR are built as Column objects rather than added by name and
        // type; A_LOG_DIR needs this so its max inline size and precision, both 256, can be set
        // before the column joins the table.
        Column column = new Column();
        column.setColumnName("STORE_VERSION");
        column.setDataType(4);
        table.addColumn(column);
        column = new Column();
        column.setColumnName("A_LOG_DIR");
        column.setDataType(16);
        column.setMaxInline(256);
        column.setPrecision(256);
        table.addColumn(column);
        table.addColumn("LOG_BLOCK_SIZE", 4);
        table.addColumn("LOG_ENABLED", 11);
        table.addColumn("LOG_PREALLOCATE_COUNT", 4);
        table.addColumn("MAX_LOG_SIZE", 4);
        table.addColumn("MAX_OPEN_LOGS", 4);
        table.addColumn("RECORD_STATUS", 11);
        table.addColumn("SOFT_COMMIT", 11);
        table.addColumn("CHECKPOINT_FREQUENCY", 4);
        table.addColumn("DEFAULT_SCHEMA_NAME", 16);
        return table;
    }
}
