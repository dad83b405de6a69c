/*
 * Reads a row's column value by ColumnInfo and an aggregate value by offset.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

interface RowValueSource
{
  Variant getValue(ColumnInfo column);

  Variant getAggValue(int offset);
}
