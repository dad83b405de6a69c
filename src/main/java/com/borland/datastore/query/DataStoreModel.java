package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DataStoreException;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.SqlMethodsInfo;
import com.borland.datastore.SqlObjInfo;
import com.borland.datastore.driver.BResult;
import com.borland.datastore.driver.BStatement;
import com.borland.datastore.driver.LDriverConnection;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.TriggerDescriptor;
import com.borland.dx.dataset.TriggerManager;
import com.borland.dx.dataset.ValidationException;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Interface between the query engine and the data store. Keeps track of the cursors that need to be closed and
 * caches the table streams opened by queries.
 */

public class DataStoreModel {

    private Cursor[] cursors;
    Identifier schema;
    SqlObjInfo objInfo;
    private int generation;
    private TableObj tableHead;// cached TableObj descriptors, new ones are appended at the tail
    // the store names of the tables and views opened while dependentViews binds a view, else null
    private Vector opened;

    public DataStoreConnection con;
    public SqlHelp sqlHelp;

    static final int CACHE_WINDOW = 64; // keep cached stuff that is this many hits old

    /**
     * Clears every slot holding this cursor; it does not close it.
     */
    public final void removeNonTableCursor(Cursor cursor) {
        if (cursors != null) {
            for (int i = 0; i < cursors.length; i++) {
                if (cursors[i] == cursor)
                    cursors[i] = null;
            }
        }
    }

    /**
     * Capacity is fixed at 8 slots, and slots freed by removeNonTableCursor are reused. When all
     * are taken, the cursor is closed before the error so it does not stay open.
     */
    public final void addNonTableCursor(Cursor cursor) {

        if (cursors == null)
            cursors = new Cursor[8];

        for (int i = 0; i < cursors.length; i++) {
            if (cursors[i] == null) {
                cursors[i] = cursor;
                return;
            }
        }

        cursor.close();
        throw new QueryError("More than " + cursors.length + " metadata result sets open", 3041, 0, null);
    }

    private final void closeCursors() {
        if (cursors != null) {
            for (int i = 0; i < cursors.length; i++)
                if (cursors[i] != null) {
                    cursors[i].close();
                }
            // Dropping the array makes the next addNonTableCursor allocate a fresh one.
            cursors = null;
        }
    }

    final Identifier getSchema() {
        return schema;
    }

    /**
     * False whenever the current schema is null. Otherwise schema1 must be non-null, because its
     * offset is read.
     */
    final boolean isSameSchema(Identifier schema1) {
        return schema != null && this.schema.offset == schema1.offset;
    }

    final Identifier getDefaultSchema() {
        return con.hasPrivateDefaultSchema() ? schema : Identifier.DEFAULT_SCHEMA;
    }

    /**
     * Returns the previous schema so the caller can restore it. The new schema is the upper-cased
     * user name, or null when there is none.
     */
    final Identifier switchUser(int user) {
        Identifier prev;
        prev = this.schema;
        sqlHelp.pushUser(user);
        {
            String userName = con.getUserName();
            schema = userName != null ? Identifier.fromString(userName.toUpperCase()) : null;
        }
        return prev;
    }

    // A missing schema falls back to the given schema or the current schema

    final Identifier resolveSchema(Identifier schema, Identifier schema0) {
        // When schemas are not used, the given schema is returned unchanged, even if null.
        if (schema == null && con.isSchemaUsed())
            return schema0 != null ? schema0 : this.schema;
        else
            return schema;
    }

    /**
     * With schemas on, s must be non-empty because charAt(0) is read. Only "/schema/name" is
     * split. A name without a leading slash, without a second slash, or ending in a slash is taken
     * whole as a table name. Example: "/APP/T1" gives i=1 and j=5, so the table is p[5..7) and the
     * schema is p[1..4).
     */
    final TableRef parseName(String s) {

        Identifier name;

        if (!con.isSchemaUsed()) {
            name = Identifier.fromString(s);
            return new TableRef(0, name, null, null);
        }
        else {
            // forms: name or /schema/name

            int i = 0, j;
            if (s.charAt(0) == '/')
                i++;

            j = s.indexOf('/', i) + 1;

            int len = s.length();
            if (i > 0 && j > 0 && j != len) {
                Identifier table, schema;
                char[] p = s.toCharArray();
                table = Identifier.lookupOrAdd(p, j, len - j, true);
                schema = Identifier.lookupOrAdd(p, i, j - i - 1, true);

                return new TableRef(0, table, schema, null);
            }
            else {
                return new TableRef(0, Identifier.fromString(s), null, null);
            }

        }
    }

    /**
     * Builds the "/schema/name" form that parseName splits. For example, APP and T1 give
     * "/APP/T1". A null schema gives the bare name.
     */
    String qualify(Identifier schema, Identifier name) {

        if (schema == null)
            return name.toString();
        else {
            int len = 1 + schema.length + 1 + name.length;
            StringBuffer t = new StringBuffer(len);
            t.append('/');
            schema.appendRaw(t);
            t.append('/');
            name.appendRaw(t);
            return t.toString();
        }
    }

    String qualifiedName(TableRef col, Identifier schema1) {

        if (!con.isSchemaUsed())
            return col.name.toString();
        else {
            Identifier schema = col.schema;
            // Schema precedence is the column's own schema, then schema1, then the default schema.
            if (schema == null)
                schema = schema1 != null ? schema1 : getDefaultSchema();

            return qualify(schema, col.name);
        }
    }

    final void lockStream(String stream) {
        con.lockTableStream(stream);
    }

    private final TableDataSet openTable(String tableName) {
        ensureConnected();

        TableDataSet data = new TableDataSet();
        data.setStore(con);
        data.setStoreName(tableName);
        MatrixData.setResolvable(data, -1);
        data.open();

        return data;
    }

    static final SortDescriptor createSortDescriptor
            (Identifier indexName, boolean primary, boolean unique, boolean caseInsensitive, ValueBuffer keys,
             ValueBuffer descending) {

        int opts;

        opts = 0;
        if (primary)
            opts |= 0xe;
        if (caseInsensitive)
            opts |= 1;
        if (unique)
            opts |= 2;

        return new SortDescriptor(indexName == null ? null : indexName.toString(),
                                  keys == null ? null : keys.getNames(),
                                  descending == null ? null : descending.getFlags(),
                                  null, opts);
    }

    // Set schema anywhere not defined

    private void qualifyForeignKeys(Identifier schema, ForeignKeyDescriptor[] fk) {
        // A referenced name starting with '/' already carries a schema and is left alone. Any
        // other name gets schema s, or null when schema is null. An empty referenced name fails on
        // charAt(0).
        String s;
        s = schema == null ? null : schema.toString();
        for (int i = 0; i < fk.length; i++) {
            ForeignKeyDescriptor f = fk[i];

            if (f.referencedTableName.charAt(0) != '/')
                f.referencedTableName = con.getSchemaStoreName(s, f.referencedTableName);
        }
    }

    final void qualifyForeignKeyVector(Identifier schema, Vector fk) {
        qualifyForeignKeys(schema, toForeignKeyArray(fk));
    }

    final ForeignKeyDescriptor createForeignKey
            (Identifier name,
             ValueBuffer references,
             RowSource columns,
             ValueBuffer columns1,
             int delete_rule,
             int update_rule,
             boolean check) {

        TableRef ref = columns.getTableRef();
        ForeignKeyDescriptor fk = new ForeignKeyDescriptor();

        if (name != null)
            fk.name = name.toString();
        fk.referencingColumns = references.getNames();
        fk.referencedTableName = qualify(ref.schema, ref.name);
        // A null column list is filled from the referenced table in restructureTable before
        // checking.
        fk.referencedColumns = columns1 != null ? columns1.getNames() : null;
        fk.deleteAction = delete_rule;
        fk.updateAction = update_rule;
        fk.check = check;

        return fk;
    }

    private static final String tableNameOf(TableRef table) {

        return table.name.toString();
    }

    final void dropView(int pos, QueryContext ctx, TableRef spec, Boolean cascade) {

        String n = spec.getStoreName(ctx);

        // check if view exists, if it does not check if it is a table or does not exist at all
        // (84 stands for a table, 112 for a view)

        if (!sqlHelp.existsTableOrView(n, objInfo))
            QueryError.raiseError3053(pos, spec.name, spec.schema, 112);
        else if (objInfo.viewDef == null)
            QueryError.raiseError3112(pos, spec.name, spec.schema, 84, 112);

        dropDependents(ctx, spec.getStoreName(ctx), cascade);
        sqlHelp.dropView(spec.getStoreName(ctx), null);
    }

    /**
     * The views that read the table or view n are dropped under CASCADE, as are the foreign keys of
     * other tables that reference it, and else refuse its drop.
     */
    private final void dropDependents(QueryContext ctx, String n, Boolean cascade) {
        Vector views = dependentViews(ctx, n);
        if (views.size() > 0 && !Boolean.TRUE.equals(cascade))
            DataStoreException.raiseDualConnectionError(con, n, (String) views.elementAt(0));
        for (int i = 0; i < views.size(); i++)
            sqlHelp.dropView((String) views.elementAt(i), null);

        ForeignKeyDescriptor[] keys = SqlHelp.getStreamProperties(con, n, (short) -32768).getReferencingForeignKeys();
        for (int i = 0; Boolean.TRUE.equals(cascade) && keys != null && i < keys.length; i++) {
            // kept mirrored: the key's table is the one it names as referenced; that table keeps
            // its keys but those that reference n (which may have no name)
            if (!keys[i].referencedTableName.equals(n)) {
                TableDataSet t = openTable(keys[i].referencedTableName);
                try {
                    Vector rest = new Vector();
                    ForeignKeyDescriptor[] own = t.getForeignKeys();
                    for (int j = 0; own != null && j < own.length; j++) {
                        if (!own[j].referencedTableName.equals(n))
                            rest.addElement(own[j]);
                    }
                    if (own != null && rest.size() < own.length)
                        t.setForeignKeys(rest.size() == 0 ? null : toForeignKeyArray(rest));
                } finally {
                    t.close();
                }
            }
        }
    }

    /**
     * The views other than n that read the table or view n, themselves or through other views: each
     * is bound by a query of its rows, which is not run, noting what it opens.
     */
    private final Vector dependentViews(QueryContext ctx, String n) {
        Vector views = new Vector();
        con.closeDirectory();
        StorageDataSet dir = con.openDirectory();
        for (dir.first(); dir.inBounds(); dir.next()) {
            if (dir.getShort("State") == 1 && dir.getShort("Type") == -32760 && !n.equals(dir.getString("StoreName")))
                views.addElement(dir.getString("StoreName"));
        }

        Vector dependents = new Vector();
        boolean ownerflag = ctx.isAutoCommit();
        LDriverConnection conn = null;
        try {
            // as for the check of a new foreign key in restructureTable
            ctx.setAutoCommitFlag(false);
            ctx.compileContext.locked = true;
            conn = new LDriverConnection(ctx.connection, ctx.engine, this);
            for (int i = 0; i < views.size(); i++) {
                TableRef view = parseName((String) views.elementAt(i));
                StringBuffer qs = new StringBuffer("select * from \"");
                if (view.schema != null) {
                    view.schema.appendRaw(qs);
                    qs.append("\".\"");
                }
                view.name.appendRaw(qs);
                qs.append('"');

                opened = new Vector();
                BStatement stmt = conn.createDriverStatement();
                try {
                    stmt.prepare(qs.toString(), 1);
                } catch (SQLException e) {
                    // a view that no longer binds: what it opened before it failed still counts
                } finally {
                    stmt.close();
                }
                if (opened.contains(n))
                    dependents.addElement(views.elementAt(i));
            }
        } catch (SQLException e) {
            DataSetException.throwExceptionChain(e);
        } finally {
            opened = null;
            ctx.setAutoCommitFlag(ownerflag);
            ctx.compileContext.locked = false;
            try {
                if (conn != null) conn.close();
            } catch (SQLException ex) {
                // ignored while cleaning up
            }
        }
        return dependents;
    }

    final void createView(int pos, QueryContext ctx, TableRef spec,
                          Column[] columns, String viewdef, String remarks,
                          String[] keys, boolean updatable, String[] dependencies,
                          boolean checkOption, boolean replace) {

        boolean exists;
        String n = spec.getStoreName(ctx);

        exists = sqlHelp.existsTableOrView(n, objInfo);

        // Rejected cases: a table with this name, an existing view without replace, and replace
        // with no existing view.
        if (exists && objInfo.viewDef == null)
            QueryError.raiseError3097(pos, spec.name, spec.schema, 84);
        else if (exists && objInfo.viewDef != null && !replace)
            QueryError.raiseError3097(pos, spec.name, spec.schema, 112);
        else if (!exists && replace)
            QueryError.raiseError3053(pos, spec.name, spec.schema, 112);

        sqlHelp.createView(n, columns, viewdef, remarks, keys, updatable,
                           dependencies, checkOption, replace);
    }

    final void dropIndex(int pos, QueryContext ctx, Identifier i, TableRef table) {
        String n = table.getStoreName(ctx), name = i.toString();
        if (!SqlHelp.dropIndex(con, n, name))
            QueryError.raiseError3050(pos, name, table.name, table.schema);
    }

    final void removeTrigger(QueryContext ctx, TableRef table, TriggerDescriptor trigger) {
        alterTrigger(ctx, table, trigger, false);
    }

    final void addTrigger(QueryContext ctx, TableRef table, TriggerDescriptor trigger) {
        // the method is resolved first (on a data set of its own), so a missing one is refused
        // before the trigger is kept
        TriggerManager.setTriggers(ctx.engine, new TableDataSet(), new TriggerDescriptor[] {trigger});
        alterTrigger(ctx, table, trigger, true);
    }

    final void alterTrigger(QueryContext ctx, TableRef table, TriggerDescriptor trigger, boolean add) {
        String n = table.getStoreName(ctx);
        TableDataSet t = new TableDataSet();

        t.setStoreName(n);
        t.setStore(con);
        MatrixData.setResolvable(t, -1);
        t.open();

        try {
            if (add)
                TriggerManager.addTrigger(t, trigger);
            else
                TriggerManager.removeTrigger(t, trigger);
        } finally {
            t.close();
        }
    }

    final void createIndex(QueryContext ctx, TableRef table, Object key) {
        String n = table.getStoreName(ctx);
        SortDescriptor sort = (SortDescriptor) key;

        TableDataSet t = new TableDataSet();
        t.setStoreName(n);
        t.setStore(con);
        MatrixData.setResolvable(t, -1);
        // the table's open data sets close (as for ALTER TABLE), so the next statements open it
        // with the new index
        SqlHelp.closeForDdl(con, n);
        t.open();

        try {
            SqlHelp.createIndex(con, t, sort);
        } finally {
            t.close();
        }
    }

    /**
     * Only validates the columns and the index name; no index is created here.
     */
    final void createCheckedIndex(int pos, QueryContext ctx, TableRef table, Object key) {
        String n = table.getStoreName(ctx);
        SortDescriptor sort = (SortDescriptor) key;

        checkColumnsExist(pos, ctx, table, n, sort.getKeys());
        if (indexExists(n, sort.getIndexName()))
            QueryError.raiseError3040(pos, sort.getIndexName(), table.name, table.schema);
    }

    final void dropTable(QueryContext ctx, TableRef table, Boolean cascade) {
        String n = table.getStoreName(ctx);
        dropDependents(ctx, n, cascade);
        openTable(n); // make sure the table is opened
        SqlHelp.closeForDdl(con, n);
        sqlHelp.dropTable(n, null);
    }

    final void checkTableOrView(int pos, QueryContext ctx, TableRef spec, boolean view) {
        int error = view ? 112 : 84;
        int other = view ? 84 : 112;
        String n = spec.getStoreName(ctx);

        if (!sqlHelp.existsTableOrView(n, objInfo))
            QueryError.raiseError3053(pos, spec.name, spec.schema, error);
        else if (view ^ (objInfo.viewDef != null))
            QueryError.raiseError3112(pos, spec.name, spec.schema, other, error);

        // On success the object id and columns are copied into spec for the caller.
        spec.objectId = objInfo.objectId;
        spec.columns = objInfo.columns;
    }

    final void checkMethod(int pos, QueryContext ctx, TableRef spec, boolean proc) {

        sqlHelp.existsMethod(con, Identifier.toString(spec.schema),
                             Identifier.toString(spec.name), proc, objInfo);

        spec.objectId = objInfo.objectId;
    }

    final void restructureTable
            (QueryContext ctx, TableRef oldtable,
             TableRef newTablespec, Column[] newcolumns,
             Vector dropped, ColumnDef[] changes,
             Boolean resolvable, Vector indexKeys, Vector foreignKeys,
             Vector dropLookups,
             Vector renameLookups) {

        String n = oldtable.getStoreName(ctx);

        SortDescriptor[] sort = toSortArray(indexKeys);
        ForeignKeyDescriptor[] foreignkeys = toForeignKeyArray(foreignKeys);
        // referenced tables are named by their store names, as in createTable
        qualifyForeignKeys(null, foreignkeys);

        TableDataSet t = new TableDataSet();
        t.setStoreName(n);
        t.setStore(con);

        SqlHelp.closeForDdl(con, n);

        // A UNIQUE or PRIMARY KEY constraint is an index of the table, dropped before it opens;
        // the other names are the foreign keys dropped below.
        Vector lookups = new Vector();
        for (int i = 0; dropLookups != null && i < dropLookups.size(); i++) {
            if (!SqlHelp.dropKey(con, n, dropLookups.elementAt(i).toString()))
                lookups.addElement(dropLookups.elementAt(i));
        }
        dropLookups = lookups;

        t.open();

        // Taken before any change: only an empty table with no pending changes gets the single-key
        // handling in prepareKeys that applies when creating a table.
        boolean istable = t.getRowCount() == 0 && !t.changesPending();

        // columns to drop, change and add

        try {
            // Lookup constraints are dropped before columns, then columns are changed, then new
            // ones are added.
            int nlookups = dropLookups != null ? dropLookups.size() : 0;
            for (int i = 0; i < nlookups; i++) {
                MatrixData.dropConstraint(t, dropLookups.elementAt(i).toString());
            }

            int ncol = dropped != null ? dropped.size() : 0;
            for (int i = 0; i < ncol; i++) {
                // a column that a foreign key uses is refused, dropped or renamed
                SqlHelp.checkKeyColumn(con, n, (String) dropped.elementAt(i));
                t.dropColumn((String) dropped.elementAt(i));
            }

            if (changes != null) {

                for (int i = 0; i < changes.length; i++) {
                    ColumnDef c = changes[i];

                    Column oldcol = t.getColumn(c.name.toString());

                    // Changes go onto a clone, which then replaces the column at the old ordinal.
                    Column newcol = oldcol.cloneColumn();

                    if (c.nullable)
                        newcol.setDefault(null);

                    if (c.defaultValue != null)
                        newcol.setDefault(c.defaultValue.toText());

                    if (c.required != null)
                        newcol.setRequired(c.required);

                    if (c.dataType != null)
                        applyColumnType(newcol, c.dataType);

                    // ordinal is 1-based, and 0 keeps the current position. For example, ordinal 3
                    // sets preferred ordinal 2.
                    if (c.ordinal > 0)
                        newcol.setPreferredOrdinal(c.ordinal - 1);
                    if (c.columnType != null) {
                        SqlHelp.checkKeyColumn(con, n, oldcol.getColumnName());
                        newcol.setColumnName(c.columnType.toString());
                    }

                    if (c.autoIncrement != null)
                        newcol.setAutoIncrement(c.autoIncrement);

                    t.changeColumn(oldcol.getOrdinal(), newcol);
                }
            }

            // add columns

            if (newcolumns != null) {
                for (int i = 0; i < newcolumns.length; i++) {
                    t.addColumn(newcolumns[i]);
                }
            }

            // prepareKeys may close t when it sets an autoincrement constraint, so t is reopened
            // after it.
            boolean required = prepareKeys(t, sort, istable);

            // restructure if necessary

            t.open();

            // Child views are invalidated here only on the branch where no restructure is needed.
            // A changed column is restructured even when its rows keep their layout: its new name
            // or default is stored only with the table's new columns.
            boolean restructure = t.getNeedsRestructure() || (changes != null && changes.length > 0);
            if (restructure) {
                t.restructure();
            }
            else {
                sqlHelp.invalidateChildViews(n);
            }

            for (int i = 0; i < sort.length; i++)
                SqlHelp.createIndex(con, t, sort[i]);

            // A primary key's columns made required take the rows' restructure once its index is
            // built (over repeated keys the index is refused first).
            if (required && !restructure)
                t.restructure();

            if (foreignkeys != null && foreignkeys.length > 0) {

                // first merge existing foreign key vector with new vector

                ForeignKeyDescriptor[] old = t.getForeignKeys();
                // Existing keys come first and new ones are appended. The whole merged array goes
                // through the checks below and is stored at the end.
                if (old != null) {// merge when foreign keys already exist
                    ForeignKeyDescriptor[] newkeys;
                    newkeys = new ForeignKeyDescriptor[old.length + foreignkeys.length];
                    System.arraycopy(old, 0, newkeys, 0, old.length);
                    System.arraycopy(foreignkeys, 0, newkeys, old.length, foreignkeys.length);
                    foreignkeys = newkeys;
                }

                // check them

                LDriverConnection conn = null;
                BStatement stmt = null;
                BResult rs = null;

                for (int i = 0; i < foreignkeys.length; i++) {

                    ForeignKeyDescriptor fk = foreignkeys[i];

                    // if no columns specified, derive them from the referenced table

                    fillReferencedColumns(fk);

                    if (fk.check) {

                        // check the keys

                        checkForeignKey(t, fk);

                        // create a query to be executed as a sql statement
                        // must be of the form

                        // select internalrow from table
                        //   where refcol1 is not null and ... refcolN is not null
                        //   and not exists (select * from key where col1 = refcol1 and ... colN = refcolN)

                        StringBuffer qs = new StringBuffer("select internalrow from \"");
                        if (oldtable.schema != null) {
                            oldtable.schema.appendRaw(qs);
                            qs.append("\".\"");
                        }
                        oldtable.name.appendRaw(qs);
                        qs.append("\" where ");

                        for (int j = 0; ; ) {
                            qs.append('"');
                            qs.append(fk.referencingColumns[j]);
                            qs.append('"');
                            qs.append(" is not null ");
                            if (++j < fk.referencedColumns.length)
                                qs.append(" and ");
                            else
                                break;
                        }

                        qs.append("\nand not exists (select * from ");
                        TableRef spec;
                        spec = parseName(fk.referencedTableName);
                        qs.append('"');
                        if (spec.schema != null) {
                            spec.schema.appendRaw(qs);
                            qs.append('"');
                            qs.append('.');
                            qs.append('"');
                        }
                        spec.name.appendRaw(qs);
                        qs.append('"');
                        qs.append(" where ");

                        for (int j = 0; ; ) {
                            qs.append('"');
                            if (spec.schema != null) {
                                spec.schema.appendRaw(qs);
                                qs.append('"');
                                qs.append('.');
                                qs.append('"');
                            }

                            spec.name.appendRaw(qs);
                            qs.append('"');
                            qs.append('.');
                            qs.append('"');
                            qs.append(fk.referencedColumns[j]);
                            qs.append('"');
                            qs.append(" = ");
                            qs.append('"');
                            if (oldtable.schema != null) {
                                oldtable.schema.appendRaw(qs);
                                qs.append("\".\"");
                            }
                            oldtable.name.appendRaw(qs);
                            qs.append('"');
                            qs.append('.');
                            qs.append('"');
                            qs.append(fk.referencingColumns[j]);
                            qs.append('"');
                            if (++j < fk.referencedColumns.length)
                                qs.append(" and ");
                            else
                                break;

                        }
                        qs.append(')');

                        // silently execute as a sub query

                        boolean ownerflag = ctx.isAutoCommit();

                        try {
                            // Autocommit is off and the foreign key flag is set only for this
                            // check. Both are restored in finally even when the check throws.
                            ctx.setAutoCommitFlag(false);
                            ctx.compileContext.locked = true;

                            conn = new LDriverConnection(ctx.connection, ctx.engine, this);

                            stmt = conn.createDriverStatement();
                            stmt.executeDriverQuery(qs.toString());
                            rs = stmt.getResult();
                            // Any row returned is a referencing row with no matching key, so one
                            // row is enough to fail.
                            if (rs.next())
                                ValidationException.
                                        foreignKeyViolation(fk.name, qs.toString());

                        } catch (SQLException dse) {
                            DataSetException.throwExceptionChain(dse);
                        } finally {
                            ctx.setAutoCommitFlag(ownerflag);
                            ctx.compileContext.locked = false;
                            // Errors while closing are swallowed so they cannot hide the outcome
                            // of the check.
                            try {
                                if (rs != null) rs.close();
                                if (stmt != null) stmt.close();
                                if (conn != null) conn.close();
                            } catch (SQLException ex) {
                                // ignored while cleaning up
                            }
                        }
                    }
                }

                t.setForeignKeys(foreignkeys);
            }

            if (resolvable != null)
                t.setResolvable(resolvable.booleanValue());
        } finally {
            t.close();
        }

        // The stream is renamed only after the data set is closed.
        if (newTablespec != null) {

            String d = newTablespec.getStoreName(ctx);
            ctx.connection.renameStream(n, d);
        }
    }

    final SqlMethodsInfo getMethodInfo(Identifier procName,
                                       Identifier packName,
                                       Identifier schema) {

        SqlMethodsInfo info = new SqlMethodsInfo();

        SqlHelp.getMethodSignatures
                (con,
                 Identifier.toString(schema),
                 Identifier.toString(packName),
                 Identifier.toString(procName),
                 info);
        return info;
    }

    static final void clearForeignKeyChecks(Vector fk) {
        ForeignKeyDescriptor f = null;

        for (int i = 0; i < fk.size(); i++) {
            f = (ForeignKeyDescriptor) fk.elementAt(i);
            f.check = false;
        }
    }

    /**
     * Pending is cleared before release; release errors are ignored.
     */
    void releaseTable(TableObj table) {

        try {
            table.pending = false;
            table.release(true);
        } catch (DataSetException ex) {
            // ignored
        }
    }

    final void createTable(int pos,
                           TableRef spec,
                           Column[] columns,
                           Vector keys,
                           Vector foreignkeys,
                           boolean resolvable) {

        String d = qualifiedName(spec, null);

        SortDescriptor[] sort = toSortArray(keys);
        ForeignKeyDescriptor[] f = toForeignKeyArray(foreignkeys);
        // Unqualified referenced table names get a null schema here.
        qualifyForeignKeys(null, f);

        if (sqlHelp.existsTableOrView(d, objInfo)) {
            QueryError.raiseError3097(pos, spec.name, spec.schema,
                                     objInfo.viewDef != null ? 112 : 84);
        }

        TableDataSet t = new TableDataSet();
        t.setStoreName(d);
        t.setStore(con);
        t.setColumns(columns);
        t.setResolvable(resolvable);

        prepareKeys(t, sort, true);

        t.open();
        try {
            // prepareKeys may have nulled entries, so they are skipped.
            for (int i = 0; i < sort.length; i++)
                if (sort[i] != null)
                    t.setSort(sort[i]);

            // a key without columns references the primary key of its table (which may be this
            // one), as in restructureTable
            for (int i = 0; i < f.length; i++) {
                fillReferencedColumns(f[i]);
                if (f[i].check)
                    checkForeignKey(t, f[i]);
            }
            if (f.length > 0)
                t.setForeignKeys(f);

        } finally {
            t.close();
        }
    }

    final void verifyForeignKeys(PlanBuilder ctx, Vector foreignkeys) {
        ForeignKeyDescriptor f = null;

        if (foreignkeys != null) {
            for (int i = 0; i < foreignkeys.size(); i++) {
                f = (ForeignKeyDescriptor) foreignkeys.elementAt(i);
                // For id -1 an entry is added only when the referenced name has a non-empty schema
                // other than the current user's. It is then recorded with id -1 and no columns.
                long id = sqlHelp.getObjectId(1, f.referencedTableName);

                if (id == -1) {
                    String schema = con.getSchemaNameOf(null, f.referencedTableName);
                    if (schema.length() > 0 && !schema.equalsIgnoreCase(con.getUserName())) {
                        // register as foreign key to private schema
                        ctx.addEntry(-1, null, 32);
                    }
                }
                else {
                    ctx.addEntry(id, f.referencedColumns, 32);
                }
            }
        }
    }

    /**
     * Only the first primary key is handled, and the loop stops there. For a single-column key of
     * type 4 or 5 on a table being created, the column becomes clustered with an autoincrement
     * constraint, unless it or another column is already autoincrement. The key's slot is then
     * nulled, so no separate index is built for it. Returns true when the key made a column of an
     * open table required, a change that its rows take only by a restructure.
     */
    private final boolean prepareKeys(TableDataSet t, SortDescriptor[] keys, boolean createTable) {
        boolean required = false;

        for (int i = 0; i < keys.length; i++) {

            SortDescriptor sort = keys[i];
            String[] fields = sort.getKeys();

            boolean autoincr = false;
            boolean testautoincr = true;

            // a primary key's columns take no null; the rows of an open table are restructured
            // (changeColumn), which refuses a null as ALTER COLUMN ... NOT NULL does
            if (sort.isPrimary() && fields != null) {
                for (int k = 0; k < fields.length; k++) {
                    Column c = t.getColumn(fields[k]);
                    if (!t.isOpen()) {
                        c.setRequired(true);
                    } else if (!c.isRequired()) {
                        Column newcol = c.cloneColumn();
                        newcol.setRequired(true);
                        t.changeColumn(c.getOrdinal(), newcol);
                        required = true;
                    }
                }
            }

            if (sort.isPrimary() && fields != null && fields.length == 1) {

                Column c = t.getColumn(fields[0]);

                if (createTable) {

                    switch (c.getDataType()) {
                        case 4:
                        case 5:
                            if (!c.isAutoIncrement()) {

                                if (!autoincr && testautoincr) {

                                    autoincr = hasAutoIncrement(t.getColumns());
                                    testautoincr = false;
                                }

                                if (!autoincr) {

                                    String n = sort.getIndexName();
                                    // An unnamed primary key gets the index name "$UNIQUE$1".
                                    if (n == null)
                                        n = "$UNIQUE$1";

                                    MatrixData.setAutoIncConstraint(t, n, true);
                                    t.close(); // close when setting autoinc index, the caller reopens it

                                    MatrixData.setClustered(c, true);
                                }
                            }
                            // no separate index is created for a single int/long primary key

                            keys[i] = null;
                            break;

                        default:
                            break;
                    }
                }
                // The primary key flag is set only when the column is clustered or autoincrement,
                // whether or not the table is being created.
                if (c.isClusteredOrAutoIncrement()) {
                    MatrixData.setPrimaryKey(c, true);
                }
                break;
            }
        }
        return required;
    }

    private final boolean hasAutoIncrement(Column[] columns) {
        for (int i = 0; i < columns.length; i++)
            if (columns[i].isAutoIncrement()) return true;

        return false;
    }

    private SortDescriptor[] toSortArray(Vector keys) {
        // A null vector gives an empty array, so callers can loop without a null check.
        SortDescriptor sort[] = new SortDescriptor[keys == null ? 0 : keys.size()];
        if (keys != null) keys.copyInto(sort);
        return sort;
    }

    private ForeignKeyDescriptor[] toForeignKeyArray(Vector foreignkeys) {

        ForeignKeyDescriptor[] sort = new ForeignKeyDescriptor[foreignkeys == null ? 0 : foreignkeys.size()];
        if (foreignkeys != null) foreignkeys.copyInto(sort);
        return sort;
    }

    final void checkColumnsExist(int pos, QueryContext ctx, TableRef table, String n, String[] fields) {
        checkTableOrView(pos, ctx, table, false);

        // Field names are compared case-sensitively, and the first missing one is reported.
        Column[] col = SqlHelp.getStreamProperties(con, n, (short) -32768).getColumns();

        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            int j = 0;
            for (; j < col.length; j++)
                if (field.equals(col[j].getColumnName()))
                    break;
            if (j == col.length)
                QueryError.raiseError3046(pos, field);
        }
    }

    static void applyColumnType(Column newcol, TypedRefExpr c) {
        newcol.setDataType(c.typeCode);

        switch (c.typeCode) {
            case 10:
                newcol.setPrecision(c.index);
                newcol.setScale(c.scale);
                break;

            // Type 17 also sets its Java class, then shares the precision and inline size handling
            // of 12 and 16. Other types but 2 and 3 set only the data type.
            case 17:
                if (c.className != null)
                    newcol.setJavaClass(c.className);
                // fall through
            case 12:
            case 16:
                newcol.setPrecision(c.index);
                newcol.setMaxInline(c.size);
                break;

            // A TINYINT or SMALLINT is stored with its null, in up to 3 bytes (StoreOwner.codecsFor)
            case 2:
            case 3:
                newcol.setMaxInline(3);
                break;
        }
    }

    static Column newColumn(String name, TypedRefExpr c) {
        Column newcol = new Column();
        newcol.setColumnName(name);
        applyColumnType(newcol, c);
        return newcol;
    }

    final DataSetAccessor openTableObj(PlanBuilder tctx, // target table context
                                       int pos, // position in query
                                       TableRef table) { // table specification

        StorageDataSet auxDataSet, t;
        Cursor cs;
        TableObj tableobj;

        // an explicit schema of the table takes precedence over the default schema of the target context

        Identifier schema1 = tctx != null ? tctx.defaultSchema : null;

        // With schemas on, a table named without a schema is reported as not found when the target
        // context has no default schema either.
        if (con.isSchemaUsed()
            && schema1 == null
            && table.schema == null)
            QueryError.raiseError3053(pos, table.name, table.schema, 84);

        String tableName = qualifiedName(table, schema1);
        if (opened != null)
            opened.addElement(tableName);

        tableobj = null;
        cs = null;
        t = null;
        auxDataSet = null;

        // Every lookup advances the generation, and the table object returned is stamped with it.
        // trimCache ages entries against this stamp.
        generation++;

        // case #1 - table already known to the target context

        if (tctx != null &&
            (tableobj = tctx.state.findTable(schema1, table.schema, table.name)) != null) {
            t = tableobj.getAuxDataSet();
            cs = SqlHelp.openCursor(con, tableName, tableobj.cursor);
        }
        // a cached table that another connection's DDL closed meanwhile is opened again
        else if ((tableobj = findCached(tableName)) == null || !SqlHelp.holdWhilePreparing(con, tableName)) {

            SqlHelp.awaitDdl(con, tableName);
            if (!sqlHelp.existsTableOrView(tableName, objInfo))
                QueryError.raiseError3053(pos, table.name, table.schema, 84);

            if (objInfo.viewDef != null) {
                if (tctx == null)
                    QueryError.raiseError3053(pos, table.name, table.schema, 84);

                // view

                table.objectId = objInfo.objectId;
                table.columns = objInfo.columns;

                RowSource columns = tctx.context.engine.buildStatement(objInfo.viewDef, objInfo.viewDependencies);
                table.checkOption = objInfo.viewCheckOption;
                columns.schemaName = table.schema != null ? table.schema : schema1;

                // Views are not cached; each lookup parses the view definition again into a fresh
                // Schema.
                return new DataSetAccessor(table.name, columns, 0, null);
            }
            else {
                do
                    cs = SqlHelp.openCursor(con, tableName);
                while (!SqlHelp.holdWhilePreparing(con, tableName));
                objInfo.objectId = cs.getObjectId();

                // case #2 table is not open - use metadata storedataset

                auxDataSet = SqlHelp.getDataSetOf(cs);
            }
        }
        else {
            // check if table context is the one for which the table was returned
            tableobj.cursor.newGen();
            SqlHelp.reloadOwnCursor(tableobj.cursor);

            // a table already read by the statement being prepared (pending) is read again under
            // a table object of its own
            if (tableobj.state == tctx.state && !tableobj.pending) {
                tableobj.pending = true;

                if (tctx != null)
                    tctx.state.addTable(tableobj);

                // Restamping keeps a reused entry inside the cache window.
                tableobj.position = generation;
                return tableobj;
            }
            else {
                auxDataSet = tableobj.getAuxDataSet();
                cs = tableobj.cursor;
                // An entry owned by no state is released before its cursor and data set are taken
                // over.
                if (tableobj.state == null)
                    tableobj.release(false);
            }
        }

        // a cursor that the statement reads already gives way to a cursor of its own
        if (tctx != null && inUse(tctx.state, cs))
            cs = SqlHelp.openOwnCursor(con, tableName);

        Column[] columns = cs.getColumns();

        ColumnInfo[] cols = new ColumnInfo[columns.length];

        for (int i = 0; i < cols.length; i++)
            cols[i] = new ColumnInfo(null, columns[i], i, 0);

        tableobj = new TableObj(con, null, table.name, cs, auxDataSet, t, cols, 0);
        // The schema stored here is the table's explicit schema, or else the context default.
        tableobj.keyColumn = table.schema != null ? table.schema : schema1;
        tableobj.name = tableName;

        if (tctx != null) {
            tableobj.state = tctx.state;
            tableobj.state.stale = false;
            tctx.state.addTable(tableobj);
        }

        // Every new TableObj is appended to the cache, including those opened with no target
        // context.
        addToCache(tableobj);
        tableobj.position = generation;
        return tableobj;
    }

    final boolean indexExists(String tableName, String indexName) {
        return SqlHelp.indexExists(con, tableName, indexName);
    }

    final boolean tableExists(String tableName) {
        return SqlHelp.exists(con, tableName, -32768);
    }

    final void ensureConnected() {
        try {
            con.open();
        } catch (DataSetException ex) {
            QueryError.raiseError3023();
        }
    }

    final void trimCache() {

        TableObj p = tableHead;

        // Once the counter passes 2048, positions are rebased so they stay small. Entries that are
        // not pending go back to 0, and generation restarts at 32, so maxage becomes -32 and every
        // entry survives this trim on age.
        if (generation > 2048) {
            resetGenerations(tableHead);
            generation = CACHE_WINDOW / 2;
        }

        // For example, at generation 100 maxage is 36, so entries last used at generation 36 or
        // later are kept.
        int maxage = generation - CACHE_WINDOW;

        tableHead = pruneCache(tableHead, maxage);
    }

    /**
     * Walks the list linked through detail and returns its new head. An entry stays only if it is
     * not stale, still has an aux data set, and was last used at or after generation maxage. Every
     * other entry is released and unlinked. Every visited entry, kept or dropped, has pending
     * cleared.
     */
    private static final TableObj pruneCache(TableObj p, int maxage) {

        TableObj ret, lastKept;
        ret = p;
        lastKept = null;

        while (p != null) {
            p.pending = false;

            if (!p.stale && p.getAuxDataSet() != null && p.position >= maxage) {
                lastKept = p;
                p = p.detail;
            }
            else {
                p.release(true); // free up resources
                TableObj tmp = p;
                p = p.detail;
                tmp.detail = null;

                // The head entry has no predecessor, so when it is dropped the returned head moves
                // on to the next entry.
                if (lastKept == null)
                    ret = p;
                else
                    lastKept.detail = p;
            }
        }

        return ret;
    }

    final void clearCache() {
        // Every position is at least Integer.MIN_VALUE, so this drops only entries that are stale
        // or have no aux data set.
        tableHead = pruneCache(tableHead, Integer.MIN_VALUE);
    }

    /**
     * Pending entries keep their old position, so a rebase never ages out a table that is in use.
     */
    private static final void resetGenerations(TableObj p) {
        while (p != null) {
            if (!p.pending)
                p.position = 0;

            p = p.detail;
        }
    }

    /**
     * Appends at the tail, so the list runs from oldest to newest insert. The new entry is marked
     * pending until the next prune clears it.
     */
    private final void addToCache(TableObj p) {
        p.pending = true;

        if (tableHead == null)
            tableHead = p;
        else {
            TableObj tail;
            for (tail = tableHead; tail.detail != null; tail = tail.detail)
                ;
            tail.detail = p;
        }
    }

    /**
     * A matching entry that is not pending, not stale and has an aux data set is returned at once.
     * Otherwise the first matching pending entry is returned, which may be stale. Null means no
     * entry has this name.
     */
    /**
     * Whether a table of the statement being prepared (pending, of the state) reads the cursor.
     */
    private final boolean inUse(State state, Cursor cs) {
        for (TableObj p = tableHead; p != null; p = p.detail)
            if (p.pending && p.state == state && p.cursor == cs)
                return true;
        return false;
    }

    private final TableObj findCached(String name) {

        TableObj p,
                bestmatch = null;

        for (p = tableHead; p != null; p = p.detail) {

            // an entry whose data set another connection closed is not taken
            boolean test = p.name.equals(name) && (p.getAuxDataSet() == null || p.getAuxDataSet().isOpen());

            if (!p.pending) {
                if (test && !p.stale && p.getAuxDataSet() != null)
                    return p;
            }
            else {
                if (test && bestmatch == null)
                    bestmatch = p;
            }
        }

        return bestmatch;
    }

    final public String findBestRowId(String table, String def) {
        DataSetAccessor t;
        TableObj tobj;
        ColumnInfo[] cols;

        // Returns the first clustered or autoincrement column, or def when the table is missing or
        // has none.
        t = findCached(table);
        if (t == null) {
            if (!tableExists(table))
                return def;
            else {
                t = openTableObj(null, 0, parseName(table));
                if (t == null)
                    return def;
                else {
                    tobj = t.asTableObj();
                    // The entry cached by openTableObj is left pending, so that flag is cleared
                    // here to let later lookups reuse it and pruning treat it normally.
                    if (tobj != null)
                        tobj.pending = false;
                }
            }
        }
        cols = t.columns;

        for (int i = 0; i < cols.length; i++)
            if (cols[i].column.isClusteredOrAutoIncrement())
                return cols[i].column.getColumnName();

        return def;
    }

    public final void close() {

        // Trimming first releases the aged-out entries; the rest are released below, and the
        // cursors are closed last.
        trimCache();

        for (TableObj t = tableHead; t != null; t = t.detail) {
            t.release(true);
        }

        tableHead = null;
        con = null;
        closeCursors();
    }

    /**
     * Refuses a foreign key of t that cannot work: its columns not as many as the referenced ones or
     * not of their types, or the referenced ones neither the primary key of their table nor a
     * unique key of it.
     */
    private void checkForeignKey(StorageDataSet t, ForeignKeyDescriptor fk) {
        // no columns named and none found (fillReferencedColumns)
        if (fk.referencedColumns != null && fk.referencedColumns.length == 0)
            ValidationException.foreignKeyWithoutKey(fk.name, fk.referencedTableName);
        if (fk.referencingColumns == null || fk.referencedColumns == null ||
            fk.referencedColumns.length != fk.referencingColumns.length)
            ValidationException.foreignKeyColumnMismatch(fk.name);

        StorageDataSet referencedSet = new StorageDataSet();
        referencedSet.setStoreName(fk.referencedTableName);
        referencedSet.setStore(con);
        referencedSet.open();
        try {
            for (int j = 0; j < fk.referencedColumns.length; j++) {
                if (t.getColumn(fk.referencingColumns[j]).getDataType() != referencedSet.getColumn(fk.referencedColumns[j]).getDataType())
                    ValidationException.foreignKeyColumnMismatch(fk.name);
            }

            // the row id column (an INT primary key), or a unique index over just these columns
            boolean key = fk.referencedColumns.length == 1 && referencedSet.getColumn(fk.referencedColumns[0]).isClusteredOrAutoIncrement();
            DirectIndex[] indices = MatrixData.getData(referencedSet).getIndices();
            for (int i = 0; !key && i < indices.length; i++) {
                SortDescriptor sort = indices[i].getSort();
                if (sort != null && sort.isUnique() && sort.getKeys().length == fk.referencedColumns.length) {
                    key = true;
                    for (int j = 0; j < fk.referencedColumns.length; j++) {
                        int k = 0;
                        while (k < sort.getKeys().length && !sort.getKeys()[k].equalsIgnoreCase(fk.referencedColumns[j]))
                            k++;
                        key &= k < sort.getKeys().length;
                    }
                }
            }
            if (!key)
                ValidationException.foreignKeyWithoutKey(fk.name, fk.referencedTableName);
        } finally {
            referencedSet.close();
        }
    }

    /** A key without columns takes those of its referenced table's primary key. */
    private void fillReferencedColumns(ForeignKeyDescriptor fk) {
        if (fk.referencedColumns == null) {
            StorageDataSet referencedSet;
            referencedSet = new StorageDataSet();
            referencedSet.setStoreName(fk.referencedTableName);
            referencedSet.setStore(con);
            referencedSet.open();
            fk.referencedColumns = MatrixData.createReferencedColumns(referencedSet, fk);
            referencedSet.close();
        }
    }

    public DataStoreModel(DataStoreConnection con) {
        this.con = con;
        objInfo = new SqlObjInfo();
        // The user name must be non-null here, unlike in switchUser, which allows null.
        schema = Identifier.fromString(con.getUserName().toUpperCase());
    }
}
