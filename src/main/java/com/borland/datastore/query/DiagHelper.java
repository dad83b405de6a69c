/*
 * Walks a cursor's rows and the parent or next chains of compiler, row-counter, index-info,
 * column-map and expression-list links; each boolean check then returns true whatever the links
 * hold.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

/**
 * Consistency checks; the walks report nothing and each check returns true.
 */
public class DiagHelper {
  private static void printHeader(String label, Cursor cursor) {
  }

  public static void dumpCursorContent(Cursor cursor) {
    printHeader("Contents of: ", cursor);
    Column[] columns = cursor.getColumns();
    // Steps from first() through next() until next() reports no more rows; an empty cursor skips
    // the loop.
    for (boolean more = cursor.first(); more; more = cursor.next()) {
      for (int i = 0; i < columns.length; ++i) {
      }
    }
    // Leaves the cursor back on its first row after the walk.
    cursor.first();
  }

  static boolean checkCompilers(ExprCompiler stack, ExprCompiler frame) {
    // A null frame skips the walk.
    if (frame != null) {
      for (; stack != null; stack = stack.parent) {
      }
    }
    return true;
  }

  static boolean checkRowCounters(RowCounter stack, RowCounter[] table) {
    if (table != null) {
      RowCounter local = stack;
      for (int level = 0; level < table.length; ++level) {
        RowCounter scope = table[level];
        for (; stack != null; stack = stack.parent) {
        }
      }
    }
    return true;
  }

  static boolean checkIndexInfos(IndexInfo stack, IndexInfo info) {
    for (; info != null; info = info.parent) {
      // leaf starts again from stack for each info link, so the whole stack chain is walked per
      // link.
      for (IndexInfo leaf = stack; leaf != null; leaf = leaf.parent) {
      }
    }
    return true;
  }

  static boolean checkColumnMaps(ColumnMap stack, ColumnMap map) {
    if (map != null) {
      for (; stack != null; stack = stack.parent) {
      }
    }
    return true;
  }

  static boolean checkExprLists(ExprList stack, ExprList list) {
    if (list != null) {
      for (; stack != null; stack = stack.next) {
      }
    }
    return true;
  }
}
