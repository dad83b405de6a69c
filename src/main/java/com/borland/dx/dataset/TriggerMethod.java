package com.borland.dx.dataset;

/**
 * A TriggerMethod is used to add specialized functionality to datasets before or after edit operations.
 * TriggerMethods can hook the following operations:<p>
 * <ul>
 * <li>adding<p>
 * <li>added<p>
 * <li>updating<p>
 * <li>updated<p>
 * <li>deleting<p>
 * <li>deleted<p>
 * </ul><p>
 * @see {@link com.borland.dx.dataset.TriggerFactory TriggerFactory}
 * @see {@link com.borland.dx.dataset.TriggerDescriptor TriggerDescriptor}
 * @see {@link com.borland.dx.dataset.TriggerManager TriggerManager}
 */
public abstract class TriggerMethod {

  /**
   * Initialize trigger with the method name of its descriptor.
   * @param methodName String
   */
  public abstract void init(String methodName);
  public abstract void invoke() throws Exception;
  public abstract TriggerMethod cloneMethod();


  public TriggerDescriptor desc;
  public ReadRow oldRow;
  public ReadWriteRow row;
  public DataSet table;
  public long internalRow;
  public Variant getValue;
  /**
   * Set by TriggerManager while invoke runs; when set, the manager fires a cloneMethod copy
   * instead.
   */
  boolean running;

  /**
   * Utility method to return a String of COLUMN=VALUE pairs separated by ':'.
   * The values written depend on the trigger type.
   * @param oldValues boolean
   * @return String
   */
  public final String toRowString(boolean oldValues) {
    // Builds pairs such as "A=1:B=2" and stops at the first column whose value read throws
    // DataSetException.
    StringBuffer sb = new StringBuffer();
    ReadRow _row = this.getRow();
    int cols = _row.getColumnCount();
    for (int i = 0; i < cols; i++) {
      String id = _row.getColumn(i).getColumnName();
      try {
        if (sb.length() > 0) {
          sb.append(':');
        }
        sb.append(id);
        sb.append('=');
        sb.append(this.getValue(i, oldValues).toString());
      }
      catch (DataSetException t) {
        break;
      }
    }
    return sb.toString();
  }

  /**
   * Number of columns of the table.
   * @return int
   */
  public final int getColumnCount() {
    return table.getColumnCount();
  }

  /**
   * Get value from dataset
   * @param col column ordinal
   * @param oldValue boolean
   * @return Variant
   */
  public final Variant getValue(int col, boolean oldValue) {
    // Fills and returns the shared getValue field, so each call changes the Variant an earlier
    // call returned; getValue must be set first.
    ReadRow _row = getValueRow(col, oldValue);
    _row.getVariant(col, getValue);
    return getValue;
  }

  /**
   * Get value row
   * @param col column ordinal
   * @param oldValue boolean
   * @return ReadRow
   */
  public final ReadRow getValueRow(int col, boolean oldValue) {
    // updating/updated read old values for columns not set in this edit; deleted always reads the
    // old row; other types ignore oldValue.
    int type = this.desc.triggerType;
    ReadRow _row = getCurrentRow();
    switch (type) {
      case 3: // updating
      case 4: // updated
        if (oldValue) {
          _row = getOldRow();
        }
        else {
          //columns not set in this edit are read from the old row
          if (MatrixData.getSetColumn(_row, col) == null) {
            _row = getOldRow();
          }
        }
        break;
      case 6: // deleted
        _row = getOldRow();
        break;
      default :
        break;
    }
    return _row;
  }

  /**
   * Row the trigger works on; the old row for after-delete triggers.
   *
   * @return ReadRow
   */
  public final ReadRow getRow() {
    // Only deleted triggers use the old row; updated triggers get the current row.
    int type = this.desc.triggerType;
    ReadRow _row = getCurrentRow();
    switch (type) {
      case 6: // deleted
        _row = getOldRow();
        break;
    }
    return _row;
  }
  /**
   * Get the current row as a ReadWriteRow.
   * @return ReadWriteRow current row
   */
  public final ReadWriteRow getWritableRow() {
    return getCurrentRow();
  }

  private final ReadRow getOldRow() {
    // Trigger code may move the cursor, so the row captured when the trigger fired is restored
    // before reading.
    if (table.getInternalRow() != internalRow) {
      table.goToInternalRow(internalRow);
    }
    return oldRow;
  }

  private final ReadWriteRow getCurrentRow() {
    if (table.getInternalRow() != internalRow) {
      table.goToInternalRow(internalRow);
    }
    return row;
  }

}
