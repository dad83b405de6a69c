/*
 * Acts as the row value source for a check expression. checkAll or checkRow registers it with the
 * QueryContext, column references read from the current cursor row by index, and a false result
 * raises error 3106 naming the table.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Variant;

// Evaluates a view's check condition against every row of a cursor.
class RowConstraintChecker implements RowValueSource {

    private Cursor cursor;
    private int column;
    private Expr checkExpr;
    private TableRef table;
    QueryContext context;

    // doesn't support aggregate fetch
    public Variant getAggValue( int index ) {
        return null;
    }

    public Variant getValue( ColumnInfo ref ) {
        return cursor.getValue( ref.index );
    }

    private void evaluateCheck() {
        checkExpr.evaluate( context );
        if ( ! context.current.getBoolean() )
            QueryError.raiseError3106( column, table.name, table.schema );
    }

    final void checkAll( Cursor src ) {
        cursor = src;
        // An empty cursor checks nothing. After all rows pass, the cursor is moved back to its
        // first row so the caller can read it from the start.
        if ( src.first() ) {
            context.setCurrentAgg( this );
            do {
                evaluateCheck();
            } while ( src.next() );
            src.first();
        }
    }

    final void checkRow( long rowid ) {
        // Checks one row, reached by internal row id on the cursor last set by the constructor or
        // by checkAll.
        cursor.goToInternalRow( rowid );
        context.setCurrentAgg( this );
        evaluateCheck();
    }

    RowConstraintChecker( QueryContext environ, TableRef table, int errColumn,
                          Cursor iter, Expr check ) {
        context = environ;
        this.table = table;
        column = errColumn;
        checkExpr = check;
        cursor = iter;
    }
}
