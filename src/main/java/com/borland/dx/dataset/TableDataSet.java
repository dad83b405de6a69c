package com.borland.dx.dataset;

/**
 * A StorageDataSet that stands for a table of its store.
 */
public class TableDataSet extends StorageDataSet {
}
