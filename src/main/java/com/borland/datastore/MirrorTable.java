/*
 * Defines and sets up the stored table of mirror definitions. Construction adds the base columns,
 * including a TYPE pick list and a SYNCH_MIRROR_NAME pick list that draws on this table's own NAME
 * column; makeMirrorStatusTable adds status columns after the same base set. initializeTable reads
 * the anchor to decide between skipping the version check and opening read-only, then opens the
 * table. Only when addConstraints has just created the indexes does it add foreign keys from
 * SYNCH_MIRROR_NAME and the schedule table's REF column to NAME. dropMirrorTable closes, then
 * deletes, the stream while version checks are suspended.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

public class MirrorTable extends StorageDataSet {
  boolean validated;
  boolean dirty;
  MirrorManager manager;
  DataStoreConnection connection;
  public static final String TABLE_NAME = "MIRROR";

  /**
   * Adds the columns of the mirror status table to the given data set.
   * @param table
   * @return the same data set
   */
  public static final DataSet makeMirrorStatusTable(StorageDataSet table) {
    // Base columns come first, so a status table starts with the same columns in the same order as
    // a MirrorTable.
    addColumns(table);
    table.addColumn("VALIDATED_PRIMARY", Variant.BOOLEAN);
    Column col = new Column();
    col.setColumnName("CONNECT_ERROR");
    col.setDataType(Variant.STRING);
    // Inline storage and precision for CONNECT_ERROR share the same limit.
    col.setMaxInline(386);
    col.setPrecision(386);
    table.addColumn(col);
    table.addColumn("ATTACHED_AUTO_FAIL_OVER_COUNT", Variant.INT);
    table.addColumn("ATTACHED_INSTANT_SYNCH_COUNT", Variant.INT);
    table.addColumn("MIRROR_REPLAY_STAMP", Variant.LONG);
    table.addColumn("TOTAL_AUTO_FAIL_OVER_COUNT", Variant.INT);
    table.addColumn("TOTAL_INSTANT_SYNCH_COUNT", Variant.INT);
    return table;
  }

  public static final boolean addConstraints(StorageDataSet set) {
    SortDescriptor selfRefDesc = new SortDescriptor("name", new String[]{"NAME"},
                                                    null, false, true, null);
    // The index named "name" acts as the probe: if it exists, no sort is applied again and false
    // is returned.
    if (!set.indexExists(selfRefDesc, null)) {
      // Indexes cannot be added to a read-only set, so an error naming the store's file is raised
      // instead.
      if (set.isReadOnly()) {
        DataStoreException.raiseValueError(((DataStoreConnection)set.getStore()).getFileName());
      }
      // Each descriptor is applied in turn, so the set ends up sorted by HOSTFILE_NAME.
      set.setSort(prioritySort());
      set.setSort(selfRefDesc);
      set.setSort(new SortDescriptor("NAME", new String[]{"NAME",
                                                    "HOST", "PORT"},
                                                    null, false, true, null));
      set.setSort(new SortDescriptor("HOSTFILE_NAME", new String[]{"FILE_NAME",
                                                    "HOST"},
                                                    null, false, true, null));
      // True tells initializeTable the indexes were just created, so its foreign keys are added
      // once.
      return true;
    }
    return false;
  }

  /**
   * Closes and deletes the stream of this table.
   */
  void dropMirrorTable() {
    // The old flag is put back in the finally block, even if closing or deleting the stream
    // throws.
    boolean old = ((DataStoreConnection)connection).skipVersionCheck;
    ((DataStoreConnection)connection).skipVersionCheck = true;
    try {
      // The stream is closed before it is deleted.
      connection.closeStream(getStoreName());
      connection.deleteStream(getStoreName());
    }
    finally {
      ((DataStoreConnection)connection).skipVersionCheck = old;
    }
  }

  void initializeTable(SortDescriptor sortDesc) {
    boolean restoreVersion = false;
    boolean old = ((DataStoreConnection)connection).skipVersionCheck;
    AnchorHeader rsa = MirrorManager.readAnchor(connection);
    // The version check is skipped for magic 0 or 66, or for 65 when upgrades are allowed. For
    // example, magic 65 without allowUpgrade opens the table read-only instead.
    if (rsa.magic == 0
        || rsa.magic == 66
        || (rsa.magic == 65 && connection.dataStore.allowUpgrade)) {
      restoreVersion = true;
    }
    try {
      if (restoreVersion) {
        ((DataStoreConnection)connection).skipVersionCheck = true;
      }
      else {
        // In read-only mode, addConstraints raises an error if the indexes are still missing.
        setReadOnly(true);
      }
      if (sortDesc != null) {
        setSort(sortDesc);
      }
      open();
      // Foreign keys are set only on the pass that created the indexes.
      if (addConstraints(this)) {
        ForeignKeyDescriptor frk = new ForeignKeyDescriptor();
        frk.deleteAction = 2;
        frk.updateAction = 1;
        frk.referencedTable = this;
        frk.referencedTableName = getStoreName();
        frk.referencedColumns = new String[]{"NAME"};
        // SYNCH_MIRROR_NAME refers back to NAME in this same table.
        frk.referencingColumns = new String[]{"SYNCH_MIRROR_NAME"};
        setForeignKeys(new ForeignKeyDescriptor[]{frk});
        MirrorScheduleTable msdc = new MirrorScheduleTable();
        // The schedule table is opened on the same connection, so its REF column can be tied to
        // NAME here.
        msdc.openTable(connection);

        // set up the schedule table's foreign key on its REF column
        ForeignKeyDescriptor desc = new ForeignKeyDescriptor();
        desc.deleteAction = 1;
        desc.updateAction = 0;
        desc.referencedTable = this;
        desc.referencedTableName = getStoreName();
        desc.referencedColumns = new String[]{"NAME"};
        desc.referencingColumns = new String[]{"REF"};
        msdc.setForeignKeys(new ForeignKeyDescriptor[]{desc});

        // Opened again after both foreign keys are set, before the schedule table is closed.
        open();
        msdc.close();
      }
    }
    finally {
      // The flag is restored only if this method changed it.
      if (restoreVersion) {
        ((DataStoreConnection)connection).skipVersionCheck = old;
      }
    }
  }


  public static void addColumns(StorageDataSet table) {
    Column col = new Column();
    col.setColumnName("ID");
    col.setDataType(Variant.LONG);
    col.setAutoIncrement(true);
    table.addColumn(col);

    col = new Column();
    col.setColumnName("NAME");
    col.setRequired(true);
    col.setDataType(Variant.STRING);
    table.addColumn(col);

    col = new Column();
    col.setColumnName("TYPE");
    col.setRequired(true);
    col.setDataType(Variant.STRING);
    // TYPE is limited to three values through an in-memory pick list.
    StorageDataSet set = createPickList("TYPE",
                                        new String[]{"PRIMARY", "READONLY",
                                        "DIRECTORY"});
    String[] cols = new String[]{"TYPE"};
    col.setPickList(new PickListDescriptor(set, cols,
                                           cols,
                                           cols, "TYPE",
                                           true));
    table.addColumn(col);

    table.addColumn("HOST", Variant.STRING);
    table.addColumn("PORT", Variant.INT);

    col = new Column();
    col.setColumnName("FILE_NAME");
    col.setMaxInline(256);
    col.setPrecision(256);
    col.setDataType(Variant.STRING);
    table.addColumn(col);

    col = new Column();
    col.setColumnName("SYNCH_MIRROR_NAME");
    col.setDataType(Variant.STRING);
    cols = new String[]{"NAME"};
    // The pick list source is this table itself, so SYNCH_MIRROR_NAME takes the NAME of another
    // row.
    col.setPickList(new PickListDescriptor(table, cols, cols,
                                           new String[]{
                                           "SYNCH_MIRROR_NAME"},
                                           "NAME", true));
    table.addColumn(col);

    col = new Column();
    col.setColumnName("AUTO_FAIL_OVER");
    col.setDataType(Variant.BOOLEAN);
    table.addColumn(col);

    col = new Column();
    col.setColumnName("FAIL_OVER_PRIORITY");
    col.setDataType(Variant.INT);
    col.setDefault("1");
    table.addColumn(col);

    col = new Column();
    col.setColumnName("INSTANT_SYNCH");
    col.setDataType(Variant.BOOLEAN);
    table.addColumn(col);

    col = new Column();
    col.setColumnName("BIRTH_STAMP");
    col.setDataType(Variant.LONG);
    table.addColumn(col);

    col = new Column();
    col.setColumnName("LAST_KNOWN_REPLAY");
    col.setDataType(Variant.LONG);
    col.setEditable(false);
    table.addColumn(col);
  }

  public static SortDescriptor prioritySort() {
    return new SortDescriptor("priority", new String[]{"FAIL_OVER_PRIORITY"}, new boolean[]{true}, false, false,
                              null);
  }

  /**
   * Builds an open one-column set with one posted row per value. An empty array gives an open,
   * empty set.
   */
  static final StorageDataSet createPickList(String colName, String[] values) {
    StorageDataSet pickListTable = new StorageDataSet();
    Column col = new Column();
    col.setColumnName(colName);
    col.setDataType(Variant.STRING);
    pickListTable.addColumn(col);
    pickListTable.open();

    for (int i = 0; i < values.length; i++) {
      pickListTable.insertRow(false);
      pickListTable.setString(colName, values[i]);
      pickListTable.post();

    }
    return pickListTable;
  }

  public MirrorTable() {
    super();
    // Columns are added at construction, so the structure exists before initializeTable opens the
    // set.
    addColumns(this);
  }
}
