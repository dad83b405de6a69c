/*
 * Chainable node through next, pairing a row number and id with a blob stream.
 */
package com.borland.datastore.query;

import java.io.InputStream;

public class RowBlob {
  public RowBlob next;
  public Object dbxInputStreamReader;
  public boolean outParam;
  public long row;
  public int id;
  public InputStream blob;
}
