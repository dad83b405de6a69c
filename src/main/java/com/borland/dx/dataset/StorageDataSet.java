package com.borland.dx.dataset;

import com.borland.jb.util.EventMulticaster;

import java.util.Locale;

/**
 * A data set that owns its columns and rows. With a store its rows are the store's table named
 * storeName, opened through the store's internals as a MatrixData; without one they are kept in
 * memory, and stay there while the data set is closed.
 */
public class StorageDataSet extends DataSet {
  Store store;
  String storeName;
  String tableName;
  String schemaName;
  MatrixData data;
  private boolean open;
  private boolean resolvable = true;
  boolean neverOpen;
  String autoIncConstraint;
  String constraintName;
  ForeignKeyDescriptor[] foreignKeys;
  EditAdapter[] editListeners;
  /**
   * The trigger manager that TriggerManager keeps as an edit listener of this data set.
   */
  EditAdapter a;
  private EventMulticaster accessListeners;
  private EventMulticaster dataChangeListeners;
  private boolean eventsEnabled = true;
  private int structureAge;
  private boolean metaDataMissing;
  private boolean providerPropertyChanged;
  private boolean resolving;

  public StorageDataSet getStorageDataSet() {
    return this;
  }

  public void setStore(Store store) {
    checkNotOpen();
    this.store = store;
  }

  public Store getStore() {
    return store;
  }

  public void setStoreName(String storeName) {
    checkNotOpen();
    this.storeName = storeName;
  }

  public String getStoreName() {
    return storeName;
  }

  /**
   * The store name as the store qualifies it with its schema.
   */
  public String getSchemaStoreName() {
    if (store == null || storeName == null)
      return storeName;
    return store.getStoreInternals().getSchemaStoreName(storeName);
  }

  public String getTableName() {
    return tableName != null ? tableName : storeName;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public Locale getLocale() {
    Locale locale = store == null ? null : store.getStoreInternals().getLocale();
    return locale != null ? locale : Locale.getDefault();
  }

  public boolean isResolvable() {
    return resolvable;
  }

  public void setResolvable(boolean resolvable) {
    this.resolvable = resolvable;
    propertiesChanged();
  }

  /**
   * An open data set hands its changed properties to its data and to its store.
   */
  private final void propertiesChanged() {
    if (open) {
      data.updateProperties(this);
      if (store != null)
        store.getStoreInternals().updateProperties(this);
    }
  }

  /** Opens the data set read-only, whatever its store allows. */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public boolean isReadOnly() {
    return readOnly || store != null && storeName != null && store.getStoreInternals().isReadOnly(getSchemaStoreName());
  }

  private boolean readOnly;

  public boolean isOpen() {
    return open;
  }

  /**
   * Raises an error when the data set is open.
   */
  public void checkNotOpen() {
    if (open)
      throw new DataSetException(0, Res.bundle.getString(47));
  }

  // Columns

  public void addColumn(String name, int dataType) {
    addColumn(new Column(name, name, dataType));
  }

  /**
   * Appends column; data already opened is restructured for it.
   */
  public void addColumn(Column column) {
    if (hasColumn(column.getColumnName()) != null)
      DataSetException.throwNoKey();
    Column[] grown = new Column[columns.length + 1];
    System.arraycopy(columns, 0, grown, 0, columns.length);
    grown[columns.length] = column;
    bind(column, columns.length);
    if (data != null) {
      cancel();
      data.prepareRestructure(this);
      data.addColumn(column);
    }
    columns = grown;
    moveToPreferred(column);
    columnsChanged();
  }

  /**
   * Moves column to its preferred ordinal, when it has one in range.
   */
  private final void moveToPreferred(Column column) {
    int from = column.ordinal;
    int to = column.preferredOrdinal;
    if (to < 0 || to >= columns.length || to == from)
      return;
    if (data != null)
      data.moveColumn(from, to);
    Column[] list = new Column[columns.length];
    for (int i = 0, j = 0; i < list.length; i++) {
      if (j == from)
        j++;
      list[i] = i == to ? column : columns[j++];
      list[i].ordinal = i;
    }
    columns = list;
  }

  /**
   * The data, kept by a closed data set too, gets the new columns. Data that needs no restructure
   * has already changed its rows, so an open data set opens its index anew.
   */
  private final void columnsChanged() {
    structureAge++;
    if (data != null) {
      data.setColumns(this, columns);
      if (open && !data.getNeedsRestructure())
        openIndex();
    }
  }

  public void dropColumn(String name) {
    int ordinal = findOrdinal(name);
    if (data != null) {
      cancel();
      data.prepareRestructure(this);
      data.dropColumn(ordinal);
    }
    Column[] rest = new Column[columns.length - 1];
    System.arraycopy(columns, 0, rest, 0, ordinal);
    System.arraycopy(columns, ordinal + 1, rest, ordinal, rest.length - ordinal);
    for (int i = ordinal; i < rest.length; i++)
      rest[i].ordinal = i;
    columns = rest;
    columnsChanged();
  }

  /**
   * Puts column in place of the column at ordinal.
   */
  public void changeColumn(int ordinal, Column column) {
    if (data != null) {
      cancel();
      data.prepareRestructure(this);
      data.changeColumn(ordinal, columns[ordinal], column);
    }
    bind(column, ordinal);
    columns[ordinal] = column;
    moveToPreferred(column);
    columnsChanged();
  }

  public void setColumns(Column[] columns) {
    Column[] list = new Column[columns.length];
    for (int i = 0; i < list.length; i++) {
      list[i] = columns[i];
      bind(list[i], i);
    }
    this.columns = list;
    structureAge++;
    if (open)
      data.setColumns(this, list);
  }

  private final void bind(Column column, int ordinal) {
    column.ordinal = ordinal;
    column.dataSet = this;
  }

  public Column[] cloneColumns() {
    Column[] copy = new Column[columns.length];
    for (int i = 0; i < copy.length; i++)
      copy[i] = columns[i].cloneColumn();
    return copy;
  }

  /**
   * Adds the columns that the data set lacks and returns, for each given column, the ordinal of
   * the data set's column of that name. The flags ask for nothing more of a data set.
   */
  public int[] initColumnData(Column[] given, boolean updateColumns, boolean keepExisting) {
    int[] ordinals = new int[given.length];
    for (int i = 0; i < given.length; i++) {
      Column column = hasColumn(given[i].getColumnName());
      if (column == null) {
        column = given[i];
        addColumn(column);
      }
      ordinals[i] = column.getOrdinal();
    }
    return ordinals;
  }

  public int structureAge() {
    return structureAge;
  }

  public boolean getNeedsRestructure() {
    return open && data.getNeedsRestructure();
  }

  /**
   * Rebuilds the rows for the columns changed since open.
   */
  public void restructure() {
    if (!open)
      return;
    cancel();
    MatrixData rebuilt = data.restructure(this, null, null);
    if (rebuilt != null)
      data = rebuilt;
    data.commitRestructure(this);
    openIndex();
  }

  // Opening and closing

  public boolean open() {
    if (open || neverOpen)
      return false;
    if (data == null) {
      if (store != null)
        data = store.getStoreInternals().open(this, null, 0, -1, null, false);
      else
        data = new MemoryData();
    }
    data.setColumns(this, columns);
    data.openData(this, columns.length > 0);
    data.addDataSet(this);
    openIndex();
    open = true;
    return true;
  }

  public boolean close() {
    if (!open)
      return false;
    post();
    cancel();
    ForeignKeyEditListener.closeSets(this);
    data.removeDataSet(this);
    open = false;
    index = null;
    data = data.closeDataSet(this, 0, null, null, 0, false);
    dispatchAccess(7);
    return true;
  }

  /**
   * The store closed the data under the data set: it is closed without writing back.
   */
  final void closeStorage(int options) {
    cancel();
    open = false;
    index = null;
    data = null;
    dispatchAccess(1);
  }

  /**
   * Deletes every row; a store empties the table, and a closed data set without one drops the
   * rows it keeps.
   */
  public void empty() {
    cancel();
    if (!open) {
      if (store == null)
        data = null;
    } else if (store != null) {
      store.getStoreInternals().empty(this);
      openIndex();
    } else {
      while (getLongRowCount() > 0)
        data.emptyRow(index.getInternalRow(0));
      row = 0;
    }
    dispatchDataChange(2, -1);
  }

  public boolean changesPending() {
    return open && (data.getInsertedRowCount() + data.getUpdatedRowCount() + data.getDeletedRowCount()) > 0;
  }

  public boolean indexExists(SortDescriptor sort, RowFilterListener filter) {
    return open && data.indexExists(sort, filter);
  }

  public ForeignKeyDescriptor[] getForeignKeys() {
    return foreignKeys;
  }

  /**
   * An open data set with a store stores the keys with its table.
   */
  public void setForeignKeys(ForeignKeyDescriptor[] foreignKeys) {
    this.foreignKeys = foreignKeys;
    propertiesChanged();
  }

  /**
   * Rereads the rows after another connection changed them.
   */
  final void dataChanged() {
    if (!open)
      return;
    cancel();
    row = Math.max(Math.min(row, getLongRowCount() - 1), 0);
    dispatchDataChange(2, -1);
  }

  // Listeners and events

  public void addEditListener(EditAdapter listener) {
    EditAdapter[] list = new EditAdapter[editListeners == null ? 1 : editListeners.length + 1];
    if (editListeners != null)
      System.arraycopy(editListeners, 0, list, 0, editListeners.length);
    list[list.length - 1] = listener;
    editListeners = list;
  }

  public void removeEditListener(EditAdapter listener) {
    if (editListeners == null)
      return;
    for (int i = 0; i < editListeners.length; i++) {
      if (editListeners[i] == listener) {
        EditAdapter[] list = new EditAdapter[editListeners.length - 1];
        System.arraycopy(editListeners, 0, list, 0, i);
        System.arraycopy(editListeners, i + 1, list, i, list.length - i);
        editListeners = list.length == 0 ? null : list;
        return;
      }
    }
  }

  public synchronized void addAccessListener(AccessListener listener) {
    accessListeners = EventMulticaster.add(accessListeners, listener);
  }

  public synchronized void removeAccessListener(AccessListener listener) {
    accessListeners = EventMulticaster.remove(accessListeners, listener);
  }

  public void addDataChangeListener(DataChangeListener listener) {
    dataChangeListeners = EventMulticaster.add(dataChangeListeners, listener);
  }

  public void removeDataChangeListener(DataChangeListener listener) {
    dataChangeListeners = EventMulticaster.remove(dataChangeListeners, listener);
  }

  public void enableDataSetEvents(boolean enable) {
    eventsEnabled = enable;
  }

  /**
   * Tells the access listeners that the data set closed (id 2), for reason.
   */
  private final void dispatchAccess(int reason) {
    if (accessListeners != null)
      accessListeners.dispatch(new AccessEvent(this, 2, reason));
  }

  final void dispatchDataChange(int id, long internalRow) {
    if (eventsEnabled && dataChangeListeners != null)
      dataChangeListeners.dispatch(new DataChangeEvent(this, id, internalRow));
  }

  // A trigger manager changes the edit listeners between i and c: i sets whether data set
  // events are sent and returns the former setting, which c restores.

  final int i(boolean enable) {
    int former = eventsEnabled ? 1 : 0;
    eventsEnabled = enable;
    return former;
  }

  final void c(int former) {
    eventsEnabled = former == 1;
    // a trigger added or removed (TriggerManager) goes on to the store
    propertiesChanged();
  }

  /**
   * Progress of a long operation on the data set (13: a sort). The project has no status
   * listener type, so there is no one to tell.
   */
  public void statusMessage(int code, String message) {
  }

  // Provider and resolver state

  public boolean metaDataMissing() {
    return metaDataMissing;
  }

  public void markMetaDataMissing(boolean missing) {
    metaDataMissing = missing;
  }

  public boolean providerPropertyChanged() {
    return providerPropertyChanged;
  }

  public void markProviderPropertyChanged(boolean changed) {
    providerPropertyChanged = changed;
  }

  /**
   * The data, which tells whether a provider must copy its streams.
   */
  public MatrixData providerOptions() {
    return data;
  }

  public void beginResolution(boolean post) {
    if (post)
      post();
    resolving = true;
  }

  public void finishResolution() {
    resolving = false;
  }
}
