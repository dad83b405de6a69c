/*
 * Holds a constant double. SQL and text output both use String.valueOf, evaluation stores the
 * value as the current value, and binding marks the frame with type code 7 and scale 0.
 */
package com.borland.datastore.query;

class DoubleLiteral extends Expr {

    private double value;

    void writeSql(SqlWriter buff, int flags) {
        buff.appendRaw(String.valueOf(value));
    }

    String toText() {
        return String.valueOf(value);
    }

    void evaluate(QueryContext env) {
        env.current.setDouble(value);
    }

    Expr bind(PlanBuilder qb, int level) {
        qb.currentFrame().setType(7, 0);
        return this;
    }

    DoubleLiteral( int position, double value ) {
        super( position );
        this.value = value;
    }
}
