package com.borland.dx.dataset;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;

/**
 * A change of a data set's rows. An id of 1 is a posted row, any other a change of the data.
 */
public class DataChangeEvent extends DispatchableEvent {
  private int id;
  private long row;

  public DataChangeEvent(Object source, int id, long row) {
    super(source);
    this.id = id;
    this.row = row;
  }

  public void dispatch(EventListener listener) {
    if (id == 1)
      ((DataChangeListener) listener).postRow(this);
    else
      ((DataChangeListener) listener).dataChanged(this);
  }
}
