package com.borland.datastore;

import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

/**
 * Carries a table over to the restructured columns of its data set. Rows hold no column count, so
 * each stored row is read through the table's column map (a new column gets its default, else null,
 * a changed one its value in the new type) into a stream of the new columns, which then takes the
 * table's name, and is given again the table's indexes whose columns it still has; commitRestructure
 * binds the table to it.
 */
class RestructureLoader {
  private volatile boolean cancelled;

  /** Stops a restructure that has not been committed yet. */
  final void cancelLoad() {
    cancelled = true;
  }

  final void restructure(StorageDataSet dataSet, PersistentStoreDataSet table, ColumnMap view,
                         CalcFieldsListener calcListener, CalcAggFieldsListener aggListener) {
    if (!cancelled && view != null) {
      // the table's entry is dropped first (its stream stays readable until the drop commits), and
      // a stream of the new columns is entered under its name
      String name = table.name;
      StoreRowState store = table.getStore();
      // the table's named indexes and keys (openIndexStream), whose streams go with its entry
      StreamProperties indexes = table.owner.directory.findProperties(table.context, name, -16377);
      for (StreamProperties p = indexes; p != null; p = p.copy)
        table.owner.loadProperties(p, p.streamType, table.context);
      table.owner.dropStream(table.connection, name);
      StorageDataSet copy = new StorageDataSet();
      copy.setStore(table.connection);
      copy.setStoreName(name);
      copy.setColumns(dataSet.cloneColumns());
      copy.open();
      try {
        DataRow row = new DataRow(copy);
        Variant[] defaults = new Variant[view.columnMap.length];
        for (int c = 0; c < defaults.length; c++) {
          defaults[c] = copy.getColumn(c).getDefaultValue();
          if (defaults[c] == null)
            defaults[c] = view.nullRow;
        }
        for (long i = 0; i < store.getTotalRows(); i++) {
          store.moveTo(i);
          RowVariant[] values = table.fetchRow(store.cachedKey);
          for (int c = 0; c < view.columnMap.length; c++) {
            int ordinal = view.columnMap[c];
            row.setVariant(c, ordinal == ColumnMap.UNASSIGNED ? defaults[c] : values[ordinal & ColumnMap.INDEX_MASK]);
          }
          copy.addRow(row);
        }
        for (StreamProperties p = indexes; p != null; p = p.copy) {
          // an index's columns by their new names (a renamed column keeps its ordinal in the map)
          String[] keys = new String[p.columns.length - 1];
          int k = 0;
          for (; p.getIndexName() != null && k < keys.length; k++) {
            int c = -1;
            for (int o = 0; c < 0 && o < table.properties.columns.length; o++) {
              if (table.properties.columns[o].getColumnName().equalsIgnoreCase(p.columns[k].getColumnName()))
                c = view.indexOf(o);
            }
            if (c < 0)
              break;
            keys[k] = copy.getColumn(c).getColumnName();
          }
          if (p.getIndexName() != null && k == keys.length) {
            // as CREATE INDEX builds it (SqlHelp.createIndex): a key that the new types make
            // equal is refused
            table.connection.refuseDuplicates = true;
            try {
              copy.setSort(new SortDescriptor(p.getIndexName(), keys, null, null, p.getSortOptions()));
            } finally {
              table.connection.refuseDuplicates = false;
            }
          }
        }
      } catch (RuntimeException e) {
        // a value that the new column refuses: the new stream goes and the table's entry comes back
        copy.close();
        table.owner.dropStream(table.connection, name);
        table.owner.directory.dropStream(table.connection, name, store.storeId);
        throw e;
      }
      copy.close();
    }
  }
}
