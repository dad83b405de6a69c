/*
 * Runs an INSERT whose rows come from another row source; source is the table receiving rows and
 * target is the row producer. bind checks column counts and duplicates, replaces a view with its
 * base table, puts the producer's columns in table order and wraps mismatched types in
 * conversions. evaluate opens the producer once, copies it to a temporary table when it is not a
 * table, checks any view condition and appends the rows. It records the row count and hands out
 * generated keys through getCursor.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.MatrixData;

class InsertQueryStatement extends SqlStatement
{
    /**
     * Column references naming insert-table columns in the order given; bind sets this to null
     * once the producer is in table order.
     */
    Expr[] values;
    Expr[] columns;
    RowSource target;
    RowSource source;
    boolean returnGeneratedKeys;
    /**
     * Generated keys from the last evaluate; getCursor hands them out once.
     */
    Cursor generatedKeys;
    /**
     * The producer's opened cursor, kept across evaluations.
     */
    Cursor resultCursor;
    long rowCount;
    /**
     * Set only when the insert table is a view with a condition; evaluate then checks every
     * incoming row.
     */
    RowConstraintChecker rowChecker;

    Expr[] getSubExprs() {
        return columns;
    }

    void writeSql( SqlWriter buff, int flags ) {
        buff.appendToken( 103 );
        buff.appendToken( 104 );
        source.writeSql( buff, 0 );
        // The optional column list is written between tokens 13 and 14, with token 11 between
        // entries.
        if ( values != null ) {
            buff.appendToken( 13 );
            for ( int i = 0; i < values.length; i++ ) {
                if ( i > 0 ) buff.appendToken( 11 );
                values[ i ].writeSql( buff, 0 );
            }
            buff.appendToken( 14 );
        }
        target.writeSql( buff, 0 );
    }

    void evaluate( QueryContext env ) {
        rowCount = 0;

        env.markStarted();
        env.callingState.lockTableObjects( true );

        TableObj dest = source.getAccessor().getTable();

        // The row cursor is opened only on the first evaluation and reused on later runs. A cursor
        // that is not a table is materialized first, on every run.
        if ( resultCursor == null ) {
            target.addTables( env.callingState );
            dest.restrictFlags( 160 );
            target.setMode( -999 );
            resultCursor = target.open( env, true );
        }
        env.callingState.lockTables( env, 1, dest.getDataSet(), 2 );
        Cursor src = resultCursor.isTable() ? resultCursor.prepare() : ((SessionContext) env).sqlHelp.makeTempTable( resultCursor, false, true, false, 0, 0 );
        try {
            // check the incoming rows against the view's constraint
            if ( rowChecker != null )
                rowChecker.checkAll( src );

            // hasListener is computed at bind time from the insert table's auxiliary data set.
            if ( hasListener ) {
                env.callingState.lockTableObjects( false );
            }
            if ( returnGeneratedKeys ) {
                generatedKeys = SqlHelp.getGeneratedKeysCursor( env.connection, generatedKeys, dest.cursor, -1L );
            }
            rowCount = 1;
            // append returns the number of rows added; that value replaces the provisional 1 and
            // is added to the context's counter.
            rowCount = ((SessionContext) env).sqlHelp.append( dest.getName(), src, generatedKeys );

            env.addEvalCounter( rowCount );
        } finally {
            // Done with the source iterator
            src.close();
        }
    }

    Cursor getCursor() {
        // Hands over the keys cursor and clears the field, so a second call returns null until the
        // next evaluate.
        Cursor result = generatedKeys;
        generatedKeys = null;
        return result;
    }

    long getOffset() {
        return rowCount;
    }

    Cursor getResultCursor() {
        return generatedKeys;
    }

    String[] getColumnNames() {
        TableRef spec = source.getSpec();

        // Names come from the explicit column list if there is one, else from the binding's column
        // names, else from the insert table's columns; with values (b, a) the result is {b, a}
        // whatever the table order.
        int count = values != null ? values.length :
                source.binding == null ? ( (DataSetAccessor) spec.tableObj ).columns.length :
                        source.binding.columns.length;
        String[] result = new String[ count ];

        for ( int i = 0; i < count; i++ ) {
            if ( values != null )
                result[ i ] = values[ i ].toColumnRef().baseOperand.toString();
            else if ( source.binding != null )
                result[ i ] = source.binding.columns[ i ];
            else
                result[ i ] = ((DataSetAccessor) spec.tableObj).columns[ i ].column.getColumnName();
        }
        return result;
    }

    Expr bind( PlanBuilder typeContext, int pass ) {
        // Pass -12 stops after the superclass bind.
        super.bind( typeContext, pass );
        if ( pass == -12 )
            return this;

        // The insert table is bound with -10, the column list with -6 and the producer with -7,
        // all while the insert table's state is pushed; the popState below must pair with this
        // push.
        typeContext.pushState( source, -7 );
        source = source.bindSource( typeContext, false, false, -10 );
        typeContext.matched = true;
        bindAll( values, typeContext, -6 );

        target = target.bindSource( typeContext, false, false, -7 );
        typeContext.popState( source, -7 );

        DataSetAccessor srcAccess = source.getAccessor();
        DataSetAccessor dstAccess = target.getAccessor();

        // An explicit list must match the producer's column count; without a list, the insert
        // table's column count must match. Either mismatch raises 3065.
        if ( values != null ) {
            if ( values.length != dstAccess.columns.length )
                QueryError.raiseError3065( position, 55 );
            valueFlags(); // check if any dupes

        }
        else if ( srcAccess.columns.length != dstAccess.columns.length )
            QueryError.raiseError3065( position, 55 );

        checkAccessFor( typeContext, source, 16 );

        // Order matters here. resolveSource may swap a view for its base table and fill values,
        // reshapeValues then reorders the producer by values, and bindTargetColumns needs the
        // producer in table order.
        resolveSource( typeContext );
        reshapeValues( typeContext );
        bindTargetColumns( typeContext );
        // This is read after resolveSource, so for a view it reflects the base table.
        hasListener = MatrixData.hasEditListener( source.getAccessor().getTable().getAuxDataSet() );
        return this;
    }

    // turns values[] into selectExprs that are ordered like the columns of the insert table
    private final void reshapeValues( PlanBuilder typeContext ) {
        if ( values == null )
            return;

        int srcCount = ( (DataSetAccessor) source.getAccessor() ).columns.length;
        int valuesCount = values.length;
        // When every table column is named in table order, such as (a, b, c) on a table a, b, c,
        // the producer already lines up and needs no remapping.
        if ( srcCount == valuesCount && valuesMatchPositions( valuesCount )
        ) {
            // named columns are already in table order
            values = null;
            return;
        }

        // Reuses the producer when it is already a select plan; otherwise it is wrapped in one so
        // its expressions can be moved.
        SelectPlan srcPlan = target.asPlan();

        if ( srcPlan == null ) {
            srcPlan = createValueMapping( typeContext );
        }

        Expr[] result = new Expr[ srcCount ];
        ColumnInfo[] newCols = new ColumnInfo[ srcCount ];
        DataSetAccessor dest = target.getAccessor();

        // Each value's expression moves to the slot of the column it names. For table (a, b, c)
        // with values (c, a), select expression 0 goes to slot 2 and expression 1 to slot 0, and
        // slot 1 stays null in both arrays.
        for ( int i = 0; i < valuesCount; i++ ) {
            int dstPos = values != null ? values[ i ].toColumnRef().column.index : i;

            result[ dstPos ] = srcPlan.selectExprs[ i ];
            newCols[ dstPos ] = new ColumnInfo( dest.columns[ i ] );
        }
        srcPlan.selectExprs = result;
        srcPlan.cols = new DataSetAccessor( Identifier.TABLE_SENTINEL, srcPlan, typeContext.currentToken(), newCols );
        values = null;
    }

    /**
     * True only when values[i] names column i for every i below valuesCount; (b, a, c) fails at i
     * = 0.
     */
    private final boolean valuesMatchPositions( int valuesCount ) {
        boolean valuesFit = true;
        for ( int i = 0; i < valuesCount; i++ ) {
            if ( i != ( values != null ? values[ i ].toColumnRef().column.index : i ) ) {
                valuesFit = false;
                break;
            }
        }
        return valuesFit;
    }

    // makes a select over the target with one aliased column reference per target column; bound,
    // it becomes the row source
    private final SelectPlan createValueMapping( PlanBuilder typeContext ) {
        DataSetAccessor dstAccess = target.getAccessor();

        SelectPlan srcPlan;
        srcPlan = typeContext.factory.create( 0, false, null, null, null, null, null, null ).asPlan();
        srcPlan.sources = new RowSource[]{ target };
        srcPlan.selectExprs = new Expr[ dstAccess.columns.length ];
        for ( int i = 0; i < srcPlan.selectExprs.length; i++ ) {
            Expr columnRef = typeContext.factory.create( 0, ((QueryNode) dstAccess.columns[ i ]).name, null, null, null, 0 );
            srcPlan.selectExprs[ i ] = typeContext.factory.create( 0, columnRef, (Identifier) null );
        }
        // target is replaced by the bound mapping before its plan is returned, so callers see the
        // same producer either way.
        target = srcPlan.bindSource( typeContext, false, false, -7 );
        return target.asPlan();
    }

    // binds all source columns to applicable target columns, adding conversion expressions as necessary
    private void bindTargetColumns( PlanBuilder typeContext ) {
        DataSetAccessor srcAccess = source.getAccessor();
        SelectPlan srcPlan = target.asPlan();
        DataSetAccessor dstAccess = target.getAccessor();

        int destColumnIndex = 0;
        int srcCount = srcAccess.columns.length;
        for ( int i = 0; i < srcCount; ) {

                // Here sourceRef is the insert table's column i and destRef is the producer's
                // output column i.
                ColumnInfo sourceRef = srcAccess.columns[ i ];
                ColumnInfo destRef = dstAccess.columns[ i ];

            if ( destRef == null ) {
                // no value supplied for this column: select the column itself
                Expr columnRef = typeContext.factory.create( 0, Expr.defaultExpr( typeContext.context, sourceRef ), (Identifier) null );
                srcPlan.selectExprs[ i ] = columnRef.bind( typeContext, sourceRef.type.typeCode );
                columnRef.asColumnAliasNode().info.copyFrom( sourceRef.type );
            } else {
                if ( srcPlan != null ) {
                    srcPlan.selectExprs[ i ].applyColumn( sourceRef, true );
                }
                if ( ! sourceRef.type.isCompatible( destRef.type ) ) {
                    QueryError.raiseError3014( position, sourceRef.type.describe(), destRef.type.describe() );
                } else {
                    // add a conversion when kind or scale differ
                    if ( ( sourceRef.type.typeCode != destRef.type.typeCode ) || ( sourceRef.type.scale != destRef.type.scale ) ) {
                        if ( srcPlan == null ) {
                            // A producer that is not yet a select plan gets the aliased mapping
                            // first, so there is an expression to wrap.
                            srcPlan = createValueMapping( typeContext );
                        }
                        ColumnAliasNode destCache = srcPlan.selectExprs[ i ].asSelf();
                        // castIfNeeded receives both column types, and the alias info is then set
                        // to the insert table column's type.
                        destCache.expr = destCache.expr.castIfNeeded( typeContext, destRef.type, sourceRef.type );
                        destCache.info.copyFrom( sourceRef.type );
                    }
                }
            }
            i++;
        }
    }

    /**
     * Places plan.selectExprs[i] at the index of the column that values[i] names, sizes the array
     * to the insert table's width and clears values.
     */
    private final void remapValues( SelectPlan plan ) {
        Expr[] copy = new Expr[ ( (DataSetAccessor) source.getAccessor() ).columns.length ];
        for ( int i = 0; i < values.length; i++ )
            copy[ values[ i ].toColumnRef().column.index ] = plan.selectExprs[ i ];
        values = null;
        plan.selectExprs = copy;
    }

    // Values can be provided for each column only once; this verifies this.
    // This method also has the side affect of marking all the columns that are to be updated.
    byte[] valueFlags() {
        // The result has one entry per insert-table column, set to 1 where a value names it. A
        // variant reference raises 3017, and a column named twice raises 3021 at its second
        // mention; (a, c, a) fails on the third entry.
        byte[] copy = new byte[ ( (DataSetAccessor) source.getAccessor() ).columns.length ];

        for ( int i = 0; i < values.length; i++ ) {
            ColumnRefExpr srcRef = values[ i ].toColumnRef();
            if ( srcRef.isVariantRef() )
                QueryError.raiseError3017( srcRef.position );
            if ( copy[ srcRef.column.index ] > 0 )
                QueryError.raiseError3021( srcRef.position );
            copy[ srcRef.column.index ] = 1;
        }
        return copy;
    }

    void resolveSource( PlanBuilder qb ) {

        // If no table is found for the insert target, 3105 is raised with the binding's schema and
        // name.
        TableRef spec = source.findSpec( false );
        TableRef binding = source.binding;
        if ( spec == null )
            QueryError.raiseError3105( position, binding.schema, binding.name );
        // With no binding, or when writtenPlan returns null, source and values stay as they are.
        SelectPlan plan = binding != null ? binding.writtenPlan( position ) : null;
        if ( plan != null ) {
            Expr cond = plan.resolve( qb, false, true );
            // The insert table is a view here. Its base source replaces it, and the view's
            // condition (WITH CHECK OPTION) becomes the row checker.
            if ( binding.checkOption )
                cond = plan.havingExpr;
            source = plan.sources[ 0 ];
            spec = source.resolveRef();
            TableObj table = spec.tableObj;
            if ( cond != null ) {
                rowChecker = new RowConstraintChecker( qb.context, binding, position, table.cursor, cond );
            }
            // Each output column of the view is replaced by the base-table column its select
            // expression refers to, so later steps work on base columns.
            ColumnInfo[] columns = ( (DataSetAccessor) plan.getOutput() ).columns;
            for ( int i = 0; i < plan.selectExprs.length; i++ ) {
                columns[ i ] = SelectPlan.columnOf( plan.selectExprs[ i ] ).column;
            }
            // Without a column list, one reference is built per view column, already pointing at
            // its base column, so the insert names every column in view order.
            if ( values == null ) {
                values = new Expr[ columns.length ];
                for ( int i = 0; i < values.length; i++ ) {
                    ColumnInfo ref = columns[ i ];
                    ColumnRefExpr sref = qb.factory.create( 0, ((QueryNode) ref).name, spec.schema, spec.name, null, 0 ).toColumnRef();
                    sref.column = ref;
                    values[ i ] = sref;
                }
            } else {
                for ( int i = 0; i < values.length; i++ ) {
                    values[ i ].collectColumns( columns );
                }
            }
        }
    }

    boolean isAggregate() {
        return rowCount > 0;
    }

    boolean isRowDependent() {
        return true;
    }

    InsertQueryStatement( int tp, RowSource src, ExprList values, RowSource tgt, ExprList columns, boolean retain ) {
        super( tp );
        source = src;
        this.values = ExprList.toArray( values );
        this.target = tgt;
        this.returnGeneratedKeys = retain;
    }
}
