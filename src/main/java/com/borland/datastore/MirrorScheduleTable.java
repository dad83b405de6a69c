/*
 * Dataset over the system table "/SYS/MIRROR_SCHEDULE", which holds mirror schedule rows and is
 * not resolvable. addColumns defines its layout and can also be applied to another dataset.
 * openTable binds the dataset to a connection and opens it with the connection's version check
 * skipped.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;

public class MirrorScheduleTable
    extends StorageDataSet {
  //-------------------------------------------------------------------------
  // public implementation (constants)

  public static final String TABLE_NAME = "MIRROR_SCHEDULE";

  //-------------------------------------------------------------------------
  // public implementation

  void openTable(DataStoreConnection con) {
    // The previous flag is restored in finally, so a failed open still leaves the connection as it
    // was.
    boolean prev = con.skipVersionCheck;
    try {
      con.skipVersionCheck = true;
      this.setStore(con);
      this.setStoreName("/SYS/MIRROR_SCHEDULE");
      this.open();
    }
    finally {
      con.skipVersionCheck = prev;
    }
  }

  public static void addColumns(StorageDataSet myds) {
    Column id = new Column();
    id.setColumnName("ID");
    id.setDataType(5);
    id.setAutoIncrement(true);
    myds.addColumn(id);
    Column fkey = new Column();
    fkey.setColumnName("REF");
    fkey.setDataType(16);
    fkey.setRequired(true);
    myds.addColumn(fkey);
    Column itemClass = new Column();
    itemClass.setColumnName("SCHEDULE_ITEM_CLASS");
    itemClass.setDataType(16);
    myds.addColumn(itemClass);
    Column p = new Column();
    p.setColumnName("PERIOD");
    p.setRequired(true);
    p.setDataType(16);

    // New rows default to the MILLIS period, and the pick list limits PERIOD to MILLIS, DAY or
    // WEEK.
    p.setDefault("MILLIS");
    StorageDataSet pr = MirrorTable.createPickList("PERIOD",
        new String[] {"MILLIS", "DAY", "WEEK"});
    String[] pcols = new String[] {"PERIOD"};

    p.setPickList(new PickListDescriptor(
        pr,
        pcols, pcols, pcols,
        "PERIOD",
        true));

    myds.addColumn(p);

    // hasColumn returns null when the column is absent, so DAY, TIME and MILLIS are added only to
    // a dataset that lacks DAY.
    if (myds.hasColumn("DAY") == null) {
      Column day = new Column();
      day.setColumnName("DAY");
      day.setDataType(4);
      // A DAY schedule defaults to day 1, with a TIME default of 21:00:00.
      day.setDefault(String.valueOf(1));
      myds.addColumn(day);

      Column time = new Column();
      time.setColumnName("TIME");
      time.setDataType(14);
      time.setDefault("21:00:00");
      myds.addColumn(time);

      Column mills = new Column();
      mills.setColumnName("MILLIS");
      mills.setDataType(5);
      mills.setDefault("60000"); // every minute default
      myds.addColumn(mills);
    }
  }

  public MirrorScheduleTable() {
    this.setResolvable(false);
    addColumns(this);
  }
}
