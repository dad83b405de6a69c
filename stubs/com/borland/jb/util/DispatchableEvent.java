package com.borland.jb.util;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Stand-in for an outside library that can't be had: an event that knows how to hand itself to a
 * listener, so that an EventMulticaster can dispatch it to any kind of listener.
 */
public abstract class DispatchableEvent extends EventObject
{
  public DispatchableEvent(Object source) {
    super(source);
  }

  /** Calls the listener's method for this event. */
  public abstract void dispatch(EventListener listener);
}
