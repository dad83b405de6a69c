/*
 * Chooses which indexes of a table cursor can serve a list of key expressions, and returns the
 * candidates as IndexInfo entries linked through parent. Each entry point resets the shared
 * planning fields and then calls planForCursor or planByIndexName, so each call overwrites the
 * state left by the previous one. Matching goes through matchSortColumn. Without a join it takes
 * each expression's own column; for a join it takes the operand of a two-column comparison that
 * lies on the orderKey side. IndexInfo entries come from allocIndexInfo and go back through
 * releaseIndexInfo.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;

class IndexPlanner {
   private QueryContext context;
   /**
    * Ordinal of the join side whose columns are matched against index keys. Below zero means no
    * join, and each expression is matched by its own column source.
    */
   private int orderKey;
   /**
    * Ordinal of the other join side. Together with orderKey it decides which operand of a
    * comparison is used.
    */
   private int targetSide;
   /**
    * Expressions before this position form the leading group. Only they are searched by option
    * passes and by the leading single-key plan.
    */
   private int splitPoint;
   /**
    * A key matched at or beyond this expression position ends the index scan once it has been
    * counted.
    */
   private int keyLimit;
   /**
    * When non-null, column ordinals are translated through it before being compared with orderKey
    * and targetSide.
    */
   private int[] keyMap;
   private ExprList queryPlan;

   /**
    * For a join the expression is read as a comparison of two column references. If the left
    * operand is on orderKey and the right on targetSide, it returns the left one, or the right one
    * when other is true; the mirrored layout works the same way, and any other pairing gives null.
    * Example: with orderKey 0 and targetSide 1, "b.y = a.x" returns a.x, or b.y when other is set.
    */
   private ColumnRefExpr matchSortColumn(Expr expr, boolean other) {
      if (this.orderKey < 0) {
         return expr.getColumnSource();
      } else {
         BinaryExpr binary = expr.asBinary();
         ColumnRefExpr left = binary.left.toColumnRef();
         ColumnRefExpr right = binary.right.toColumnRef();
         int leftSide = ExprCode.columnOrdinal(((Expr)left).kind);
         int rightSide = ExprCode.columnOrdinal(((Expr)right).kind);
         if (this.keyMap != null) {
            leftSide = this.keyMap[leftSide];
            rightSide = this.keyMap[rightSide];
         }

         if (leftSide == this.orderKey && rightSide == this.targetSide) {
            return other ? right : left;
         } else {
            return rightSide == this.orderKey && leftSide == this.targetSide ? (other ? left : right) : null;
         }
      }
   }

   /**
    * For each matched key, records the column index of the opposite (targetSide) operand, so
    * sortCols lists the other table's columns in index key order. It is only called with orderKey
    * >= 0.
    */
   private void fillKeyMap(IndexInfo info) {
      info.sortCols = new int[info.keyCount];

      for(int index = 0; index < info.keyCount; ++index) {
         int exprIndex = info.keyColumns[index];
         ColumnRefExpr source = this.matchSortColumn(this.queryPlan.items[exprIndex], true);
         info.sortCols[index] = source.column.index;
      }

   }

   /**
    * Returns an IndexInfo for the leading index keys that have a matching column expression, or
    * null. An index qualifies only with the exact masks checked here and no row filter listener,
    * only when its sort options include every bit of options, and only when its name equals
    * indexName if one is given.
    */
   private final IndexInfo findIndexPlan(DirectIndex index, int options, String indexName) {
      if (index.getVisibleMask() == 14 && index.getInvisibleMask() == 17 && index.getRowFilterListener() == null) {
         SortDescriptor sort = index.getSort();
         String[] keys = sort.getKeys();
         if ((sort.getOptions() & options) != options) {
            return null;
         } else if (indexName != null && !sort.getIndexName().equals(indexName)) {
            return null;
         } else {
            IndexInfo info = null;
            Expr expr = null;
            Object marker = null;
            Column column = null;
            Object marker2 = null;
            boolean nullable = false;
            // Option passes search only the leading group, while the plain pass searches the whole
            // list.
            int limit = options != 0 ? this.splitPoint : this.queryPlan.count;

            // Index keys are matched in order, and the first key with no matching expression ends
            // the scan. So only a leading prefix of the index is used, and
            // keyColumns[0..keyCount-1] are contiguous. An options pass looks only at the leading
            // group, before splitPoint.
            for(int key = 0; key < keys.length; ++key) {
               int exprIndex;
               for(exprIndex = 0; exprIndex < limit; ++exprIndex) {
                  expr = this.queryPlan.items[exprIndex];
                  ColumnRefExpr source = this.matchSortColumn(expr, false);
                  // An expression counts only when its column reference has no index operand.
                  column = source != null && source.indexOperand == null ? source.column.column : null;
                  if (column != null && column.getColumnName().equals(keys[key])) {
                     break;
                  }
               }

               if (exprIndex >= limit) {
                  break;
               }

               if (info == null) {
                  info = this.context.allocIndexInfo();
                  info.index = index;
                  info.keyCount = 0;
                  // keyColumns is sized for every index key, but only the first keyCount entries
                  // are filled.
                  info.ensureKeys(keys.length);
               }

               ++info.keyCount;
               info.keyColumns[key] = exprIndex;
               if (ExprCode.isNullable(expr.kind)) {
                  nullable = true;
               }

               // markUsed is called for this key position when the column's data type code is 16
               // and the index sort is case-insensitive.
               boolean caseInsensitiveString = column.getDataType() == 16 && sort.isCaseInsensitive();
               if (caseInsensitiveString) {
                  info.markUsed(key);
               }

               if (exprIndex >= this.keyLimit) {
                  break;
               }
            }

            if (info == null) {
               return null;
            } else {
               // Example: index keys (A, B) matched by expressions 0 and 1, with splitPoint 2,
               // give keyCount 2, which equals keys.length, and a last position of 1, below 2. An
               // option pass therefore keeps the entry with descending true. If B were unmatched,
               // keyCount 1 would fail the pass and the entry would be released.
               boolean lastKeyBeforeSplit = info.keyColumns[info.keyCount - 1] < this.splitPoint;
               info.descending = options != 0 && info.keyCount == keys.length && lastKeyBeforeSplit;
               // unique is true when any matched expression kind is nullable according to
               // ExprCode.isNullable.
               info.unique = nullable;
               if (this.orderKey >= 0 && info != null) {
                  this.fillKeyMap(info);
               }

               // keyCount is at least 1 here, so a plain pass keeps any match, while an option
               // pass also needs descending.
               if (info.keyCount > 0 && (options == 0 || info.descending)) {
                  return info;
               } else {
                  this.context.releaseIndexInfo(info);
                  return null;
               }
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Builds a one-key plan with no index for the first expression in range whose column is a
    * variant reference or a clustered key. The leading form scans positions below splitPoint. The
    * other form starts at splitPoint, or just after previous's expression, so repeated calls reach
    * each later match once.
    */
   private final IndexInfo buildSingleKeyPlan(boolean leading, IndexInfo previous) {
      int start = leading ? 0 : (previous == null ? this.splitPoint : previous.keyColumns[0] + 1);
      int end = leading ? this.splitPoint : this.queryPlan.count;

      for(int exprIndex = start; exprIndex < end; ++exprIndex) {
         Expr expr = this.queryPlan.items[exprIndex];
         ColumnRefExpr source = this.matchSortColumn(expr, false);
         if (source != null && (source.isVariantRef() || source.isClusteredKey())) {
            IndexInfo info = this.context.allocIndexInfo();
            info.index = null;
            info.keyCount = 1;
            info.ensureKeys(1);
            info.keyColumns[0] = exprIndex;
            info.descending = leading;
            info.unique = ExprCode.isNullable(expr.kind);
            if (this.orderKey >= 0) {
               this.fillKeyMap(info);
            }

            return info;
         }
      }

      return null;
   }

   /**
    * Cursors that are not tables get no plan. When there is a leading group, three tries run in
    * order and the first success is returned at once: the leading single-key plan (non-temp
    * cursors only), then any index fully matched with options 14, then with options 2. Otherwise
    * trailing single-key plans and plain index matches are gathered into a parent chain, newest
    * first, and that chain is then pruned.
    */
   private IndexInfo planForCursor(Cursor cursor) {
      if (!cursor.isTable()) {
         return null;
      } else {
         StorageDataSet dataSet = SqlHelp.getDataSet(cursor);
         dataSet.open();
         DirectIndex[] indices = MatrixData.getData(dataSet).getIndices();
         IndexInfo best = null;
         if (this.splitPoint > 0) {
            if (!cursor.isTemp()) {
               best = this.buildSingleKeyPlan(true, null);
               if (best != null) {
                  return best;
               }
            }

            if (indices != null) {
               for(int index = 0; index < indices.length; ++index) {
                  best = this.findIndexPlan(indices[index], 14, (String)null);
                  if (best != null) {
                     return best;
                  }
               }

               for(int index = 0; index < indices.length; ++index) {
                  best = this.findIndexPlan(indices[index], 2, (String)null);
                  if (best != null) {
                     return best;
                  }
               }
            }
         }

         Object marker = null;
         if (!cursor.isTemp() && this.queryPlan.count > this.splitPoint) {
            // Each trailing match becomes the new head and links the previous head through parent.
            for(IndexInfo candidate = this.buildSingleKeyPlan(false, null); candidate != null; candidate = this.buildSingleKeyPlan(false, candidate)) {
               candidate.parent = best;
               best = candidate;
            }
         }

         if (indices != null) {
            for(int index = 0; index < indices.length; ++index) {
               IndexInfo candidate = this.findIndexPlan(indices[index], 0, (String)null);
               if (candidate != null) {
                  // Without a join, every matching index joins the chain. For a join, a candidate
                  // replaces best only when it has more keys; otherwise the candidate is released,
                  // and on a tie best stays.
                  if (this.orderKey < 0) {
                     candidate.parent = best;
                     best = candidate;
                  } else if (best == null || candidate.keyCount > best.keyCount) {
                     this.context.releaseIndexInfo(best);
                     best = candidate;
                  } else {
                     this.context.releaseIndexInfo(candidate);
                  }
               }
            }
         }

         // remove redundant entries from the chain of candidates
         if (best != null && best.parent != null) {
            // A sentinel head lets the first real entry be unlinked the same way as the others;
            // the sentinel is detached and released afterwards.
            IndexInfo head = this.context.allocIndexInfo();
            head.parent = best;

            for(IndexInfo outer = head; outer.parent != null; outer = outer.parent) {
               for(IndexInfo inner = outer.parent; inner.parent != null; inner = inner.parent) {
                  // When outer.parent is better and has the same keys as inner.parent,
                  // inner.parent is unlinked. When it is better but the keys differ, outer.parent
                  // itself is unlinked and the inner walk restarts from outer.
                  if (outer.parent.isBetterThan(inner.parent)) {
                     IndexInfo owner = outer.parent.sameKeysAs(inner.parent) ? inner : outer;
                     IndexInfo removed = owner.parent;
                     owner.parent = removed.parent;
                     removed.parent = null;
                     this.context.releaseIndexInfo(removed);
                     if (owner == outer) {
                        inner = outer;
                     } else if (inner.parent == null) {
                        break;
                     }
                  }
               }
            }

            best = head.parent;
            head.parent = null;
            this.context.releaseIndexInfo(head);
         }

         return best;
      }
   }

   /**
    * splitPoint and keyLimit equal the list length, so the whole list is the leading group and no
    * key ends the scan early.
    */
   IndexInfo plan(Cursor cursor, ExprList queryPlan, int[] keyMap, int targetSide, int orderKey) {
      this.queryPlan = queryPlan;
      this.keyMap = null;
      this.orderKey = orderKey;
      this.targetSide = targetSide;
      this.splitPoint = this.queryPlan.count;
      this.keyLimit = this.queryPlan.count;
      return this.planForCursor(cursor);
   }

   /**
    * Non-join planning over a caller-chosen range: orderKey -1 makes matching use each
    * expression's own column source.
    */
   IndexInfo planWithRange(Cursor cursor, ExprList queryPlan, int splitPoint, int keyLimit) {
      this.queryPlan = queryPlan;
      this.keyMap = null;
      this.orderKey = -1;
      this.targetSide = -1;
      this.splitPoint = splitPoint;
      this.keyLimit = keyLimit;
      return this.planForCursor(cursor);
   }

   /**
    * Takes the first index named indexName that matches at least one key in a plain pass. If none
    * qualifies, error 3050 is raised with the table name and alias parsed from the schema store
    * name.
    */
   IndexInfo planByIndexName(Cursor cursor, int position, String indexName) {
      StorageDataSet dataSet = SqlHelp.getDataSet(cursor);
      dataSet.open();
      DirectIndex[] indices = MatrixData.getData(dataSet).getIndices();
      Object marker = null;

      if (indices != null) {
         for(int index = 0; index < indices.length; ++index) {
            IndexInfo info = this.findIndexPlan(indices[index], 0, indexName);
            if (info != null) {
               return info;
            }
         }
      }

      TableRef tableSpec = this.context.model.parseName(dataSet.getSchemaStoreName());
      QueryError.raiseError3050(position, indexName, tableSpec.name, tableSpec.alias);
      return null;
   }

   IndexInfo planNamedIndexRange(Cursor cursor, int position, String indexName, ExprList queryPlan, int[] keyMap, int targetSide, int orderKey) {
      this.queryPlan = queryPlan;
      this.keyMap = null;
      this.orderKey = -1;
      this.targetSide = -1;
      this.splitPoint = this.splitPoint;
      return this.planByIndexName(cursor, position, indexName);
   }

   IndexInfo planNamedIndex(Cursor cursor, int position, String indexName, ExprList queryPlan, int splitPoint, int keyLimit) {
      this.queryPlan = queryPlan;
      this.keyMap = null;
      this.orderKey = -1;
      this.targetSide = -1;
      this.splitPoint = splitPoint;
      this.keyLimit = keyLimit;
      return this.planByIndexName(cursor, position, indexName);
   }

   IndexPlanner(QueryContext context) {
      this.context = context;
   }
}
