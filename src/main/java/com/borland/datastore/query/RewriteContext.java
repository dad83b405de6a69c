/*
 * Gathers a query's row-filtering pieces while it is compiled, sorted by table slot: filter terms,
 * key terms, column mappings, join terms in mainRef, sort terms and one ANDed residual condition.
 * The add methods fill these, and rewriteConditions copies filters across equality joins. The
 * cursor factories consume the pieces into IndexedQueryCursor, JoinStrategyCursor or
 * MultiJoinCursor objects, clearing what they take so each piece goes to one cursor. reset empties
 * the lists for reuse, while releaseResources returns them to the QueryContext's pools.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class RewriteContext {
    /**
     * The trace methods have empty bodies, so traceCursor has no effect.
     */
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
    ColumnMap[] buffers;
    QueryContext context;
    ExprCompiler owner;
    boolean needsCopy;
    /**
     * Key and filter terms per table slot, indexed by ExprCode.slotOf of each term's kind; each
     * array holds at least five slots.
     */
    ExprList[] keyRefs;
    ExprList[] filterRefs;
    /**
     * Collects terms that are not split by table, used when owner.splitKeys is false.
     */
    ExprList sortRef;
    /**
     * Residual condition; each addCondition ANDs another predicate onto it.
     */
    Expr condition;
    ExprList mainRef;
    Expr joinExpr;
    RowSource[] inputs;        // extra sources added for subquery comparisons

    private final ExprList appendKey( ExprList keys, Expr filter ) {
        if ( keys == null ) {
            keys = context.newExprList();
        }
        keys.add( filter );
        return keys;
    }

    private final ExprList getOrCreate( ExprList[] keys, int index ) {
        if ( keys[ index ] == null ) {
            keys[ index ] = context.newExprList();
        }
        return keys[ index ];
    }

    private final ExprList[] newArray() {
        // At least five slots, even when fewer cursors exist.
        return new ExprList[ Math.max( owner.cursorCount, 5 ) ];
    }

    int columnCount() {
        // Counts the owner's cursors plus each subquery source added by wrapSubquery.
        return owner.cursorCount + ( inputs != null ? inputs.length : 0 );
    }

    /**
     * Turns a quantified subquery predicate into a comparison, opcode 27, against a column
     * reference on the subquery's first column. The subquery is appended to inputs and numbered
     * after the owner's cursors: with two cursors, the first subquery gets position 2 and the next
     * gets 3. Each call grows the array by one.
     */
    ComparisonExpr wrapSubquery( QuantifiedPredicate x ) {
        if ( inputs == null ) {
            inputs = new RowSource[ 1 ];
        } else {
            RowSource[] copy = new RowSource[ inputs.length + 1 ];
            for ( int i = 0; i < inputs.length; i++ )
                copy[ i ] = inputs[ i ];
            inputs = copy;
        }
        inputs[ inputs.length - 1 ] = x.subquery;

        int srcPosition = owner.cursorCount + inputs.length - 1;

        ColumnRefExpr column = new ColumnRefExpr( x.subquery.position, null, null, null, null, 0 );
        ComparisonExpr cmp = new ComparisonExpr( x.position, 27, x.operand, column );

        DataSetAccessor acc = x.subquery.getAccessor();
        column.column = new ColumnInfo( acc.columns[ 0 ] );
        column.kind = ExprCode.forIndex( srcPosition );

        cmp.kind = ExprCode.combine( x.kind, column.kind );
        return cmp;
    }

    //-----------  table cursor factories

    final JoinStrategyCursor createJoin( int type, IndexedQueryCursor left, IndexedQueryCursor right ) {
        // The two-table join takes the current join, sort and residual terms. mainRef and sortRef
        // are then cleared so the next join starts empty, but condition stays.
        JoinStrategyCursor join = new JoinStrategyCursor( context, type, left, right, joinExpr, mainRef, sortRef, condition );
        mainRef = sortRef = null;
        return join;
    }

    final Cursor createJoin( IndexedQueryCursor[] tables ) {
        MultiJoinCursor join = new MultiJoinCursor( context, tables, mainRef, sortRef, condition );
        mainRef = sortRef = null;
        // Unlike the two-table join, the multi-join also consumes the residual condition.
        condition = null;
        return join;
    }

    /**
     * Copies a filter on one side of an equality join to the other side. With join a.x = b.y and
     * filter a.x > 5 in a's slot, it adds b.y > 5 as a new filter term.
     */
    private final void rewriteEquality( ColumnRefExpr left, ColumnRefExpr right, Expr cmp ) {
        try {
            ColumnRefExpr filterLeft = cmp.getLeftSide();

            // copy the filter onto the other side of the equality when it refers to the same column
            if ( ( ! ExprCode.isFlagged( cmp.kind ) )
                    && ( filterLeft.column == left.column ) ) {
                Expr copy = (Expr) cmp.clone();
                copy.setLeft( right );
                // The low eight bits of the copy's kind are replaced by the right column's index,
                // and bit 0x2000000 is set.
                copy.kind = copy.kind & ~0xff;
                copy.kind = copy.kind | ExprCode.indexOf( right.kind ) | 0x2000000;
                addFilterTerm( copy );
            }
        }
        catch ( CloneNotSupportedException err ) {
        }
    }

    private final void pushEquality( Expr eq1, Expr eq2 ) {
        ColumnRefExpr left = eq1.toColumnRef();
        ColumnRefExpr right = eq2.toColumnRef();

        int pos = ExprCode.indexOf( eq1.kind );
        ExprList filters = filterRefs[ pos ];

        if ( ( filters != null ) && ( left != null ) && ( right != null ) ) {
            // A computed column is followed to the column reference it is defined by; if either
            // side is then not a column reference, nothing is copied.
            if ( left.column.expr != null ) {
                left = left.column.expr.toColumnRef();
            }
            if ( right.column.expr != null ) {
                right = right.column.expr.toColumnRef();
            }

            if ( ( left != null ) && ( right != null ) ) {
                for ( int i = 0; i < filters.count; i++ ) {
                    rewriteEquality( left, right, filters.items[ i ] );
                }
            }
        }
    }

    final void rewriteConditions() {
        if ( ( mainRef == null ) || ( mainRef.count <= 0 ) || ( filterRefs == null ) || ( filterRefs.length <= 0 ) ) {
            return;
        }

        // Each binary join term is tried in both directions, so filters on either table cross to
        // the other.
        for ( int i = 0; i < mainRef.count; i++ ) {
            BinaryExpr bin = mainRef.items[ i ].asBinary();
            if ( bin != null ) {
                pushEquality( bin.left, bin.right );
                pushEquality( bin.right, bin.left );
            }
        }
    }

    final IndexedQueryCursor createTableCursor( int index, RowSource source, Cursor iter ) {
        ColumnMap buffer = takeMapping( index );
        DataSetAccessor access = source.getAccessor();
        // the join reads all of the table's columns, in table order, then the computed join
        // columns collected for it, numbered after them
        if ( access.columns != null ) {
            ColumnMap computed = buffer;
            buffer = context.newColumnMap();
            for ( int i = 0; i < access.columns.length; i++ )
                buffer.add( access.columns[ i ] );
            // Computed columns are numbered after the table's columns: with 3 table columns, two
            // computed refs get indexes 3 and 4.
            for ( int i = 0; i < computed.count; i++ ) {
                computed.refs[ i ].index = buffer.count;
                buffer.add( computed.refs[ i ] );
            }
        }
        access.setMapping( buffer );
        IndexedQueryCursor tbl = new IndexedQueryCursor( context, iter,
                takeFilterKeys( index ), buildCondition( index ), buffer, null, index );

        int flags = tbl.computeFlags( context.currentNode.isDeferrable() );
        // Flags are written when the new cursor has some or the accessor already has some, so
        // stale flags are reset to zero.
        if ( flags > 0 || access.getFlags() > 0 ) {
            access.setFlags( flags );
        }
        return tbl;
    }


    /**
     * Takes the source and cursor for the slot from owner.tables and owner.cursors.
     */
    final IndexedQueryCursor createTableCursor( int index, RowSource[] sources ) {
        return createTableCursor( index, owner.tables[ index ], owner.cursors[ index ] );
    }

    //------- cursor factories

    // Return a filtered version of a cursor using our generated filters, or self if no filters can be attached
    final Cursor createCursorOrSelf( int index, RowSource source ) {
        IndexedQueryCursor cursor;
        DataSetAccessor access = source.getAccessor();
        if ( hasFilter( index ) ) {
            // Unlike createTableCursor, no column map is given and the residual condition goes in
            // the next argument; condition is left set.
            cursor = new IndexedQueryCursor( context,
                    owner.cursors[ index ],
                    takeFilterKeys( index ), buildCondition( index ), null,
                    condition, index );
            int flags = cursor.computeFlags( context.currentNode.isDeferrable() );
            if ( flags > 0 || access.getFlags() > 0 ) {
                access.setFlags( flags );
            }
        }
        else {
            // Without filters, the owner's cursor is returned as is and any flags on the accessor
            // are cleared.
            if ( access.getFlags() > 0 ) {
                access.setFlags( 0 );
            }
            return owner.cursors[ index ];
        }
        return cursor;
    }

    private final Expr buildCondition( int index ) {
        // The slot's key terms are combined by FilterBuilder.build and stay in keyRefs, unlike
        // filter terms, which takeFilterKeys removes.
        ExprList terms = keyRefs == null ? null : keyRefs[ index ];
        return terms != null
                ? FilterBuilder.build( context, true, null, terms )
                : null;
    }

    private final ColumnMap takeMapping( int index ) {
        // The slot's mapping is removed so that it goes to one cursor; a fresh map is used when
        // none was collected.
        ColumnMap cols = null;
        if ( buffers != null ) {
            cols = buffers[ index ];
            buffers[ index ] = null;
        }
        if ( cols == null ) {
            cols = context.newColumnMap();
        }
        return cols;
    }

    private final ExprList takeFilterKeys( int index ) {
        return takeKeys( filterRefs, index );
    }

    private ExprList takeKeys( ExprList[] refs, int index ) {
        ExprList result = refs == null ? null : refs[ index ];
        if ( result != null ) {
            // An empty list yields null and is left in its slot; a non-empty one is removed from
            // the array.
            if ( result.count == 0 )
                result = null;
            else
                refs[ index ] = null;
        }
        return result;
    }

    private final boolean hasFilter( int ordinal ) {
        // A residual condition counts as a filter for every slot.
        return hasKeys( filterRefs, ordinal ) ||
                hasKeys( keyRefs, ordinal ) ||
                condition != null;
    }

    private boolean hasKeys( ExprList[] keysByTable, int index ) {
        return keysByTable != null && keysByTable[ index ] != null && keysByTable[ index ].count > 0;
    }

    private final void release( ExprList keys ) {
        if ( keys != null ) {
            keys.clear();
        }
    }

    private final void releaseAll( ExprList[] keys ) {
        if ( keys != null ) {
            for ( int i = 0; i < keys.length; i++ ) {
                release( keys[ i ] );
            }
        }
    }

    final void reset() {
        // reset clears lists in place and drops the column maps; releaseResources instead returns
        // lists and maps to the context.
        joinExpr = condition = null;
        inputs = null;
        buffers = null;
        release( mainRef );
        release( sortRef );
        releaseAll( filterRefs );
        releaseAll( keyRefs );
    }

    private final void freeBuffers( ColumnMap[] refs ) {
        if ( refs != null ) {
            for ( int i = 0; i < owner.cursorCount; i++ ) {
                refs[ i ] = context.releaseColumnMap( refs[ i ] );
            }
        }
    }

    private final void freeAll( ExprList[] keys ) {
        if ( keys != null ) {
            for ( int i = 0; i < owner.cursorCount; i++ ) {
                context.releaseList( keys[ i ] );
            }
        }
    }

    final void releaseResources() {
        context.releaseList( mainRef );
        context.releaseList( sortRef );
        freeAll( filterRefs );
        freeAll( keyRefs );
        freeBuffers( buffers );
    }

    // adds a column to the mapping of the table it belongs to
    void addRef( ColumnInfo column ) {
        if ( buffers == null )
            buffers = new ColumnMap[ Math.max( owner.cursorCount, 5 ) ];
        ColumnMap buffer = buffers[ column.slot ];
        if ( buffer == null ) {
            buffer = context.newColumnMap();
            buffers[ column.slot ] = buffer;
        }
        buffer.add( column );
    }

    void addCondition( Expr pred ) {
        if ( condition == null ) {
            condition = pred;
        }
        else {
            int flags = condition.kind;
            // The kind of the AND built by makeAnd is overwritten with both parts' kinds combined.
            condition = context.queryPlan.makeAnd( 0, condition, pred );
            condition.kind = ExprCode.combine( flags, pred.kind );
        }
    }

    void addKeyTerm( Expr pred ) {
        // When owner.splitKeys is off, key and filter terms are not sorted by table but collected
        // in sortRef.
        if ( !owner.splitKeys ) {
            addSortTerm( pred );
        }
        else {
            int index = ExprCode.slotOf( pred.getKind() );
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
            int index = ExprCode.slotOf( pred.getKind() );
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
        if ( !split ) {
            // An unsplit comparison is first passed through splitComparison with this context.
            pred = pred.splitComparison( this );
        }
        mainRef = appendKey( mainRef, pred );
    }

    RewriteContext( QueryContext context, ExprCompiler owner ) {
        this.context = context;
        this.owner = owner;
    }
}
