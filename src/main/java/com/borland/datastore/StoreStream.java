package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

/**
 * Base class for a stream stored in the DataStore. The underlying row handle is opened lazily.
 */


abstract class StoreStream {
  RowVariant rowBuffer[];
  ConnectionBinding store;
  StreamFieldCodec streamCodec;
  boolean ready;
  boolean initialized;
  int maxLength;
  int rowWidth;
  private int position;
  private int fetchIndex;
  StoreOwner owner;
  String name;
  DataStoreRowCursor dataTable;
  DataStoreRowCursor metaTable;
  StoreRowState handle;
  StreamProperties properties;

  abstract boolean matches(StoreContext constaints);

  /**
   * Returns the size of the stream.
   *
   * @return the stream size
   */

  long getSize() {
    return (handle == null) ? 0 : handle.getTotalRows();
  }

  /**
   * Hook for subclasses; does nothing by default.
   */

  void attachConnection(DataStoreConnection con, int ordinal) {
  }

  /** Sets the position. */

  final void setPosition(int pos) {
    // Before the stream is open, the position is held locally. Once open it lives in
    // handle.version, and close copies it back.
    if (handle == null)
      position = pos; // Still not open
    else
      handle.version = pos;
  }

  /** Reports the position. */

  final int getPosition() {
    return (handle == null) ? position : handle.version;
  }

  /**
   * Closes the stream
   */

  void close(boolean clearBinding) {
    if (handle != null) {
      // The position is saved before the handle is dropped, so getPosition stays correct after
      // close.
      position = handle.version;
      handle.closeStream();
      // Clearing the binding also drops owner, so a later ensureOpen raises the pending error.
      if (clearBinding) {
        owner = null;
        properties = null;
      }
      handle = null;
      metaTable = null;
      dataTable = null;
      rowBuffer = null;
      streamCodec = null;
      initialized = false;
    }
  }

  /**
   * Returns the length of a row in the stream
   *
   * @return the row length
   */

  final int getRowWidth() {
    if (!initialized)
      ensureOpen();

    return rowWidth;
  }

  abstract void attach(StoreOwner binding);

  private final void bind() {
    attach(owner);
    metaTable = handle.getKeyCursor();
    dataTable = handle.getRowCursor();
    initialized = true;
    // The view cursor's last codec, at index rowBuffer.length - 1, must be a StreamFieldCodec.
    streamCodec = (StreamFieldCodec)metaTable.columns[rowBuffer.length - 1];
  }

  final void ensureOpen() {
    if (!initialized) {
      // A stream without an owner cannot be reopened.
      if (owner == null)
        DataStoreException.raisePendingError();
      handle = new StoreRowState();
      handle.open(properties, store);
      bind();
    }
  }

  final void startAppend() {
    // Unlike ensureOpen, this always builds a new handle with openRow, even when the stream is
    // already initialized.
    handle = new StoreRowState();
    handle.create(properties, store);
    bind();
  }

  /**
   * Flushes any unsaved updates to the stream
   */
  final void flush() {
    if (owner != null) {
      ensureOpen();
      handle.flush(true);
    }
  }

  final boolean isClosed() {
    // A stream without an owner cannot be reopened, so it counts as closed. Otherwise the stream
    // is closed when it has no handle.
    if (owner == null)
      return true;
    else
      return handle == null;
  }

  final StoreRowState getHandle() {
    ensureOpen();
    return handle;
  }

  StoreStream(StreamProperties props, ConnectionBinding wrapper) {
    this.name = props.tableName;
    this.properties = props;
    this.store = wrapper;

    // The position starts at rowCount and the row width at columnCount.
    position = props.rowCount;
    owner = props.owner;
    rowWidth = props.columnCount;
  }
}
