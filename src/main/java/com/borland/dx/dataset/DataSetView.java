package com.borland.dx.dataset;

/**
 * A second cursor over the rows of a StorageDataSet, with its own position, sort and filter.
 * Opening it opens the storage.
 */
public class DataSetView extends DataSet {
  private StorageDataSet storage;

  public StorageDataSet getStorageDataSet() {
    return storage;
  }

  public void setStorageDataSet(StorageDataSet storage) {
    close();
    this.storage = storage;
  }

  public boolean isOpen() {
    return index != null && storage.isOpen();
  }

  public boolean open() {
    if (isOpen())
      return false;
    storage.open();
    columns = storage.getColumns();
    openIndex();
    return true;
  }

  public boolean close() {
    if (index == null)
      return false;
    post();
    cancel();
    index = null;
    return true;
  }
}
