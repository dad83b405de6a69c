package com.borland.datastore;

import com.borland.dx.dataset.DataSet;

/**
 * Holds a master and a detail data set with their names.
 */
class DataSetRefs {
  DataSet detailSet;

  /** A copied entry: its name in the source and the target file, and whether it is a table. */
  String sourceName;
  String targetName;
  boolean isTable;

  DataSet [] detailSets;

  String detailName;

  DataSet masterSet;

  DataSet [] masterSets;

  String masterName;

  boolean ready;
}
