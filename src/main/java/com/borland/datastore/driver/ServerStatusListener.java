/*
 * Callback that ServerStatusEvent.dispatch invokes, passing itself as the event.
 */
package com.borland.datastore.driver;

import java.util.EventListener;

public interface ServerStatusListener extends EventListener
{
  void serverStatusMessage(ServerStatusEvent event);
}
