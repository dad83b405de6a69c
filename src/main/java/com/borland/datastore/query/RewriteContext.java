package com.borland.datastore.query;

import com.borland.datastore.Cursor;

/**
 * Collects join, filter and sort terms per table slot while planning and hands them to the cursors
 * it builds. The take methods clear a slot, so each term set goes to one cursor.
 */
class RewriteContext {
    private static void traceNamedCursor( String msg, Cursor cursor ) {
    }

    private static void traceCursorNamed( Cursor cursor, String msg ) {
    }

    static void traceCursor( Cursor cursor ) {
        traceCursorNamed( cursor, "" );
    }

    static void traceCursorX( Cursor cursor ) {
    }

    // per-table column mappings
    ColumnMapping[] buffers;
    QueryContext context;
    ExprCompiler owner;
    boolean needsCopy;
    JoinKeys[] keyRefs;
    JoinKeys[] filterRefs;
    JoinKeys sortRef;
    Expr condition;
    JoinKeys mainRef;
    Expr joinExpr;
    Schema[] inputs;        // extra sources added for subquery comparisons

    private final JoinKeys appendKey( JoinKeys keys, Expr filter ) {
        if ( keys == null ) {
            keys = context.newJoinKeys();
        }
        keys.add( filter );
        return keys;
    }

    private final JoinKeys getOrCreate( JoinKeys[] keys, int index ) {
        if ( keys[ index ] == null ) {
            keys[ index ] = context.newJoinKeys();
        }
        return keys[ index ];
    }

    private final JoinKeys[] newArray() {
        // There are always at least 5 slots, indexed by table slot.
        return new JoinKeys[ Math.max( owner.count, 5 ) ];
    }

    int columnCount() {
        return owner.count + ( inputs != null ? inputs.length : 0 );
    }

    /**
     * Adds the subquery as an extra input and compares the operand with its first column. Example:
     * with 3 tables and a second subquery, srcPosition = 3 + 2 - 1 = 4.
     */
    ComparisonExpr wrapSubquery( QuantifiedPredicate x ) {
        if ( inputs == null ) {
            inputs = new Schema[ 1 ];
        } else {
            Schema[] copy = new Schema[ inputs.length + 1 ];
            for ( int i = 0; i < inputs.length; i++ )
                copy[ i ] = inputs[ i ];
            inputs = copy;
        }
        inputs[ inputs.length - 1 ] = x.subquery;

        int srcPosition = owner.count + inputs.length - 1;

        ColumnSource column = new ColumnSource( x.subquery.position, null, null, null, null, 0 );
        ComparisonExpr cmp = new ComparisonExpr( x.position, 27, x.operand, column );

        DataSetAccessor acc = x.subquery.getAccessor();
        column.column = new ColumnRef( acc.columns[ 0 ] );
        column.exprType = TypeInfo.forIndex( srcPosition );

        cmp.exprType = TypeInfo.combine( x.exprType, column.exprType );
        return cmp;
    }

    //-----------  table cursor factories

    final JoinCursor3 createJoin( int type, TableCursor left, TableCursor right ) {
        // The join consumes the join and sort keys; they are cleared so the next join starts
        // empty. condition is kept here but cleared by the array form.
        JoinCursor3 join = new JoinCursor3( context, type, left, right, joinExpr, mainRef, sortRef, condition );
        mainRef = sortRef = null;
        return join;
    }

    final Cursor createJoin( TableCursor[] tables ) {
        JoinSupport join = new JoinSupport( context, tables, mainRef, sortRef, condition );
        mainRef = sortRef = null;
        condition = null;
        return join;
    }

    /**
     * For a join term left = right, an unflagged filter on left's column is cloned onto right. Its
     * low 8 bits are replaced by right's index and bit 0x2000000 is set. If cloning is not
     * supported, the filter is not copied.
     */
    private final void rewriteEquality( ColumnSource left, ColumnSource right, Expr cmp ) {
        try {
            ColumnSource filterLeft = cmp.getLeftSide();

            // copy the filter onto the other side of the equality when it refers to the same column
            if ( ( ! TypeInfo.isFlagged( cmp.exprType ) )
                    && ( filterLeft.column == left.column ) ) {
                Expr copy = (Expr) cmp.clone();
                copy.setLeft( right );
                copy.exprType = copy.exprType & ~0xff;
                copy.exprType = copy.exprType | TypeInfo.indexOf( right.exprType ) | 0x2000000;
                copy.setLeft( context.compileContext );
                addFilterTerm( copy );
            }
        }
        catch ( CloneNotSupportedException err ) {
        }
    }

    private final void pushEquality( Expr eq1, Expr eq2 ) {
        ColumnSource left = eq1.toColumnRef();
        ColumnSource right = eq2.toColumnRef();

        // Runs only when eq1's table already has filters. Origin columns are followed so that
        // filters reach the base columns.
        int pos = TypeInfo.indexOf( eq1.exprType );
        JoinKeys filters = filterRefs[ pos ];

        if ( ( filters != null ) && ( left != null ) && ( right != null ) ) {
            if ( left.column.origin != null ) {
                left = left.column.origin.toColumnRef();
            }
            if ( right.column.origin != null ) {
                right = right.column.origin.toColumnRef();
            }

            if ( ( left != null ) && ( right != null ) ) {
                for ( int i = 0; i < filters.count; i++ ) {
                    rewriteEquality( left, right, filters.exprs[ i ] );
                }
            }
        }
    }

    final void rewriteConditions() {
        // Returns early when there are no join terms or no filters to copy.
        if ( ( mainRef == null ) || ( mainRef.count <= 0 ) || ( filterRefs == null ) || ( filterRefs.length <= 0 ) ) {
            return;
        }

        for ( int i = 0; i < mainRef.count; i++ ) {
            BinaryExpr bin = mainRef.exprs[ i ].asBinary();
            if ( bin != null ) {
                // Each equality is pushed both ways, so filters on either side are copied to the
                // other.
                pushEquality( bin.left, bin.right );
                pushEquality( bin.right, bin.left );
            }
        }
    }

    /**
     * Takes over the table's mapping and filter keys. Flags are written when nonzero, or to clear
     * older nonzero flags.
     */
    final TableCursor createTableCursor( int index, Schema source, Cursor iter ) {
        ColumnMapping buffer = takeMapping( index );
        DataSetAccessor access = source.getAccessor();
        access.setMapping( buffer );
        TableCursor tbl = new TableCursor( context, iter,
                takeFilterKeys( index ), buildCondition( index ), buffer, null, index );

        int flags = tbl.computeFlags( context.currentNode.isDeferrable() );
        if ( flags > 0 || access.getFlags() > 0 ) {
            access.setFlags( flags );
        }
        return tbl;
    }


    final TableCursor createTableCursor( int index, Schema[] sources ) {
        return createTableCursor( index, owner.schemas[ index ], owner.cursors[ index ] );
    }

    //------- cursor factories

    // Return a filtered version of a cursor using our generated filters, or self if no filters can be attached
    final Cursor createCursorOrSelf( int index, Schema source ) {
        TableCursor cursor;
        DataSetAccessor access = source.getAccessor();
        if ( hasFilter( index ) ) {
            cursor = new TableCursor( context,
                    owner.cursors[ index ],
                    takeFilterKeys( index ), buildCondition( index ), null,
                    condition, index );
            int flags = cursor.computeFlags( context.currentNode.isDeferrable() );
            if ( flags > 0 || access.getFlags() > 0 ) {
                access.setFlags( flags );
            }
        }
        else {
            // With no filters, the raw cursor is returned and any stale access flags are reset to
            // 0.
            if ( access.getFlags() > 0 ) {
                access.setFlags( 0 );
            }
            return owner.cursors[ index ];
        }
        return cursor;
    }

    private final Expr buildCondition( int index ) {
        JoinKeys terms = keyRefs == null ? null : keyRefs[ index ];
        return terms != null
                ? FilterBuilder.build( context, true, null, terms )
                : null;
    }

    private final ColumnMapping takeMapping( int index ) {
        ColumnMapping cols = null;
        if ( buffers != null ) {
            cols = buffers[ index ];
            buffers[ index ] = null;
        }
        if ( cols == null ) {
            cols = context.newMapping();
        }
        return cols;
    }

    private final JoinKeys takeFilterKeys( int index ) {
        return takeKeys( filterRefs, index );
    }

    /**
     * An empty key set counts as none and is left in place. A non-empty one is removed so it is
     * handed out only once.
     */
    private JoinKeys takeKeys( JoinKeys[] refs, int index ) {
        JoinKeys result = refs == null ? null : refs[ index ];
        if ( result != null ) {
            if ( result.count == 0 )
                result = null;
            else
                refs[ index ] = null;
        }
        return result;
    }

    private final boolean hasFilter( int ordinal ) {
        return hasKeys( filterRefs, ordinal ) ||
                hasKeys( keyRefs, ordinal ) ||
                condition != null;
    }

    private boolean hasKeys( JoinKeys[] keysByTable, int index ) {
        return keysByTable != null && keysByTable[ index ] != null && keysByTable[ index ].count > 0;
    }

    private final void release( JoinKeys keys ) {
        if ( keys != null ) {
            keys.release();
        }
    }

    private final void releaseAll( JoinKeys[] keys ) {
        if ( keys != null ) {
            for ( int i = 0; i < keys.length; i++ ) {
                release( keys[ i ] );
            }
        }
    }

    /**
     * Releases key sets through release and drops the mappings. releaseResources instead returns
     * keys and mappings to the context.
     */
    final void reset() {
        joinExpr = condition = null;
        inputs = null;
        buffers = null;
        release( mainRef );
        release( sortRef );
        releaseAll( filterRefs );
        releaseAll( keyRefs );
    }

    private final void freeBuffers( ColumnMapping[] refs ) {
        if ( refs != null ) {
            for ( int i = 0; i < owner.count; i++ ) {
                refs[ i ] = context.freeMapping( refs[ i ] );
            }
        }
    }

    private final void freeAll( JoinKeys[] keys ) {
        if ( keys != null ) {
            for ( int i = 0; i < owner.count; i++ ) {
                context.freeKeys( keys[ i ] );
            }
        }
    }

    final void releaseResources() {
        context.freeKeys( mainRef );
        context.freeKeys( sortRef );
        freeAll( filterRefs );
        freeAll( keyRefs );
        freeBuffers( buffers );
    }

    // adds a column to the mapping of the table it belongs to
    void addRef( ColumnRef column ) {
        // The array is created lazily, with one mapping per table slot created on first use.
        if ( buffers == null )
            buffers = new ColumnMapping[ Math.max( owner.count, 5 ) ];
        ColumnMapping buffer = buffers[ column.tableIndex ];
        if ( buffer == null ) {
            buffer = context.newMapping();
            buffers[ column.tableIndex ] = buffer;
        }
        buffer.add( column );
    }

    void addCondition( Expr pred ) {
        if ( condition == null ) {
            condition = pred;
        }
        else {
            // Further conditions are ANDed. The result's exprType combines the types of both
            // terms.
            int flags = condition.exprType;
            condition = context.queryPlan.makeAnd( 0, condition, pred );
            condition.exprType = TypeInfo.combine( flags, pred.exprType );
        }
    }

    void addKeyTerm( Expr pred ) {
        // When the owner does not split keys, key and filter terms go to the shared sort list
        // instead of per-table slots.
        if ( !owner.splitKeys ) {
            addSortTerm( pred );
        }
        else {
            int index = TypeInfo.slotOf( pred.typeKey() );
            if ( keyRefs == null ) {
                keyRefs = newArray();
            }
            getOrCreate( keyRefs, index ).add( pred );
        }
    }

    void addFilterTerm( Expr pred ) {
        if ( !owner.splitKeys ) {
            addSortTerm( pred );
        }
        else {
            int index = TypeInfo.slotOf( pred.typeKey() );
            if ( filterRefs == null ) {
                filterRefs = newArray();
            }
            getOrCreate( filterRefs, index ).add( pred );
        }
    }

    void addSortTerm( Expr pred ) {
        sortRef = appendKey( sortRef, pred );
    }

    void addJoinCondition( ComparisonExpr pred, boolean split ) {
        // Comparisons that are not yet split are split before being added.
        if ( !split ) {
            pred = pred.splitComparison( this );
        }
        mainRef = appendKey( mainRef, pred );
    }

    RewriteContext( QueryContext context, ExprCompiler owner ) {
        this.context = context;
        this.owner = owner;
    }
}
