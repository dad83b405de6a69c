/*
 * Passes writing, evaluation, column collection, reference shifting and column application
 * straight to the wrapped operand. Its one extra step is to keep a copy of the frame's type in
 * typeInfo after binding.
 */
package com.borland.datastore.query;

/**
 * Wraps another expression and keeps a copy of the type it resolved to.
 */
class ColumnState extends Expr {
    ExprCode typeInfo;
    Expr operand;

    ColumnState getColumnState() {
        return this;
    }

    void writeSql( SqlWriter buff, int flags ) {
        operand.writeSql( buff, 0 );
    }

    void evaluate( QueryContext env ) {
        operand.evaluate( env );
    }

    void collectColumns( ColumnInfo[] values ) {
        operand.collectColumns( values );
    }

    void shiftColumnRefs( int mode ) {
        operand.shiftColumnRefs( mode );
    }

    Expr bind( PlanBuilder ctx, int level ) {
        ExprCode previous = ctx.currentFrame();
        operand = operand.bind( ctx, level );
        // The copy is taken after the operand binds, so it reflects the frame fetched before the
        // call as it stands afterwards; typeInfo is created in the constructor, so it is never
        // null here.
        typeInfo.copyFrom( previous );
        kind = previous.flags;
        return this;
    }

    void applyColumn( ColumnInfo col, boolean onAlt ) {
        operand.applyColumn( col, onAlt );
    }

    ColumnState( int pos, Expr operand ) {
        super( pos );
        this.operand = operand;
        typeInfo = new ExprCode();
    }
}
