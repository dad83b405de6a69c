/*
 * Represents a cast of one expression to a declared type. bind checks that the operand's type can
 * convert and rewrites the current frame to the target type, and evaluate converts the computed
 * value in place. bind must run before evaluate, because it binds the operand and fixes the frame
 * type that later steps read.
 */
package com.borland.datastore.query;

class CastExpr extends Expr {

    TypedRefExpr typeRef;
    Expr operand;

    CastExpr asCast() {
        return this;
    }

    void writeSql(SqlWriter buff, int flags) {
        buff.appendToken(122);
        buff.appendToken(13);
        operand.writeSql(buff, 0);
        buff.appendToken(59);
        typeRef.writeSql(buff, 0);
        buff.appendToken(14);
    }


    void evaluate(QueryContext env) {
        operand.evaluate(env);
        // A null operand stays null; no conversion is tried.
        if (env.current.isNull()) {
            return;
        }
        ValueComparer.convertChecked(env.current, typeRef.typeCode, typeRef.scale, position);
    }

    Expr bind(PlanBuilder qb, int valType) {
        ExprCode frame = qb.currentFrame();
        operand = operand.bind(qb, typeRef.typeCode);
        int srcType = frame.typeCode;
        int destType = typeRef.typeCode;
        if (!ExprCode.isCompatible(srcType, destType)) {
            QueryError.raiseError3015(typeRef.position, srcType, destType);
        }
        frame.setTypeCode(destType);
        // Scale is kept only when the target type code is 10; every other target type gets scale
        // 0.
        frame.scale = destType == 10 ? typeRef.scale : 0;
        kind = frame.flags;
        return this;
    }


    void collectColumns(ColumnInfo[] values) {
        operand.collectColumns(values);
    }

    void shiftColumnRefs(int flags) {
        operand.shiftColumnRefs(flags);
    }

    Expr getChild(int index) {
        switch (index) {
            case 0:
                return operand;
            case 1:
                return typeRef;
            default:
                return null;
        }
    }

    int childCount() {
        return 2;
    }


    CastExpr( int pos, Expr self, TypedRefExpr type ) {
        super( pos );
        operand = self;
        typeRef = type;
        // Until bind runs, the cast reports the operand's kind.
        super.kind = self.kind;
    }
}
