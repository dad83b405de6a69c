/*
 * Passes navigation and closing to a source cursor while exposing a chosen list of its columns, in
 * the given order and optionally renamed.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

// picks the given columns of a source cursor in the given order
public class SqlProjectionCursor extends SqlCalcAndProjectCursor
{
  protected void calc(int i, Variant v) {

  }

  public void close()
  {
    super.close();

    if (source != null)
      source.close();
  }

  public boolean next()
  {
    return source.next();
  }

  public boolean first()
  {
    return source.first();
  }

  public Column[] getColumns()
  {
    return columns;
  }

  private static int[] identityIndexes(int count) {
    int[] identity = new int[count];
    
    for (int i=0; i < count; i++)
      identity[i] = i;
    return identity;
  }
  
  public void init(SqlHelp sqlHelp, DataStoreConnection conn, Cursor source, int[] exprIndexes, String[] aliases)
  {
    this.source = source;
    Column[] sourceColumns = source.getColumns();

    // A null index list selects each source column in order, so 3 columns give {0, 1, 2}.
    if (exprIndexes == null)
      exprIndexes = identityIndexes(sourceColumns.length);

    init(sqlHelp, conn, source, exprIndexes.length);

    columns = new Column[exprIndexes.length];

    for (int i = 0; i < exprIndexes.length; i++)
    {
      initKey(source, i, exprIndexes[i]);
      columns[i] = sourceColumns[exprIndexes[i]];
      // Aliases are matched by output position, and setColumnName is applied to the Column objects
      // taken from source.getColumns().
      if (aliases != null)
        columns[i].setColumnName(aliases[i]);
    }
  }

  private Cursor source;
  private Column[] columns;
}
