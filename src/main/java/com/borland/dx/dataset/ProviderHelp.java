/*
 * Static helpers that let callers outside these data set classes reach storage data set internals:
 * metadata and provider-property flags, structure age, column data setup, pending status and the
 * start and end of resolution. Every method except the resolver lookup passes its arguments
 * straight to one member of the given data set and returns that member's result.
 */
package com.borland.dx.dataset;

public class ProviderHelp {
  /**
   * A non-null resolverDataSet takes precedence; only when it is null does the data set's own
   * storage data set serve as the resolver target.
   */
  public static final StorageDataSet getResolverDataSet(DataSet dataset) {
    return dataset.resolverDataSet != null ? dataset.resolverDataSet : dataset.getStorageDataSet();
  }

  public static final int getStructureAge(StorageDataSet ds) {
    return ds.structureAge();
  }

  public static final boolean isMetaDataMissing(StorageDataSet ds) {
    return ds.metaDataMissing();
  }

  public static final void setMetaDataMissing(StorageDataSet ds, boolean flag) {
    ds.markMetaDataMissing(flag);
  }

  public static final boolean isCopyProviderStreams(StorageDataSet ds) {
    // Reads the copy-streams option from the data set's provider options rather than from a field
    // of the data set itself.
    return ds.providerOptions().copyStreams();
  }

  public static final void setProviderPropertyChanged(StorageDataSet ds, boolean flag) {
    ds.markProviderPropertyChanged(flag);
  }

  public static final boolean isProviderPropertyChanged(StorageDataSet ds) {
    return ds.providerPropertyChanged();
  }

  public static final int[] initData(StorageDataSet ds, Column[] acolumn, boolean flag, boolean flag1) {
    return ds.initColumnData(acolumn, flag, flag1);
  }

  // The last flag is not used; this overload behaves like the four-argument one.
  public static final int[] initData(StorageDataSet ds, Column[] acolumn, boolean flag, boolean flag1, boolean flag2) {
    return ds.initColumnData(acolumn, flag, flag1);
  }

  public static final void markPendingStatus(DataSet dataset, boolean flag) {
    dataset.applyPendingStatus(flag);
  }

  public static final void endResolution(StorageDataSet ds) {
    ds.finishResolution();
  }

  public static final void startResolution(StorageDataSet ds, boolean flag) {
    ds.beginResolution(flag);
  }

  /**
   * Only delegates the check, so whatever the data set does when it is open reaches the caller
   * unchanged.
   */
  public static final void failIfOpen(StorageDataSet ds) {
    ds.checkNotOpen();
  }
}
