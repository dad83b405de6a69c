/*
 * Holds everything one parsed SQL request needs between parsing and execution: the compiled
 * statements and their parameters, a linked list of the tables they read, a few pooled or cached
 * cursors, default column values for inserts, and queued batch entries. The query engine parses
 * the sql text into this state and executes it. Callers then step through the results with
 * getNextStmtResult, getResultCursor and getStmtUpdateCount, which all read the shared stmtIndex.
 * The insert, update and delete methods each change one row of a single-table statement. They lock
 * its tables, and when auto-commit is off they use this object, a Savepoint, to undo a failed
 * change. resetState, releaseState and closeState each free a different amount of this state.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DataStoreRowCursor;
import com.borland.datastore.FilterCursor;
import com.borland.datastore.LockCursor;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.Savepoint;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.driver.SqlState;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Vector;

/**
 * This class encapsulates the state of a parsed SQL statement.
 */
public class State extends Savepoint {

    public void setDbxHasOutParameters(boolean hasOutParameters) {
        dbxHasOutParameters = hasOutParameters;
    }

    public boolean isDbxHasOutParameters() {
        return dbxHasOutParameters;
    }

    public final int[] getDbxClientParameterTypes(){
        return this.dbxClientParameterTypes;
    }

    public final void setDbxClientParameterTypes(int[] parameterTypes){
        this.dbxClientParameterTypes = parameterTypes;
    }

    /** Get the current statement, or null if there is none. */
    private final SqlStatement currentStatement() {
        // stmtIndex is the result position. It runs from 0 (set by bindResultCursor) past the last
        // statement, so every reader checks it against stmts.count first.
        return stmtIndex < stmts.count ? (SqlStatement) stmts.items[stmtIndex] : null;
    }

    /** Get flags for a column. */
    public static final int getColumnFlags(State state, int column, int mask) {
        SqlStatement stmt = null;
        if (state != null) {
            stmt = state.currentStatement();
        }
        // With a null state, QueryEngine.getColumnFlags receives a null statement, as it does when
        // every result has been read.
        return QueryEngine.getColumnFlags(stmt, column, mask);
    }

    /** Go to the next result cursor */
    public boolean getNextStmtResult() {
        // Pre-increments, so the call both moves to the next statement and reports whether one
        // exists. With two statements and stmtIndex 0, the first call returns true (index 1) and
        // the second false (index 2).
        return ++stmtIndex < stmts.count;
    }

    /** Close the result cursor */
    public void closeResultCursor(boolean inRelease) {
        // An injected generated result cursor hides the statement results, so it is closed and
        // dropped first.
        if (genResultCursor != null) {
            genResultCursor.close();
            genResultCursor = null;
        }
        // During a release (closeStatementState), the reusable temp cursor and the current
        // statement's children are kept; only a normal close frees them.
        if (!inRelease) {
            this.closeReusableCursor();
            if (stmtIndex < stmts.count) {
                stmts.items[stmtIndex].releaseChildren();
            }
        }
    }

    public void setGenResultCursor(Cursor cursor) {
        genResultCursor = cursor;
    }

    /** Get the result cursor for the most recent statement executed */
    public Cursor getResultCursor() {
        // Order of precedence: the injected cursor, then nothing once past the last statement,
        // then the current statement's own result cursor.
        if (genResultCursor != null) {
            return genResultCursor;
        } else if (stmtIndex >= stmts.count) {
            return null;
        } else {
            return stmts.items[stmtIndex].unwrap().getResultCursor();
        }
    }

    /* Get the update count for the current statement, or -1 if there
     * is none.
     * @return The update count
     */
    public long getStmtUpdateCount() {
        // The statement offset is used as the update count. The result is -1 when a generated
        // result cursor is set or all results are consumed.
        return stmtIndex < stmts.count && genResultCursor == null ?
               stmts.items[stmtIndex].unwrap().getOffset() : -1;
    }

    /** Get the number of result cursors from the most recent statement */
    public int getResultCount() {
        // Counts all statements from the last parse, not only those still unread.
        return stmts.count;
    }

    public int getSqlType() {
        return sqlType;
    }

    /**
     * Get the number of parameters for a SQL statement
     */
    public final int getParameterCount() {
        return params.count;
    }

    public int getParameterKind() {
        // Reports 0 when nothing is parsed, whatever parameterKind still holds from earlier.
        return stmts.count == 0 ? 0 : parameterKind;
    }

    /** Close any state with the previous sql monitor object, and set the
     * current one.
     * @return The current SqlMonitor object.
     */
    final Object currentSqlMonitor() {
        Object sqlMonitor = model.sqlHelp.getSqlMonitor();
        // Compared by identity. A new monitor object makes the open statement cursors and the
        // cached row belong to the old one, so they are closed before the new monitor is recorded.
        if (this.cachedSqlMonitor != sqlMonitor) {
            closeStatementState();
            this.cachedSqlMonitor = sqlMonitor;
        }
        return sqlMonitor;
    }

    /** Get the cursor associated with a parsed statement */
    public Cursor stealResultCursor() {
        if (stmts.count == 0) {
            return null;
        }
        // Takes the last statement, not the one at stmtIndex.
        SqlStatement stmt = (SqlStatement) stmts.items[stmts.count - 1];
        return stmt != null ? stmt.getCursor() : null;
    }

    /** Return an IndexInfo to the storage pool. */
    final void returnSlot(IndexInfo info) {
        // Keeps slots[0..slotCount-1] as the in-use entries, each with rank equal to its index.
        // The freed entry is swapped with the last in-use one. For example, with slotCount 3 and
        // rank 0 returned: slotCount becomes 2, slots[0] takes the entry from slot 2, the freed
        // entry moves to slot 2, and the moved entry gets rank 0.
        if (info != null) {
            info.clearUsed();
            if (info.rank != --this.slotCount) {
                slots[info.rank] = slots[this.slotCount];
                slots[this.slotCount] = info;
                slots[info.rank].rank = info.rank;
            }
        }
    }

    /** Retrieve an IndexInfo from the storage pool. It should be returned by
     * calling State.returnSlot(). */
    final IndexInfo acquireSlot() {
        // slots[slotCount] is read without a bounds check, so ensureSlotCapacity must have made
        // room beforehand. An entry left past slotCount by returnSlot is reused after clearing.
        IndexInfo info = slots[this.slotCount];
        if (info == null) {
            info = new IndexInfo();
            slots[this.slotCount] = info;
        } else {
            info.clearUsed();
        }
        // rank records the entry's index so that returnSlot can find and swap it.
        info.rank = this.slotCount;
        ++this.slotCount;
        return info;
    }

    final void ensureSlotCapacity(int size) {
        // Grows only when the pending size is positive. The new array always leaves five spare
        // entries beyond slotCount + size.
        if (size > 0) {
            if (slots == null) {
                slots = new IndexInfo[size + 5];
            } else if (slots.length <= this.slotCount + size) {
                IndexInfo[] newSlots = new IndexInfo[this.slotCount + size + 5];
                for (int i = 0; i < slots.length; i++) {
                    newSlots[i] = slots[i];
                }
                slots = newSlots;
            }
        }
    }

    /** Return a PData object holding information about the parameters in a
     * statement. */
    public PData getParameterInfo() {
        // Each parameter describes itself at its own index into a PData sized to the parameter
        // count; with no parameters there is no PData at all.
        if (params.count == 0) {
            return null;
        } else {
            PData data = new PData(params.count);
            for (int i = 0; i < params.count; i++) {
                params.items[i].asFilterNode().describe(i, data);
            }
            return data;
        }
    }

    /**
     * Delete the current row from a one-table statement.
     */
    public void delete(QueryEngine dataStore, long rowid) {
        stmts.items[0].asScanNode();
        StorageDataSet dataSet = tableList.getAuxDataSet();
        // Holds the connection monitor for the whole change, so lock, delete, commit and unlock
        // happen as one step for this connection.
        synchronized (model.con) {
            this.lockTableObjects(true);
            try {
                MatrixData.deleteRow(dataSet, rowid);
            } finally {
                // Runs whether or not the delete threw, so auto-commit and table unlocking happen
                // on both paths.
                dataStore.autoCommit();
                this.lockTableObjects(false);
            }
        }
    }

    /**
     * Insert a row into a one-table statement.
     */
    public void insert(QueryEngine dataStore, Variant[] assignments) throws SQLException {
        // The statement must have a single scan table; the updater on that scan, if present,
        // tracks changed rows and owns the savepoint context.
        ScanNode scanNode = stmts.items[0].asScanNode();
        // Sizes the name and column arrays before buildRow fills them. The count also loads
        // defaults and refreshes the "now" and "today" values.
        int nparams = countParamColumns(assignments);
        String[] names = new String[nparams];
        Column[] columns = new Column[nparams];
        DataSet dataSet = tableList.getAuxDataSet();
        DataRow row = buildRow(true, assignments, names, columns);
        boolean tracking = false;
        synchronized (model.con) {
            this.lockTableObjects(true);
            // The savepoint is set only when changes are tracked and not committed at once,
            // because only then can a failure be undone by rollbackTo.
            if (scanNode.updater != null
                    && !dataStore.isAutoCommit()) {
                scanNode.updater.context.setSavepoint(this);
            }
            try {
                try {
                    /* Lock the table before adding a row */
                    model.sqlHelp.lock(this.tableList.getDataSet(), 162);
                    // Returns the internal row id, which checkRow needs to track the new row.
                    long rowid = dataSet.addRowReturnInternalRow(row);
                    if (scanNode.updater != null) {
                        scanNode.updater.checkRow(rowid);
                        tracking = true;
                    }
                } catch (QueryError | ValidationException ex) {
                    // QueryError and ValidationException both go through SqlState.runtimeError
                    // with this state's log context, so callers receive them in one SQL form.
                    SqlState.runtimeError(this.logContext, ex);
                }
            } finally {
                // Roll back to this savepoint if the row was not added
                if (!tracking &&
                        scanNode.updater != null
                        && !dataStore.isAutoCommit()) {
                    scanNode.updater.context.rollbackTo(this);
                }
                dataStore.autoCommit();
                this.lockTableObjects(false);
            }
        }
    }

    /**
     * Update the current row from a one-table statement.
     */
    public void update(QueryEngine dataStore, Variant[] assignments) throws SQLException {
        // The same locking, savepoint and rollback pattern as insert, but the row is replaced in
        // place by id.
        ScanNode scanNode = stmts.items[0].asScanNode();

        // No defaults are added on update, so only the explicitly assigned columns are counted.
        int nparams = countAssignedParams(assignments);
        String[] names = new String[nparams];
        Column[] columns = new Column[nparams];
        StorageDataSet dataSet = tableList.getAuxDataSet();

        // The last assignment entry carries the row id, not a column value. Every column loop here
        // stops one entry short of it.
        long rowid = assignments[assignments.length - 1].getLong();

        boolean tracking = false;

        synchronized (model.con) {
            this.lockTableObjects(true);
            if (scanNode.updater != null
                    && !dataStore.isAutoCommit()) {
                scanNode.updater.context.setSavepoint(this);
            }
            try {
                try {
                    // built here, so that a refused column is reported as the other errors are
                    MatrixData.updateRow(dataSet, rowid, buildRow(false, assignments, names, columns), columns);
                    if (scanNode.updater != null) {
                        scanNode.updater.checkRow(rowid);
                        tracking = true;
                    }
                } catch (QueryError | ValidationException ex) {
                    SqlState.runtimeError(this.logContext, ex);
                }
            } finally {
                // Roll back to this savepoint if the row was not updated
                if (!tracking &&
                        scanNode.updater != null
                        && !dataStore.isAutoCommit()) {
                    scanNode.updater.context.rollbackTo(this);
                }
                dataStore.autoCommit();
                this.lockTableObjects(false);
            }
        }
    }


    /**
     * Compute the number of columns which will be inserted in an insert
     * method.
     */
    private final int countParamColumns(Variant[] dst) {
        // The result equals the number of names buildRow writes for an insert. Each defaulted
        // column is counted once, whether assigned or not, plus each assigned column that has no
        // default.
        TableObj table = this.tableList;
        if (this.defaultValues == null)
            this.initDefaultValues();
        applyDefaultDates();
        int count = this.defaultColumns.length;
        ColumnInfo[] columns = ((DataSetAccessor) stmts.items[0].asScanNode().table.getAccessor()).columns;
        // last = dst.length - 1 skips the trailing row-id entry. For example, for 4 entries with 1
        // default column, where entries 0 and 2 are assigned and entry 2 has the default: count =
        // 1 + 1 = 2.
        for (int i = 0, last = dst.length - 1; i < last; i++) {
            if (!dst[i].isUnassignedNull() &&
                    !columns[i].hasDefault()) {
                count++;
            }
        }
        return count;
    }

    private void applyDefaultDates() {
        // One clock reading is shared by all date defaults of this insert, so they all get the
        // same instant.
        long milis = System.currentTimeMillis();

        for (int i = 0; i < this.defaultColumns.length; i++) {
            ColumnInfo colInfo = this.defaultColumns[i];
            Column column = colInfo.column;
            String defaultValue = column.getDefault();
            int dataType = colInfo.type.typeCode;
            // Only the "now" and "today" defaults are refreshed, and only on time, timestamp or
            // date columns. Other defaults keep the value set by initDefaultValues.
            if (defaultValue.equals("now") || defaultValue.equals("today")) {
                if (dataType == Variant.TIME || dataType == Variant.TIMESTAMP ||
                        dataType == Variant.DATE) {
                    switch (dataType) {
                    case Variant.TIME:
                        this.defaultValues[i].setTime(milis);
                        break;
                    case Variant.TIMESTAMP:
                        this.defaultValues[i].setTimestamp(milis);
                        break;
                    case Variant.DATE:
                        this.defaultValues[i].setDate(milis);
                        break;
                    default:
                        break;
                    }
                }
            }

        }
    }

    /** Build the default values array. */
    private final void initDefaultValues() {
        TableObj table = tableList;
        // Casts the head table itself to DataSetAccessor to reach its column descriptions.
        ColumnInfo[] columns = ((DataSetAccessor) table).columns;
        int count = 0;
        // The first pass only counts defaulted columns, so both arrays are sized exactly and stay
        // in parallel.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].hasDefault()) {
                count++;
            }
        }
        this.defaultValues = new Variant[count];
        this.defaultColumns = new ColumnInfo[count];
        // j starts at -1 and is pre-incremented, so the first default lands at index 0.
        int j = -1;
        if (count > 0) {
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].hasDefault()) {
                    ColumnInfo colInfo = columns[i];
                    Column c = colInfo.column;
                    String defaultValue = c.getDefault();
                    Variant var = c.getDefaultValue();
                    this.defaultColumns[++j] = colInfo;
                    this.defaultValues[j] = new Variant();

                    // A typed default value is copied when the column has one. Otherwise the
                    // default string is stored. In both cases it is converted to the column's type
                    // and scale, so values are checked once and not on each insert.
                    if (var != null) {
                        this.defaultValues[j].setVariant(var);
                        ValueComparer.convertChecked(this.defaultValues[j], c.getDataType(),
                                         c.getScale(), 0);
                    } else {
                        this.defaultValues[j].setString(defaultValue);
                        ValueComparer.convertChecked(this.defaultValues[j], c.getDataType(),
                                         c.getScale(), 0);
                    }

                }
            }
        }
    }

    /**
     * Create a row containing the assigned columns. Also, build two arrays
     * naming the columns.
     */
    private final DataRow buildRow(boolean isInsert,
            Variant[] dst, String[] names, Column[] columns) {
        // Column descriptions come from the scan table's accessor, indexed like the assignments
        // array.
        ColumnInfo[] src_cols = ((DataSetAccessor) stmts.items[0].
                             asScanNode().table.getAccessor()).columns;
        TableObj table = this.tableList;

        int k = -1;
        // The first pass writes the names and columns of the assigned entries, in order, and
        // converts each value to its column's type and scale.
        for (int i = 0, last = dst.length - 1; i < last; i++) {
            if (!dst[i].isUnassignedNull()) {
                // Flag bit 1 marks a column that cannot be assigned, such as a computed one (it
                // has no table column). QueryError.raiseError3091 is called for it first.
                if ((src_cols[i].computeFlags(true) & 1) != 0)
                    QueryError.raiseError3091(((QueryNode) src_cols[i]).column);
                Column column = src_cols[i].column;
                // k is pre-incremented from -1, so the names and columns arrays fill densely from
                // 0 with no gaps for unassigned entries.
                names[++k] = column.getColumnName();
                if (columns != null) {
                    columns[k] = column;
                }

                // Values are converted in place in the caller's array, before the row is built.
                ValueComparer.convertChecked(dst[i], column.getDataType(), column.getScale(), 0);
            }
        }

        /* Add default values */
        if (isInsert) {
            // A default column is added only when no assigned entry has the same ordinal. An
            // explicit value always overrides the default.
            for (int i = 0; i < this.defaultColumns.length; i++) {
                ColumnInfo defaultColumn = this.defaultColumns[i];
                for (int j = 0, last = dst.length - 1; j < last; j++) {
                    if (((src_cols[j].column.getOrdinal() == defaultColumn.index)) &&
                            (!dst[j].isUnassignedNull())) {
                        defaultColumn = null; // don't do for this column
                        break; // check the next default column
                    }
                }
                if (defaultColumn != null) {
                    names[++k] = defaultColumn.column.getColumnName();
                    if (columns != null) {
                        columns[k] = defaultColumn.column;
                    }
                }
            }

        }
        // The columns array defines which columns the row sets. The cached row is reused when the
        // same column names repeat.
        DataRow rowDst = getRow(table.getAuxDataSet(), columns);

        // The second pass walks the same entries in the same order, so names[k] matches the value
        // set here.
        k = -1;
        for (int i = 0, last = dst.length - 1; i < last; i++) {
            if (!dst[i].isUnassignedNull()) {
                rowDst.setVariant(names[++k], dst[i]);
            }
        }
        /* Set default Variants */
        if (isInsert) {
            // Repeats the ordinal check of the first default pass, so each default added to names
            // also receives its value here.
            for (int i = 0; i < this.defaultColumns.length; i++) {
                ColumnInfo defaultColumn = this.defaultColumns[i];
                for (int j = 0, last = dst.length - 1; j < last; j++) {
                    if (((src_cols[j].column.getOrdinal() == defaultColumn.index)) &&
                            (!dst[j].isUnassignedNull())) {
                        defaultColumn = null; // don't do for this column
                        break; // check the next default column
                    }
                }
                if (defaultColumn != null) {
                    // Set by column index, not by name, using the value that matches
                    // defaultColumns[i].
                    rowDst.setVariant(defaultColumn.index, this.defaultValues[i]);
                }
            }
        }

        return rowDst;
    }

    private final int countAssignedParams(Variant[] dst) {
        int count = 0;
        // Stops before the final row-id entry, so the count covers only assigned columns.
        for (int i = 0, last = dst.length - 1; i < last; i++) {
            if (!dst[i].isUnassignedNull()) {
                count++;
            }
        }
        return count;
    }


    public String getBaseColumnName(int column) {
        return QueryEngine.getBaseColumnName(this.currentStatement(), column, this.tableList);
    }

    public String getSchemaName(int columnIndex) {
        // Uses the schema of the head table in the list; with no tables the result is the empty
        // string.
        String schemaName = this.tableList != null ? this.model.con.getSchemaNameOf(null,
                tableList.getName()) : "";
        // Reported as empty when it equals the schema the connection gives for the name "T1".
        if (schemaName.equals(this.model.con.getSchemaNameOf(null, "T1"))) {
            schemaName = "";
        }
        return schemaName;
    }

    public String getTableName(int columnIndex) {
        if (this.tableList == null) {
            return "";
        }
        String fullName = this.tableList.getName();
        // Without schemas, the full stored table name is returned unchanged.
        if (!this.model.con.isSchemaUsed()) {
            return fullName;
        }
        int len;
        int pos;
        // The name must start with '/' and have a second '/' with text after it. For example,
        // "/S/T" has length 4 and its second slash is at index 2, so pos = 3 and "T" is returned.
        // Names such as "/S/" or "T" give the empty string.
        if (fullName == null || (len = fullName.length()) < 4 ||
                fullName.charAt(0) != '/' ||
                fullName.indexOf('/', 1) < 0 ||
                (pos = (fullName.indexOf('/', 1) + 1)) == len) {
            return "";
        } else {
            return fullName.substring(pos, len);
        }
    }

    public boolean isUpdateable() {
        // Only a single-statement result can be updatable, and it also needs mkUpdateable and the
        // statement's own approval.
        if (stmts.count != 1) {
            return false;
        }
        SqlStatement stmt = (SqlStatement) stmts.items[0];
        return this.mkUpdateable && stmt.isUpdateable();
    }

    public final int[] executeBatch(QueryEngine dataStore) throws BatchUpdateException {
        synchronized (dataStore) {
            // -3 and -2 are the JDBC values for a failed entry and for success with no count.
            int status = -3; // 0xfffffffd
            try {
                // set when a batch entry could not be parsed
                boolean error = false;
                Exception cause = null;
                int ok_count = 0;
                // There is one result slot per queued entry; with nothing queued, an empty array
                // is returned after the auto-commit or rollback step.
                int nparams = this.batchEntries == null ? 0 : batchEntries.size();
                int[] results = new int[nparams];

                for (int i = 0; i < nparams; i++) {
                    // In prepared mode each entry is a Variant[] snapshot from addBatch, copied
                    // back into the live parameter values; otherwise each entry is SQL text that
                    // is parsed fresh.
                    if (this.prepared) {
                        Variant[] paramValues = (Variant[]) batchEntries.
                                        elementAt(i);
                        for (int j = 0; j < paramValues.length; j++) {
                            Variant v = QueryEngine.getParameterValue(this, j,
                                            true);
                            v.setVariant(paramValues[j]);
                        }
                    } else {
                        // Clears the previous entry's statements before parsing, so a parse
                        // failure leaves no statements and the execute step is skipped.
                        this.closeAllStatements();
                        this.sql = batchEntries.elementAt(i).toString();
                        try {
                            dataStore.parse(this);
                        } catch (Exception e) {
                            error = true;
                            results[i] = status;
                            if (cause == null) {
                                cause = e;
                            }
                        }
                    }
                    // An entry may hold several statements; the entry's result is the last
                    // statement's count.
                    if (this.stmts.count > 0) {
                        try {
                            dataStore.execute(this);
                            long update = 0;
                            // ok_count counts statements, not entries, so it decides below whether
                            // anything succeeded.
                            for (int j = 0; j < this.stmts.count; j++) {
                                SqlStatement stmt = this.stmts.items[j].unwrap();

                                // A statement that returns rows fails the entry, and all of its
                                // statements are closed.
                                if (stmt.getResultCursor() != null) {
                                    status = -3; // 0xfffffffd
                                    this.closeAllStatements();
                                    throw new SQLException("select not allowed");
                                }
                                update = stmt.getOffset();
                                // A negative offset means no count is known, and it is reported as
                                // -2.
                                if (update < 0) {
                                    update = -2;
                                }
                                ok_count++;
                            }

                            // The long count is cast to int for the JDBC result array.
                            results[i] = (int) update;
                        } catch (Exception e) {
                            results[i] = status;
                            if (cause == null)
                                cause = e;
                        }
                    }
                }
                // One commit if any statement succeeded, otherwise one rollback, applied to the
                // whole batch at once.
                if (ok_count > 0) {
                    dataStore.autoCommit();
                } else {
                    dataStore.autoRollback();
                }

                // Only the first exception is reported. error picks the syntax form when any entry
                // failed to parse, even when the first cause came from execution.
                if (cause != null) {
                    try {
                        if (error) {
                            SqlState.syntaxError(this.logContext, cause);
                        } else {
                            SqlState.runtimeError(this.logContext, cause);
                        }
                    } catch (SQLException exe) {
                        // Rewrapped with the same message, SQL state and code, and it carries the
                        // per-entry results filled so far.
                        throw new BatchUpdateException(exe.getMessage(),
                                                       exe.getSQLState(),
                                                       exe.getErrorCode(),
                                                       results);
                    }
                }
                return results;
            } finally {
                // The queue is emptied on every exit, including when an exception is thrown.
                this.batchList().clear();
            }
        }
    }

    public final void addBatch(QueryEngine dataStore) throws BatchUpdateException {
        synchronized (dataStore) {
            // Stores a copy of the current parameter values, so later changes to the parameters do
            // not alter queued entries.
            this.batchList().addElement(QueryEngine.copyParameterValues(this));
        }
    }

    public void clearBatch() throws SQLException {
        batchList().clear();
    }

    public void addBatch(String arg) throws SQLException {
        batchList().addElement(arg);
    }

    private final Vector batchList() {
        // The vector is created lazily; batchEntries stays null until something is queued or
        // cleared.
        if (this.batchEntries == null) {
            this.batchEntries = new Vector();
        }
        return this.batchEntries;
    }

    final void clearTableCache() {
        this.tableArray = null;
        this.firstTable = null;
    }

    final DataRow getRow(StorageDataSet dataSet, Column[] columns) {
        // Reuse only clears which columns are set, so the same DataRow serves repeated inserts or
        // updates with the same column names.
        if (this.cachedRow != null
                && this.sameColumns( dataSet, this.cachedRow, columns)) {
            MatrixData.resetSetColumns(this.cachedRow);
        } else {
            this.cachedRow = new DataRow(dataSet);
            this.cachedColumns = columns;
            MatrixData.setSetColumns(this.cachedRow, columns);
        }
        return this.cachedRow;
    }

    private final boolean sameColumns(StorageDataSet dataSet, DataRow row,
                                      Column[] columns) {
        // The same array, or arrays of equal length with equal names position by position, count
        // as the same columns.
        if (this.cachedColumns == columns) {
            return true;
        }
        if (this.cachedColumns == null) {
            return false;
        }
        if (this.cachedColumns.length != columns.length) {
            return false;
        }
        for (int i = 0; i < columns.length; i++) {
            if (!columns[i].getColumnName().equals(this.cachedColumns[i].
                    getColumnName())) {
                return false;
            }
        }
        // Adopts the new array, so the next call with that array matches by identity.
        this.cachedColumns = columns;
        return true;
    }

    final void lockTables(QueryContext context, int readMode, StorageDataSet dataSet,
                          int writeMode) {
        // A read-only connection takes no table locks.
        if (this.model.con.isReadOnly()) {
            return;
        }
        // Uses only the tables gathered by lockTableObjects. Each data set is locked in write mode
        // if it is the target data set, otherwise in read mode, combined with the table's
        // position.
        if (this.firstTable != null && this.tableArray == null) {
            StorageDataSet nextDataSet = this.firstTable.getDataSet();
            int lockMode;
            if (nextDataSet == dataSet) {
                lockMode = writeMode | this.firstTable.getPosition();
            } else {
                lockMode = readMode | this.firstTable.getPosition();
            }
            ((SessionContext) context).sqlHelp.lock(nextDataSet, lockMode);
        }
        if (this.tableArray != null) {
            for (int j = 0; j < this.tableArray.length; j++) {
                TableObj nextTable = this.tableArray[j];
                StorageDataSet nextDataSet = nextTable.getDataSet();
                int lockMode;
                if (nextDataSet == dataSet) {
                    lockMode = writeMode | nextTable.getPosition();
                } else {
                    lockMode = readMode | nextTable.getPosition();
                }
                ((SessionContext) context).sqlHelp.lock(nextDataSet, lockMode);
            }
        }
    }

    /** Lock or unlock all the tables in a state */
    final void lockTableObjects(boolean doLock) {
        // Acts only on a change of state: locking only when firstTable is null, and unlocking only
        // when it is set. firstTable therefore marks whether this state holds its table locks.
        if (this.model.con.isReadOnly() ||
            this.tableList == null ||
            !((firstTable == null && doLock) || ( !doLock && (firstTable != null)))
                ) {
            return;
        }
        // Tables are gathered only when locking, and the unlock pass reuses that same list.
        if (doLock) {
            collectTables();
        }
        // A single table is handled through firstTable alone; tableArray is built only for two or
        // more tables.
        if (this.firstTable != null && this.tableArray == null) {
            StorageDataSet nextDataSet = this.firstTable.getDataSet();
            // a data set that another connection closed is refused (SqlHelp.lockDataSet), and the
            // statement is prepared anew
            this.stale |= doLock && !nextDataSet.isOpen();
            this.model.sqlHelp.lockDataSet(nextDataSet, doLock);
        }
        // The sorted array gives every State the same lock order by store name.
        if (this.tableArray != null) {
            for (int j = 0; j < this.tableArray.length; j++) {
                TableObj nextTable = this.tableArray[j];
                StorageDataSet nextDataSet = nextTable.getDataSet();
                // Each table's position is reset before its data set is locked or unlocked.
                nextTable.resetPosition();
                this.stale |= doLock && !nextDataSet.isOpen();
                this.model.sqlHelp.lockDataSet(nextDataSet, doLock);
            }

        }
        // Clearing firstTable here lets the next lockTableObjects(true) lock again.
        if (!doLock) {
            clearTableCache();
        }
    }

    private void collectTables() {
        // firstTable is set even for one table, which is what marks the locks as held.
        this.firstTable = this.tableList;
        if (this.tableCount > 1) {
            this.tableArray = new TableObj[this.tableCount];
            TableObj q = this.tableList;
            // Walks the master chain from the head. tableCount must match the chain length, which
            // addTable keeps true.
            for (int k = -1; q != null; ) {
                this.tableArray[++k] = q;
                q = q.master;
            }

            // For example, store names "b", "a", "c" sort to "a", "b", "c".
            sortTables(this.tableArray);
        }
    }

    /**
     * Reset all tables to point at the beginning of an input set being
     * scanned, in preparation for a Join.
     */
    private final void resetTables() {
        // Resets counters and position on every table in the chain so that the next join scan
        // starts from the beginning.
        TableObj table = this.tableList;
        while (table != null) {
            table.resetCounters();
            table.resetPosition();
            table = table.master;
        }

    }

    final void afterExecute(RowSource schema) {
        // Runs after execution; the schema, when present, is finished after the tables are reset.
        resetTables();
        if (schema != null) {
            schema.finish();
        }
    }

    /**
     * Attach the context to each table of the list that has a cursor.
     */
    final void setupTables(QueryContext context) {
        // Only tables that have a cursor are attached to the context.
        TableObj table = this.tableList;
        while (table != null) {
            if (table.cursor != null) {
                table.attachCursor(context);
            }
            table = table.master;
        }
    }

    static void sortTables(TableObj[] list) {
        // An insertion sort in ascending store-name order; ties keep their order.
        for (int i = 1; i < list.length; i++)
            for (int j = i; j > 0 &&
                 list[j].getDataSet().getStoreName().compareTo
                 (list[j - 1].getDataSet().getStoreName()) < 0; j--) {
                TableObj dummy = list[j];
                list[j] = list[j - 1];
                list[j - 1] = dummy;
            }
    }


    TableObj findTable(Identifier table, Identifier alias, Identifier store) {
        // Without an alias, the table identifier itself is matched as the alias.
        if (alias == null) {
            alias = table;
        }
        TableObj rscan = this.tableList;
        while (rscan != null) {
            // Identifiers match by offset: the store against the table descriptor and the alias
            // against keyColumn. store must not be null.
            if (store.offset == rscan.descriptor.offset &&
                alias.offset == rscan.keyColumn.offset) {
                return rscan;
            }
            rscan = rscan.master;
        }
        // When no table matches, the search continues in the calling state, so a nested statement
        // can see the tables of the state that called it.
        return this.callingState != null ? this.callingState.findTable(table,
                alias, store) : null;
    }

    void addTable(TableObj table) {
        // A table already present with the same key and descriptor, here or in a calling state, is
        // not added again and tableCount is unchanged.
        if (findTable(null, table.keyColumn, table.descriptor) ==
                null) {
            // New tables are prepended, so the list runs from the newest to the oldest.
            table.master = this.tableList;
            this.tableList = table;
            ++this.tableCount;
        }
    }

    private long getLastInsertId() {
        long lastInsertId = -1;
        // Scans from the last statement back and takes the first row-limit value that is not -1;
        // the result is -1 when none is found.
        for (int i = stmts.count - 1; i >= 0 && lastInsertId == -1; i--) {
            SqlStatement stmt = (SqlStatement) stmts.items[i];
            if (stmt != null) {
                lastInsertId = stmt.getRowLimit();
            }
        }
        return lastInsertId;
    }

    /**
     * This method returns the cursor which allows to get values
     * of autogenerated keys
     *
     * @return Cursor
     */
    public final Cursor getGeneratedKeysCursor(DataStoreConnection con) {
        boolean cacheCursor = true;
        // The first call caches and stores its cursor. Later calls pass the stored cursor to
        // SqlHelp and return it, not a new one.
        Cursor prevCursor = this.genKeyCursor;
        if (genKeyCursor != null && genKeyCursor.isCachedClosed()) {
            cacheCursor = false;
        }
        Cursor result = SqlHelp.getGeneratedKeysCursor(con, prevCursor, null,
                getLastInsertId());
        // A stored cursor marked cached-closed disables caching for this call.
        if (cacheCursor && genKeyCursor == null) {
            result.cache(true);
            genKeyCursor = result;
        }
        return genKeyCursor;
    }

    public DataStoreConnection getCon() {
        return model.con;
    }

    /**
     * Copy a Cursor (original) into a temporary Cursor.
     *
     * @param context QueryContext
     * @param original Cursor
     * @param limited boolean
     * @return Cursor
     */
    final Cursor makeTempCursor(QueryContext context, Cursor original, boolean
                                limited) {
        // Row and field limits apply only to a limited copy; 0 means no limit.
        int rowLimit = limited ? this.rowLimit : 0;
        int fieldLimit = limited ? this.fieldLimit : 0;
        Cursor temp_cursor;

        // Guard against recursion: just make an ordinary temp cursor.
        if (this.makingTempTable) {
            // A nested call while a copy is in progress never touches the reusable cursor and
            // always makes a fresh temp table.
            return ((SessionContext) context).sqlHelp.makeTempTable(original,
                    rowLimit, fieldLimit);
        }
        try {
            // The flag is set before any work and cleared in the outer finally, even when the copy
            // throws.
            this.makingTempTable = true;
            // The reusable cursor is used only when it allows reuse and has the same columns;
            // otherwise it is released and a fresh copy is made.
            if (this.reusableCursor == null ||
                    !this.reusableCursor.canReuse() ||
                    !canReuseCursor(original)) {
                // Close the reusable Cursor and create an ordinary temp cursor
                closeReusableCursor();
                temp_cursor = ((SessionContext) context).sqlHelp.makeTempTable(original,
                        rowLimit, fieldLimit);
                return temp_cursor;
            }
            boolean done = false;
            Cursor reused = this.reusableCursor;
            // The field is cleared before refilling, so the cursor now belongs to the caller and
            // closeReusableCursor cannot free it.
            this.reusableCursor = null;
            try {
                ((SessionContext) context).sqlHelp.replaceTemp(reused,
                        original, rowLimit, fieldLimit);
                done = true;
            } finally {
                // If replaceTemp throws, the taken cursor is closed here, because no field refers
                // to it any longer.
                if (!done) {
                    reused.close();
                }
            }
            return reused;
        } finally {
            this.makingTempTable = false;
        }

    }

    /**
     * Extract the Cursor required for a SELECT FOR UPDATE.
     *
     * @param cursor Cursor
     * @return Cursor
     */
    public final FilterCursor extractLockCursor(Cursor cursor) {
        // A one-time handoff: the lock cursor is cleared after use, so a later call returns the
        // given cursor unchanged.
        if (this.lockCursor == null) {
            return cursor;
        }
        LockCursor lock = this.lockCursor;
        this.lockCursor = null;
        cursor.initLockCursor(lock);
        lock.init();
        return lock;
    }

    /**
     * If the Cursor is not a table, or the rows or fields are limited, copy it into a temporary
     * Cursor.
     *
     * @param context QueryContext
     * @param cursor Cursor
     * @return Cursor
     */
    final Cursor toTableCursor(QueryContext context, Cursor cursor) {
        // A real table with no row or field limit is used directly; any limit forces a limited
        // temp copy.
        if (cursor.isTable() && rowLimit == 0 && fieldLimit == 0) {
            return cursor;
        }
        DataStoreConnection con = this.model.con;

        Cursor use_cursor = makeTempCursor(context, cursor, true);
        return use_cursor;
    }

    /**
     * Check whether the reusable cursor matches the one being offered.
     *
     * @param original Cursor
     * @return boolean
     */
    private final boolean canReuseCursor(Cursor original) {
        // The same source cursor matches at once; otherwise the column count, then each position's
        // name, type and scale must agree.
        if (original == this.reusableCursor.original)
            return true;
        Column[] old_columns = this.reusableCursor.getColumns();
        Column[] new_columns = original.getColumns();
        if (old_columns.length != new_columns.length)
            return false;
        for (int i = 0; i < new_columns.length; i++) {
            Column column1 = new_columns[i];
            Column column2 = old_columns[i];
            if (!column1.getColumnName().equals(column2.getColumnName()) ||
                    column1.getDataType() != column2.getDataType() ||
                    column1.getScale() != column2.getScale()) {
                return false;
            }
        }
        return true;
    }

    /** Given a statement (which is now ready to execute), make its result
     * cursor the blob owner and keep its temporary cursor for reuse.
     */
    final void bindResultCursor(QueryContext context, SqlStatement result) {
        ((SessionContext) context).sqlHelp.setBlobOwner(result.
                getResultCursor());
        // The statement's lock cursor becomes the new reusable cursor only if it is a temp cursor,
        // and it is marked cached so that it stays alive between executions.
        Cursor cursor = result.getLockCursor();
        // If it is already the reusable cursor, the cursor is kept as it is, not closed and cached
        // again.
        if (cursor != this.reusableCursor) {
            closeReusableCursor();
            if (cursor != null && cursor.isTemp()) {
                this.reusableCursor = cursor;
                this.reusableCursor.cache(true);
            }
        }
        // Results are read from the first statement again after each bind.
        this.stmtIndex = 0;
    }

    /**
     * Close up any pending Cursors open on the current query.
     */
    final void closeStatementState() {
        // Statement cursors are closed before the result cursor is closed in release mode, and the
        // cached row is dropped last.
        if (this.statementCursor != null) {
            this.statementCursor.close();
            this.statementCursor = null;
        }
        closeResultCursor(true);
        this.cachedRow = null;
    }

    /**
     * Reset the list of tables for this state
     */
    final void clearTables() {
        this.tableList = null;
        this.tableCount = 0;

    }

    /**
     * Free up the pending statement cursors and empty rows, leaving State
     * ready to be executed again */
    public final void resetState() {
        // Statements go first, then pooled slots, cursors and tables, then the defaults, which are
        // rebuilt on the next insert.
        closeAllStatements();
        // Setting slotCount to 0 marks every pooled IndexInfo free without discarding it.
        this.slotCount = 0;
        closeStatementState();
        clearTables();
        this.defaultValues = null;
        this.defaultColumns = null;
    }

    private void closeAllStatements() {
        for (int i = 0; i < stmts.count; i++) {
            SqlStatement stmt = (SqlStatement) stmts.items[i];
            if (stmt != null) {
                // Release errors are ignored, so every slot is still cleared and the count reset.
                try {
                    stmt.releaseChildren();
                } catch (Exception ex) {
                }
                stmts.items[i] = null;
            }
        }
        stmts.count = 0;
        params.clear();
    }

    /**
     * This releases all structures of this State
     */
    public void closeState() {
        // Subquery states are unhooked from each table before the reset clears the list.
        clearTableList(true);
        resetState();
        closeReusableCursor();
        // The generated-keys cursor lives across executions and is released only here.
        if (genKeyCursor != null) {
            genKeyCursor.uncache(true);
            genKeyCursor = null;
        }
        closeAllStatements();
    }

    public int fieldLimit;
    public int rowLimit;

    private void clearTableList(boolean freeSubQueries) {
        // Unlinks the tables one by one, clearing pending on each table and, when freeSubQueries
        // is set, detaching its state.
        while (this.tableList != null) {
            if (freeSubQueries) {
                this.tableList.state = null;
            }
            this.tableList.pending = false;
            this.tableList = this.tableList.master;
        }
        tableCount = 0;
    }

    final void resetForReuse() {
        // lastMarker -1 is the reset value for the next use; the subquery states are kept for
        // reuse.
        this.lastMarker = -1;
        clearTableList(false);
    }

    final void releaseState() {
        // Unlike resetForReuse, this also frees subquery states and closes the statement cursors.
        this.lastMarker = -1;
        clearTableList(true);
        closeStatementState();
        clearTables();
    }

    private void closeReusableCursor() {
        if (reusableCursor != null) {
            reusableCursor.uncache(true);
            reusableCursor = null;
        }
    }

    public void init(DataStoreModel ds) {
        model = ds;
        stmts = ExprList.create();
        params = ExprList.create();
        logContext = SqlHelp.getPrintLogContext(model.con);
        // The counter is shared by all states, so the increment is synchronized on the class to
        // give each state a distinct stateId.
        synchronized (State.class) {
            stateId = ++stateCounter;
        }
    }

    public State callingState;

    /**
     * Read and incremented only inside the synchronized block in init.
     */
    static int stateCounter = 0;
    public boolean prepared;
    public Exception paramEx;

    private IndexInfo slotPool;

    /**
     * The pooled IndexInfo entries; indices below slotCount are in use and the rest are free for
     * reuse.
     */
    private IndexInfo[] slots;
    private int slotCount;
    public ExprList params;
    public ExprList stmts;
    private int[] dbxClientParameterTypes;
    private boolean dbxHasOutParameters;

    public LockCursor lockCursor;
    public int type;
    // fetch direction
    public int fetchDirection;

    /**
     * A temp cursor kept cached from a previous execution so that makeTempCursor can refill it
     * instead of creating another.
     */
    private Cursor reusableCursor;
    /**
     * Kept until closeState, which uncaches it.
     */
    public Cursor genKeyCursor;
    public int sqlType;
    public String sql;
    /**
     * The position of the current result among stmts; it equals stmts.count once every result has
     * been read.
     */
    private int stmtIndex;
    // make result updateable
    public boolean mkUpdateable;
    int lastMarker;
    public int parameterKind;
    public DataStoreModel model;
    /**
     * Holds Variant[] snapshots in prepared mode or SQL strings otherwise, as executeBatch
     * expects.
     */
    private Vector batchEntries;
    public PrintLogContext logContext;
    public RowBlob rowBlob;
    /**
     * Set during lockTableObjects(true) when any table's data set is no longer open.
     */
    boolean stale;
    StatementCursor statementCursor;

    /**
     * A row reused across inserts and updates while cachedColumns names the same columns.
     */
    private DataRow cachedRow;
    private Column[] cachedColumns;
    /**
     * Cached SqlMonitor object
     */
    Object cachedSqlMonitor;
    /**
     * Cached List of tables, sorted by store name; null if only one table
     * is used.
     */
    private TableObj[] tableArray;
    /**
     * The first table
     */
    private TableObj firstTable;
    /**
     * the list of all tables(TableObjs) that are used in the query
     */
    private TableObj tableList;
    /**
     * Number of tables in tableList
     */
    private int tableCount;

    /**
     * Columns with default values that are added to inserted rows.
     */
    private ColumnInfo[] defaultColumns;

    /**
     * Values for the columns in defaultColumns.
     */
    private Variant[] defaultValues;

    /**
     * Set while makeTempCursor is working, so that a nested call bypasses the reusable cursor.
     */
    private boolean makingTempTable;

    /** Result cursor set by setGenResultCursor. */
    public Cursor genResultCursor;

    int stateId;

}
