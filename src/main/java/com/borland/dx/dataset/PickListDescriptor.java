package com.borland.dx.dataset;

/**
 * Describes the values a column may take: the rows of a pick list data set, the columns of it
 * that are offered and shown, the columns of the edited data set that receive a choice, and
 * whether a value must come from the list.
 */
public class PickListDescriptor {
  final StorageDataSet pickListDataSet;
  final String[] pickListColumns;
  final String[] pickListDisplayColumns;
  final String[] destinationColumns;
  final String lookupDisplayColumn;
  final boolean enforceIntegrity;

  public PickListDescriptor(StorageDataSet pickListDataSet, String[] pickListColumns,
                            String[] pickListDisplayColumns, String[] destinationColumns,
                            String lookupDisplayColumn, boolean enforceIntegrity) {
    this.pickListDataSet = pickListDataSet;
    this.pickListColumns = pickListColumns;
    this.pickListDisplayColumns = pickListDisplayColumns;
    this.destinationColumns = destinationColumns;
    this.lookupDisplayColumn = lookupDisplayColumn;
    this.enforceIntegrity = enforceIntegrity;
  }
}
