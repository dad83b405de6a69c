package com.borland.datastore.query;

/**
 * Wraps another expression and keeps a copy of the type it resolved to.
 */
class ColumnState extends Expr {
    TypeInfo typeInfo;
    Expr operand;

    ColumnState asColumnState() {
        return this;
    }

    void emit( CodeBuffer buff, int flags ) {
        operand.emit( buff, 0 );
    }

    void evaluate( QueryContext env ) {
        operand.evaluate( env );
    }

    void bindColumns( ColumnRef[] values ) {
        operand.bindColumns( values );
    }

    void setMode( int mode ) {
        operand.setMode( mode );
    }

    /**
     * The frame is fetched before the operand resolves but copied after, so typeInfo gets whatever
     * the operand wrote into it.
     */
    Expr resolve( TypeContext ctx, int level ) {
        TypeInfo previous = ctx.currentFrame();
        operand = operand.resolve( ctx, level );
        typeInfo.copyFrom( previous );
        exprType = previous.code;
        return this;
    }

    void applyColumn( ColumnRef col, boolean onAlt ) {
        operand.applyColumn( col, onAlt );
    }

    ColumnState( int pos, Expr operand ) {
        super( pos );
        this.operand = operand;
        typeInfo = new TypeInfo();
    }
}
