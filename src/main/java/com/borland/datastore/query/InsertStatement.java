/*
 * Runs a single-row INSERT. In this class, values holds the listed target column references and
 * target holds the value expressions. bind resolves the table and checks that the number of values
 * equals the number of columns. It then pads the lists with unlisted columns that have defaults
 * and binds each value against its column's type, adding a cast where needed. evaluate locks the
 * table and fills a row from the evaluated, converted values. It then adds the row, runs the row
 * check and records the generated row id.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;

class InsertStatement extends InsertQueryStatement {

  /**
   * Internal row id of the last added row; getRowLimit returns it.
   */
  long insertedRowId;
  /**
   * Set once padColumns has added the default columns, so a later bind does not pad them a second
   * time.
   */
  boolean defaultsFilled;
  /**
   * The dataset Columns of the listed columns, in list order. resolveColumns builds the array
   * once, and evaluate uses it to shape the insert row.
   */
  Column[] columns3;

  //--------------------------------------------------------------------

  /* override */ void evaluate (QueryContext ctx) {
    rowCount = 0;
    ctx.markStarted();
    ExprArray targetList = super.target.asExprArray();

    // A value whose operand is a filter node is made non-lazy before it is evaluated below.
    unlockValues(targetList);

    super.target.addTables(ctx.callingState);
    targetList.shiftColumnRefs(-999);
    Expr[] targets = targetList.exprs;

    TableObj table = super.source.getResultCursor().getTable();
    table.restrictFlags(160);
    ctx.callingState.lockTableObjects(true);

    ctx.callingState.lockTables(ctx, 1, table.getDataSet(), 2);

    StorageDataSet wrapper = table.getAuxDataSet();
// Create row compatible with destination's structure.
    DataRow row = ctx.callingState.getRow(wrapper, columns3);

    for (int i = 0; i < targets.length; ++i) {
      Expr targetVal = targets[i];

      // Each value is evaluated into ctx.current and converted when its type code differs from the
      // destination column's. It is then stored at that column's index, so value i always goes to
      // columnAt(i).
      targetVal.evaluate(ctx);
      ColumnInfo destCol = columnAt(i);
      if (ctx.current.getType() != destCol.type.typeCode)
        ValueComparer.convertChecked(ctx.current, destCol.type.typeCode, -1, targetVal.getPosition());

      row.setVariant(destCol.index, ctx.current);
    }

    // With a listener set, the table objects are unlocked before the row is added.
    if (((SqlStatement)this).hasListener)
      ctx.callingState.lockTableObjects(false);

    // The returned internal row id is used by the row check, the generated-ID record and the
    // generated-keys cursor.
    insertedRowId = wrapper.addRowReturnInternalRow(row);

    // rowCount becomes 1 only after the add succeeds; if any earlier step throws, it stays at the
    // 0 set at the start of evaluate.
    rowCount = 1;

    if (rowChecker != null)
      rowChecker.checkRow(insertedRowId);

    ((SessionContext)ctx).sqlHelp.setGeneratedID(insertedRowId, table.getName());

    if (returnGeneratedKeys)
      generatedKeys = SqlHelp.getGeneratedKeysCursor(ctx.connection, generatedKeys, table.cursor, insertedRowId);

    ctx.addEvalCounter(rowCount);
  }

  //--------------------------------------------------------------------

  private final void unlockValues (ExprArray targetList) {
    for (int i = 0; i < targetList.exprs.length; ++i) {
      FilterNode lazy = targetList.exprs[i].getColumnState().operand.asFilterNode();
      if (lazy != null)
        lazy.setLazy(false);
    }
  }

  //--------------------------------------------------------------------
  // Derive from syntactic representation.

  private ColumnInfo columnAt (int index) {
    // Without a column list, the destination is the source cursor's column at the same position.
    // With a list, it is the column the index-th listed reference was bound to.
    if (values == null)
      return ((DataSetAccessor)super.source.getResultCursor()).columns[index];
    else
      return values[index].toColumnRef().column;
  }

  //--------------------------------------------------------------------
  // lazily attach runtime structures.

  private Column[] resolveColumns () {
    Column[] cols = super.source.getResultCursor().getTable().getAuxDataSet().getColumns();

    // Maps each listed reference to a dataset Column by its bound column index. For example, if
    // values[0] refers to column index 3, columns3[0] is cols[3]. With no column list and no
    // earlier result, null is returned.
    if (columns3 == null && values != null) {
      columns3 = new Column[values.length];

      for (int i = 0; i < values.length; ++i) {
        int index = values[i].toColumnRef().column.index;
        columns3[i] = cols[index];
      }
    }

    return columns3;
  }

  //--------------------------------------------------------------------

  /* override */ long getRowLimit () {
    return insertedRowId;
  }

  //--------------------------------------------------------------------
  // transform and resolve syntactic representation into one
  // that accesses the operand's row frame.

  /* override */ Expr bind (PlanBuilder ctx, int mode) {
    super.bind(ctx, -12);

// Prepare query syntax.
    ctx.pushState(super.source, -7);
    super.source = super.source.resolveQuery(ctx, false, false, -10);
    ctx.matched = true;

    // The listed column references are bound before the count check below, which compares against
    // their number.
    bindAll(values, ctx, -6);

// Work out new value store's structure.
    ExprArray targetList = ensureValueArray(ctx);
    // With a column list, its length must equal the number of values; without one, the source
    // cursor's column count must. Otherwise error 3065 is raised with 109.
    if (values != null) {
      if (values.length != targetList.exprs.length)
        QueryError.raiseError3065(position, 109);
    } else {
      if (((DataSetAccessor)super.source.getResultCursor()).columns.length != targetList.exprs.length)
        QueryError.raiseError3065(position, 109);
    }

    ctx.popState(super.source, -7);
    checkAccessFor(ctx, super.source, 16);

    resolveSource(ctx);

    // padColumns appends a null value for each unlisted column that has a default. bindColumns,
    // which runs next, turns each null into a DEFAULT expression, so this order is needed.
    if (values != null && !defaultsFilled)
      padColumns(ctx, valueFlags());

    bindColumns(ctx);
    resolveColumns();
    return this;
  }

  //--------------------------------------------------------------------

  private final ExprArray ensureValueArray (PlanBuilder ctx) {
    // With no value list an empty one is created. It gets one slot per listed column, or per
    // source column when none are listed, and the slots stay null until filled.
    if (super.target == null)
      super.target = ctx.factory.newValueList(0, (ExprList)null);

    ExprArray targetList = super.target.asExprArray();
    if (targetList.exprs == null) {
      int valCount = values != null ? values.length
        : ((DataSetAccessor)super.source.getResultCursor()).columns.length;
      targetList.exprs = new Expr[valCount];
    }

    return targetList;
  }

  //--------------------------------------------------------------------
  // resolve each value against its target column.

  private final void bindColumns (PlanBuilder ctx) {
    ExprArray targetList = super.target.asExprArray();
    DataSetAccessor resultCursor = super.source.getResultCursor();

    for (int i = 0; i < targetList.exprs.length; ++i) {
      Expr target = targetList.exprs[i];
      ColumnInfo srcColumn = values == null ? resultCursor.columns[i]
                             : values[i].toColumnRef().column;

      // The column's type code is passed as the bind hint, so each value binds knowing the type it
      // must fit.
      if (target == null) { // no value given: use the column's default
        Expr def = Expr.defaultExpr(ctx.context, srcColumn);
        target = ctx.factory.newDefault(0, def);
        targetList.exprs[i] = target.bind(ctx, srcColumn.type.typeCode);
      } else {
        // applyColumn ties the value to its column before binding.
        target.applyColumn(srcColumn, true);
        target = target.bind(ctx, srcColumn.type.typeCode);

        ColumnState streamInfo = target.getColumnState();

// The value must fit the target column's type.
        if (!streamInfo.typeInfo.isCompatible(srcColumn.type))
          QueryError.raiseError3014(target.getPosition(), srcColumn.type.describe(), streamInfo.typeInfo.describe());
        else {
          // A compatible value is cast where needed, and its type info is then set to exactly the
          // column's type.
          streamInfo.operand = streamInfo.operand.castIfNeeded(ctx, streamInfo.typeInfo, srcColumn.type);
          streamInfo.typeInfo.copyFrom(srcColumn.type);
        }
      }
    }
  }

  //--------------------------------------------------------------------
  // add the unlisted columns that have a default.

  private final void padColumns (PlanBuilder ctx, byte[] flags) {
    ExprArray targetList = super.target.asExprArray();
    DataSetAccessor resultCursor = super.source.getResultCursor();

    // Padding only runs once, and only when fewer columns are listed than flags has entries.
    if (!defaultsFilled && values.length < flags.length) {
      ExprList defaultCols = ExprList.from(targetList.exprs);
      ExprList targets = ExprList.from(values);

      for (int i = 0; i < flags.length; ++i) {
        ColumnInfo srcColumn = resultCursor.columns[i];

// Fill value with DEFAULT.
        if (flags[i] == 0 && srcColumn.hasDefault()) {
          Identifier colId = Identifier.fromString(resultCursor.columns[i].column.getColumnName());
          ColumnRefExpr target = ctx.factory.newColumnRef(0, colId, null, null, null, 0)
            .toColumnRef();
          target.column = srcColumn;
          targets.add(target);
          defaultCols.add((Expr) null);
        }
      }

      // Both arrays are replaced, so everything after this sees the padded lists.
      targetList.exprs = ExprList.toArray(defaultCols);
      values = ExprList.toArray(targets);
      defaultsFilled = true;
    }
  }

  //--------------------------------------------------------------------

  /* override */ boolean isAggregate () {
    // True only when a row check exists and a row has been added.
    return rowChecker != null && rowCount > 0;
  }

  //--------------------------------------------------------------------

  /* override */ boolean isRowDependent () {
    // A row is written before its AFTER trigger runs, so a savepoint is set for every insert.
    return true;
  }

  //--------------------------------------------------------------------

  InsertStatement (int position_, RowSource table_, ExprList columns_,
      RowSource values_, ExprList defaults_, boolean returnGeneratedKeys_) {
    super(position_, table_, columns_, values_, defaults_, returnGeneratedKeys_);
  }
}
