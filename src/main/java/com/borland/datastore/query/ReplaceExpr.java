/*
 * Evaluates, prints and binds REPLACE(string, search, replacement), with all three operands typed
 * as strings. Evaluation leaves its result in the context's current value and uses one pushed slot
 * for the search and replacement values. Binding gives each of those two operands its own pushed
 * frame, then merges both into the expression's frame.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * REPLACE(string, search, replacement): every occurrence of search in string is replaced. A null
 * operand gives null; an empty search leaves the string as it is.
 */
class ReplaceExpr extends Expr {
  Expr string;
  Expr search;
  Expr replacement;

  void writeSql(SqlWriter writer, int level) {
    writer.appendRaw("REPLACE");
    writer.appendToken(13);
    string.writeSql(writer, 0);
    writer.appendToken(11);
    search.writeSql(writer, 0);
    writer.appendToken(11);
    replacement.writeSql(writer, 0);
    writer.appendToken(14);
  }

  void evaluate(QueryContext ctx) {
    Variant result = ctx.current;
    string.evaluate(ctx);
    // A null string returns at once, and its null is left as the result.
    if (result.isNull())
      return;
    String text = result.toString();
    // Search and replacement are each evaluated into this pushed slot. Every later path pops it
    // once before writing the result.
    Variant operand = ctx.push();
    search.evaluate(ctx);
    if (operand.isNull()) {
      ctx.pop(1).setAssignedNull();
      return;
    }
    String from = operand.toString();
    replacement.evaluate(ctx);
    if (operand.isNull()) {
      ctx.pop(1).setAssignedNull();
      return;
    }
    String to = operand.toString();
    // Example: text "aXbX", search "X", replacement "" gives "ab". An empty search keeps the text,
    // because String.replace with an empty target would insert the replacement between every
    // character.
    ctx.pop(1).setString(from.length() == 0 ? text : text.replace(from, to));
  }

  Expr bind(PlanBuilder pb, int want) {
    ExprCode info = pb.currentFrame();
    string = string.bind(pb, Variant.STRING);
    pb.pushFrame();
    search = search.bind(pb, Variant.STRING);
    pb.pushFrame();
    replacement = replacement.bind(pb, Variant.STRING);
    if (!pb.matchesThree(Variant.STRING, Variant.STRING, Variant.STRING))
      QueryError.raiseRoutineDetail(position, 0, pb.currentFrame());
    // Both pushed frames are merged into this expression's frame before they are popped.
    info.merge(pb.frameAt(1));
    info.merge(pb.frameAt(0));
    pb.popFrames(2);
    info.setTypeCode(Variant.STRING);
    info.size = 0;
    kind = info.flags;
    return this;
  }

  void collectColumns(ColumnInfo[] cols) {
    string.collectColumns(cols);
    search.collectColumns(cols);
    replacement.collectColumns(cols);
  }

  void shiftColumnRefs(int delta) {
    string.shiftColumnRefs(delta);
    search.shiftColumnRefs(delta);
    replacement.shiftColumnRefs(delta);
  }

  Expr getChild(int i) {
    switch (i) {
      case 0:
        return string;
      case 1:
        return search;
      case 2:
        return replacement;
    }
    return null;
  }

  int childCount() {
    return 3;
  }

  ReplaceExpr(int position, Expr string, Expr search, Expr replacement) {
    super(position);
    this.string = string;
    this.search = search;
    this.replacement = replacement;
  }
}
