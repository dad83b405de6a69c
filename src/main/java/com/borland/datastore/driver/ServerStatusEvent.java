package com.borland.datastore.driver;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;

/**
 * An event reporting a server status to ServerStatusListener instances.
 */
public class ServerStatusEvent extends DispatchableEvent
{
  private int statusCode;
  private ServerConnection serverConnection;
  private Throwable error;

  /**
   * Casts the listener, so a listener that is not a ServerStatusListener causes a
   * ClassCastException.
   */
  public void dispatch(EventListener listener)
  {
    ((ServerStatusListener) listener).serverStatusMessage(this);
  }

  public final Throwable getError()
  {
    return error;
  }

  public final ServerConnection getServerConnection()
  {
    return serverConnection;
  }

  public final int getStatusCode()
  {
    return statusCode;
  }

  /** Package scoped constructor. o is the event source.
   */
  ServerStatusEvent(int statusCode, ServerConnection sc, Object o, Throwable e)
  {
    // The source o goes to the superclass. sc and e are stored as given, and the getters return
    // them unchanged.
    super(o);
    this.statusCode = statusCode;
    serverConnection = sc;
    error = e;
  }
}
