/*
 * Schedule entry for a mirror; running it hands it to MirrorManager, and closing it closes its
 * connection when one is set.
 */
package com.borland.datastore;

public class MirrorScheduleItem
    extends ScheduleItem {
  long id;
  String name;
  String fileName;
  String host;
  String mirrorName;
  long owner;
  DataStoreConnection connection;

  public void close() {
    if (this.connection != null) {
      this.connection.close();
    }
  }

  public boolean hasSameOwner(ScheduleItem item) {
    // Throws ClassCastException if item is not a MirrorScheduleItem.
    MirrorScheduleItem other = (MirrorScheduleItem) item;
    return other.owner == this.owner;
  }

  void run() {
    MirrorManager.executeScheduleItem(this);
  }
}
