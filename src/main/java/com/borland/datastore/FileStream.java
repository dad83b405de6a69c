/*
 * Byte stream over a blob node: it registers itself with the node, opens the base stream at the
 * node's length, and hands writes, block seeks and closing to the node. Each DataSetException is
 * rethrown as an IOException carrying the same message.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

/**
 * Blob stream over a node of a data store; writes go through the owning connection.
 */
public class FileStream extends BlobStream {
  int mode;
  DataStoreConnection connection;
  private boolean readOnly;
  BlobStreamHandle blobNode;
  FileStream nextStream;
  private StoreOwner owner2;

  FileStream(DataStoreConnection connection, BlobStreamHandle node) {
    super();
    node.addStream(this);
    this.connection = connection;
    // Write permission is read once here, and write calls checkWritable only when it was false.
    readOnly = !connection.canWrite();
    attachNode(node);
    owner2 = ((StoreStream)node).owner;
  }

  public int getLength() {
    return blobNode.blobLength;
  }

  public void close() throws IOException {
    try {
      if (blobNode != null) {
        blobNode.releaseStream(connection, this);
        // Clearing the node makes a second close do nothing.
        blobNode = null;
      }
    } catch (DataSetException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  public void write(byte b[], int offset, int length) throws IOException {
    try {
      if (readOnly) connection.checkWritable();
      blobNode.writeBlobData(this, b, offset, length);
    } catch (DataSetException e) {
      throw new IOException(e.getMessage());
    }
  }

  final void attachNode(BlobStreamHandle node) {
    super.open(node, node.blobLength);
    blobNode = node;
  }

  final boolean fetchBlock(int offset) {
    return (blobNode.seekBlock(this, offset) != false);
  }
}
