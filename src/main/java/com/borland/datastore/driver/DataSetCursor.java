package com.borland.datastore.driver;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlCalcCursor;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.query.DataStoreModel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

/**
 * Cursor over the rows of a data set, such as a stored procedure returns: every column is
 * calculated from the data set's current row. Like a meta cursor it is registered with the model,
 * which closes it if the caller does not.
 */
class DataSetCursor extends SqlCalcCursor {
  private final DataSet dataSet;
  private final DataStoreModel model;
  private final Column[] columns;

  DataSetCursor(DataStoreConnection con, DataStoreModel model, SqlHelp sqlHelp, DataSet dataSet) {
    this.dataSet = dataSet;
    this.model = model;
    if (!dataSet.isOpen())
      dataSet.open();
    Column[] cols = dataSet.getColumns();
    columns = new Column[cols.length];
    int[] map = new int[cols.length];
    for (int i = 0; i < cols.length; i++) {
      columns[i] = cols[i].cloneColumn();
      map[i] = -1;
    }
    model.addNonTableCursor(this);
    init(con, sqlHelp, null, map, cols.length, columns, false);
    sqlHelp.setBlobOwner(this);
  }

  protected void calc(int x, Variant value) {
    dataSet.getVariant(x, value);
  }

  public boolean first() {
    if (!dataSet.first())
      return false;
    calc();
    return true;
  }

  public boolean next() {
    if (!dataSet.next())
      return false;
    calc();
    return true;
  }

  public Column[] getColumns() {
    return columns;
  }

  public void close() {
    dataSet.close();
    closeBlob();
    model.removeNonTableCursor(this);
    super.close();
  }
}
