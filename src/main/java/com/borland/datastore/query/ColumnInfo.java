package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

/**
 *  A typed column reference used inside a query.
 */
class ColumnInfo extends QueryNode
{
  /**
   * The next ColumnInfo in the linked chain; index assignments propagate
   * along it.
   */
  ColumnInfo   next;

  ColumnInfo   peer;
  /**
   * The scope level which assigned indexes to this field.
   */
  int          level;
  /**
   * The field index of this column within its scope.
   */
  int          index;
  /**
   * The index of this field if it is a reference to a field which is
   * being exported from the table for which it is allocated.
   */
  int          altIndex;

  /**
   * The underlying column, if any.
   */
  Column       column;

  /**
   * The result type and scale of the column in question.
   */
  ExprCode     type;

  /**
   * The flags which indicate the properties of this column.
   */
  int          flags;

  /**
   * Slot within the expression frame.
   */
  int          slot;
  /**
   * Expression which produces this column.
   */
  Expr         expr;

  /**
   * The number of references to this column.
   */
  int          useCount;

  boolean      fixed;

  /**
   * Set when the column is one of the GROUP BY keys of its query.
   */
  boolean      grouped;

  // --------------------------------- Column-wise ------------------------------

  public String toString()
  {
    // Requires a column.
    return column.getColumnName();
  }

  final Column makeColumn()
  {
    if (column == null)
    {
      // Created lazily from name and type, then cached.
      column = new Column(super.name.toString(), null, type.typeCode);
      column.setScale(type.scale);
    }
    return column;
  }

  final ColumnInfo getColumnRef()
  {
    return this;
  }

  /**
   * Computes the update flags of this column; bIsInsert selects the
   * handling for an insert statement.
   */
  final int computeFlags(boolean bIsInsert)
  {
    // Starts with 0x08 set. Inserts of non-calculated columns and all other cases take different
    // branches.
    int nFlags = 8;

    if (bIsInsert && column != null && column.getCalcType() == 0)
    {
      // An insert into a column with no source index sets 0x01.
      if (index < 0)
        nFlags |= 1;
      else
      {
        // Required or auto-increment columns drop 0x08; auto-increment also adds 0x40.
        if (isRequiredColumn(column) || column.isAutoIncrement())
          nFlags &= ~8;

        if (column.isAutoIncrement())
          nFlags |= 0x40;
      }

      nFlags |= 2;
    }
    else
    {
      nFlags |= 1;
      if (column != null)
        nFlags |= 2;
      // Bit 0x01 in this column's own flags adds 0x82 and drops 0x08.
      if ((flags & 1) != 0)
        nFlags = (nFlags | 0x82) & ~8;
    }

    // The data type then adds 0x10 or 0x20, or drops 0x02.
    switch (type.typeCode)
    {
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 10:
      nFlags |= 0x10;
      break;

    case 12:
    case 17:
    case 18:
      nFlags &= ~2;
      break;

    case 16:
      nFlags |= 0x20;
      break;
    }
    return nFlags;
  }

  private final boolean isRequiredColumn(Column dbCol)
  {
    if (dbCol.isRequired())
      return true;

    boolean fRet = false;
    // Beyond the column's own flag, checks the data set's required ordinals. False when no data
    // set or list exists.
    StorageDataSet ds = dbCol.getDataSet();
    MatrixData md = ds != null ? MatrixData.getData(ds) : null;
    int[] reqOrdinals = md != null ? md.getRequiredOrdinals() : null;
    if (reqOrdinals != null)
    {
      for (int i = 0; i < reqOrdinals.length; i++)
      {
        if (reqOrdinals[i] == dbCol.getOrdinal())
        {
          fRet = true;
          break;
        }
      }
    }

    return fRet;
  }

  // ----------------------------- Assignment -------------------------------

  final void setIndexes(boolean altIndex, int level, int index)
  {
    this.level = level;
    // True writes index and false writes altIndex. The call recurses along next, so every linked
    // entry gets the same level and index.
    if (altIndex)
      this.index = index;
    else
      this.altIndex = index;
    if (next != null)
      next.setIndexes(altIndex, level, index);
  }

  final void link(ColumnInfo info)
  {
    // info's existing chain is appended to the end of this chain, then info points here: info,
    // this, this chain, info's old chain.
    if (info.next != null)
    {
      if (this.next == null)
        this.next = info.next;
      else
      {
        ColumnInfo work = this.next;
        for (ColumnInfo ci = this.next.next; ci != null; ci = ci.next)
          work = ci;
        work.next = info.next;
      }
    }
    info.next = this;
  }

  // ----------------------------- Attributes -------------------------------

  final boolean hasDefault()
  {
    // Requires a column.
    return column.getDefault() != null;
  }

  // --------------------------------- Common ---------------------------------

  /**
   * Copy constructor.
   */
  ColumnInfo(ColumnInfo copy)
  {
    // next, peer, level, altIndex, expr, useCount and fixed are not copied.
    super.name = ((QueryNode) copy).name;
    super.qualifier = ((QueryNode) copy).qualifier;
    super.alias = ((QueryNode) copy).alias;
    column = copy.column;
    index = copy.index;
    slot = copy.slot;
    type = copy.type;
    flags = copy.flags;
  }

  /**
   * Construct an anonymous column to describe something in the expression
   * frame of a scope.
   */
  static ColumnInfo forExpr(int slot, Expr expr,
                                       Identifier label, ExprCode type)
  {
    ColumnInfo ci = new ColumnInfo();
    // Negative, unlike source-column indexes. The entry is found by slot and computed by expr.
    ci.index = -999;
    ci.slot = slot;
    ((QueryNode) ci).name = label;
    ci.type = type;
    ci.expr = expr;
    ci.useCount = 1;
    return ci;
  }

  /**
   * Construct an internal row field
   */
  ColumnInfo(Identifier keyLabel, int slot)
  {
    super.name = Identifier.INTERNAL_ROW;
    super.qualifier = keyLabel;
    this.column = null;
    // -1 reads as table 0's internal row in StatementCursor.getValue.
    this.index = -1;
    this.slot = slot;
    this.type = new ExprCode(slot, 5, 0);
  }

  /**
   * Describe a column from the data set definition
   */
  ColumnInfo(Identifier keyLabel, Column ds, int index, int slot)
  {
    super.name = Identifier.fromString(ds.getColumnName());
    // the name the column shows in a query's output (SELECT * reads it, as a derived table's)
    super.column = super.name;
    super.qualifier = keyLabel;
    this.column = ds;
    this.index = index;
    this.slot = slot;
    this.type = new ExprCode(slot, ds.getDataType(), ds.getScale());
  }

  ColumnInfo(Identifier columnName, ExprCode ti, Column ds, int index, int slot)
  {
    super.name = columnName;
    this.type = ti;
    this.column = ds;
    this.index = index;
    this.slot = slot;
  }

  private ColumnInfo() {}
}
