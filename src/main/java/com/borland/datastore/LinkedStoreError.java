/*
 * Records a pair of connection references, copied on construction, with an optional earlier error,
 * and renders them through the resource bundle. toString shows only one level of cause: the
 * cause's pair comes first, then this pair.
 */
package com.borland.datastore;

class LinkedStoreError {
  LinkedStoreError cause;
  private ConnectionRef firstValue;
  private ConnectionRef secondValue;

  private final String describeValues() {
    return Res.bundle.format(167, new String[]{firstValue.toString(), secondValue.toString()});
  }

  private final String describeChain() {
    return this.cause == null ? this.describeValues() : this.cause.describeValues() + "\n" + this.describeValues();
  }

  public String toString() {
    return Res.bundle.getString(28) + this.describeChain();
  }

  LinkedStoreError(ConnectionRef first, ConnectionRef second, LinkedStoreError cause) {
    this(first, second);
    this.cause = cause;
  }

  LinkedStoreError(ConnectionRef first, ConnectionRef second) {
    this.firstValue = first.copy();
    this.secondValue = second.copy();
  }
}
