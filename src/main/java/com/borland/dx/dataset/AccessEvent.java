package com.borland.dx.dataset;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;

/**
 * An access change of a store: its id says what happened (2 closes) and its reason why.
 */
public class AccessEvent extends DispatchableEvent {
  private int id;
  private int reason;

  public AccessEvent(Object source, int id, int reason) {
    super(source);
    this.id = id;
    this.reason = reason;
  }

  public int getID() {
    return id;
  }

  public int getReason() {
    return reason;
  }

  public void dispatch(EventListener listener) {
    ((AccessListener) listener).accessChange(this);
  }
}
