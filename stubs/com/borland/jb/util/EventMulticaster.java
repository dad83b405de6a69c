package com.borland.jb.util;

import java.util.EventListener;

/**
 * Stand-in for an outside library that can't be had: an immutable chain of listeners. add,
 * remove and merge return a new chain (or null when it is empty), so a field holding a chain is
 * replaced, never changed in place; dispatch hands an event to every listener in order.
 */
public class EventMulticaster
{
  private final EventListener[] listeners;

  private EventMulticaster(EventListener[] listeners) {
    this.listeners = listeners;
  }

  /** Returns chain with listener added at its end; a listener already there is not added again. */
  public static EventMulticaster add(EventMulticaster chain, EventListener listener) {
    if (listener == null)
      return chain;
    if (chain == null)
      return new EventMulticaster(new EventListener[] {listener});
    for (EventListener l : chain.listeners)
      if (l == listener)
        return chain;
    EventListener[] list = new EventListener[chain.listeners.length + 1];
    System.arraycopy(chain.listeners, 0, list, 0, chain.listeners.length);
    list[chain.listeners.length] = listener;
    return new EventMulticaster(list);
  }

  /** Returns chain without listener, or null when none is left. */
  public static EventMulticaster remove(EventMulticaster chain, EventListener listener) {
    if (chain == null)
      return null;
    for (int i = 0; i < chain.listeners.length; i++) {
      if (chain.listeners[i] == listener) {
        if (chain.listeners.length == 1)
          return null;
        EventListener[] list = new EventListener[chain.listeners.length - 1];
        System.arraycopy(chain.listeners, 0, list, 0, i);
        System.arraycopy(chain.listeners, i + 1, list, i, list.length - i);
        return new EventMulticaster(list);
      }
    }
    return chain;
  }

  /** Returns a chain with the listeners of both, first's before second's. */
  public static EventMulticaster merge(EventMulticaster first, EventMulticaster second) {
    if (second == null)
      return first;
    for (EventListener l : second.listeners)
      first = add(first, l);
    return first;
  }

  /** Hands event to each listener in turn. */
  public void dispatch(DispatchableEvent event) {
    for (EventListener l : listeners)
      event.dispatch(l);
  }
}
