package com.borland.datastore;

import com.borland.dx.dataset.StorageDataSet;

import java.util.Vector;

/**
 * Keeps the data sets opened while a design tool is attached, so it can list them.
 */
class DesignerHelp {
  private static final Vector dataSets = new Vector();

  static synchronized void register(StorageDataSet ds) {
    if (!dataSets.contains(ds)) {
      dataSets.addElement(ds);
    }
  }
}
