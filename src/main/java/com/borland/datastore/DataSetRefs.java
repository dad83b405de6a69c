/*
 * Holds master and detail data set references, names and a ready flag.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSet;

class DataSetRefs {
  DataSet detailSet;

  DataSet [] detailSets;

  String detailName;

  DataSet masterSet;

  DataSet [] masterSets;

  String masterName;

  boolean ready;
}
