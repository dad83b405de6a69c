package com.borland.datastore.query;

class CastExpr extends Expr {

    TypedRefExpr typeRef;
    Expr operand;

    CastExpr asCast() {
        return this;
    }

    void emit(CodeBuffer buff, int flags) {
        buff.appendToken(122);
        buff.appendToken(13);
        operand.emit(buff, 0);
        buff.appendToken(59);
        typeRef.emit(buff, 0);
        buff.appendToken(14);
    }


    void evaluate(QueryContext env) {
        operand.evaluate(env);
        // A null operand stays null without being converted.
        if (env.current.isNull()) {
            return;
        }
        Converter.convert(env.current, typeRef.typeCode, typeRef.scale, position);
    }

    Expr resolve(TypeContext qb, int valType) {
        TypeInfo frame = qb.currentFrame();
        // The operand resolves with the target type code as a hint. Incompatible kinds raise at
        // the type's position.
        operand = operand.resolve(qb, typeRef.typeCode);
        int srcType = frame.kind;
        int destType = typeRef.typeCode;
        if (!TypeInfo.isCompatible(srcType, destType)) {
            QueryError.raiseTypeCompat(typeRef.position, srcType, destType);
        }
        frame.setTypeCode(destType);
        // Scale is kept only for type code 10 and set to 0 for every other target.
        frame.scale = destType == 10 ? typeRef.scale : 0;
        exprType = frame.code;
        return this;
    }


    void bindColumns(ColumnRef[] values) {
        operand.bindColumns(values);
    }

    void setMode(int flags) {
        operand.setMode(flags);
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

    /**
     * Child 0 is the operand and child 1 is the type reference.
     */
    int childCount() {
        return 2;
    }


    CastExpr( int pos, Expr self, TypedRefExpr type ) {
        super( pos );
        operand = self;
        typeRef = type;
        // Starts as the operand's type and is replaced by the cast type at resolve.
        super.exprType = self.exprType;
    }
}
