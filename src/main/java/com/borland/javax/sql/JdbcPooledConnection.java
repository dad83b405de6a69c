/*
 * Wraps one physical JDBC connection as a pooled and XA connection, handing out a
 * DelegateConnection as the logical handle while statements are cached through the StatementCache
 * superclass. getConnection builds the delegate lazily and links it to the XA resource when one
 * exists. getXAResource calls getConnection first so the delegate exists before JXAResource.create
 * receives it. When the logical handle is closed, notifyClosed restores the read-only mode, tells
 * the listeners and drops the delegate. close shuts the physical connection and clears the
 * delegate, XA resource and listeners.
 */
package com.borland.javax.sql;

import com.borland.datastore.driver.BConnection;
import com.borland.datastore.javax.sql.JXAResource;
import com.borland.dx.dataset.Designable;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

class JdbcPooledConnection extends StatementCache implements Designable, XAConnection, PooledConnection {

  /**
   * Passed to the superclass as its maximum statement count and also kept here.
   */
  private transient int cacheSize;
  private transient DataSourceProperties properties;
  private transient JXAResource xaResource;
  private transient DelegateConnection delegateConnection;
  /**
   * Set only when the physical connection is a BConnection; without it getXAResource returns null.
   */
  transient BConnection borlandConnection;
  private transient Connection connection;
  /**
   * Built once in the constructor, so every connectionClosed notification carries the same event
   * object.
   */
  private transient ConnectionEvent closeEvent;
  private transient boolean closing;
  private transient PrintWriter logWriter;
  /**
   * May hold null slots left by removeListener, so every loop over it checks each entry for null.
   */
  private transient ConnectionEventListener[] listeners;

  /**
   * Prefixes the message with this object's hash string, then writes it to this connection's
   * writer if set and always to DriverManager.println; callers test both writers first to avoid
   * building the string.
   */
  final void logMessage(String message) {

    message = String.valueOf(String.valueOf((DataSourceProperties.hashString(this))))+":JPooledConnection."+message;
    if (logWriter != null)
      logWriter.println(message);
    DriverManager.println(message);
  }

  /**
   * Clears only the first slot that holds this exact listener, leaving a null hole; the array
   * never shrinks and must be non-null on entry.
   */
  private final void removeListener(ConnectionEventListener listener) {

    for (int len = 0; len < listeners.length; ++len) {
      if (listeners[len] == listener) {
        listeners[len] = null;
        return;
      }
    }
  }

  /**
   * Listeners are not checked for duplicates, so one added twice is notified twice. For example
   * [a, null, c] plus d becomes [a, d, c], while [a, b] plus d is copied into a new array [a, b,
   * d].
   */
  private final void addListener(ConnectionEventListener listener) {
    ConnectionEventListener[] newListeners;
    int len;

    if (listeners == null) {
      listeners = new ConnectionEventListener[1];
      listeners[0] = listener;
    } else {
      // reuse a slot freed by removeListener before growing the array
      for (len = 0; len < listeners.length; ++len) {
        if (listeners[len] == null) {
          listeners[len] = listener;
          return;
        }
      }

      len = listeners.length;
      newListeners = new ConnectionEventListener[len+1];
      System.arraycopy(listeners, 0, newListeners, 0, len);
      listeners = newListeners;
      listeners[len] = listener;
    }
  }
  
  /**
   * The XA resource is created once and reused; it stays null while the physical connection is not
   * a BConnection.
   */
  public XAResource getXAResource() throws SQLException {

    this.getConnection();
    if (logWriter != null || DriverManager.getLogWriter() != null)
      logMessage("getXAResource()");
    if (xaResource == null && borlandConnection != null) {
      xaResource = JXAResource.create(borlandConnection,delegateConnection, properties);
      delegateConnection.xaResource = xaResource;
    }
    return xaResource;
  }

  public synchronized void removeConnectionEventListener(ConnectionEventListener listener) {

    if (listeners != null)
      removeListener(listener);
  }

  public synchronized void addConnectionEventListener(ConnectionEventListener listener) {

    addListener(listener);
  }

  /**
   * Runs when the logical handle is closed, under this object's lock.
   */
  final synchronized void notifyClosed() throws SQLException {

    // A user may change read-only through the handle, so it is reset to the configured value
    // before the connection is reused.
    if (connection.isReadOnly() != properties.isReadOnly()) {
      connection.setReadOnly(properties.isReadOnly());
    }
    ConnectionEventListener[] list = listeners;
    if (list != null) {
      for (int len = 0; len < list.length; ++len) {
        ConnectionEventListener listener = list[len];
        if (listener != null) listener.connectionClosed(closeEvent);
      }
    }
    // Clearing the delegate makes the next getConnection build a fresh one; an XA resource gets it
    // at once, as it switches the physical connection's auto-commit through its delegate.
    delegateConnection = null;
    if (xaResource != null)
      getConnection();
  }

  /**
   * Locks the current delegate, or this when there is none, and then this; the finally block
   * clears closing, so a later call can close again even if this one throws.
   */
  public void close() throws SQLException {

    // A call that arrives while closing is set returns without doing anything.
    if (closing) return;
    Object lockObject = delegateConnection;
    if (lockObject == null) lockObject = this;

    synchronized(lockObject) {
      synchronized(this) {
        try {
          closing = true;
          // Detaches the XA resource from the delegate before the physical connection is closed.
          if (xaResource != null)
            xaResource.setDelegate(null);
          if (connection != null)
            connection.close();
          if (delegateConnection != null)
            delegateConnection.releaseResources(false);
          xaResource = null;
          connection = null;
          delegateConnection = null;
          listeners = null;
        } finally {
          closing = false;
        }
      }
    }
  }

  /**
   * Returns the same delegate on each call until notifyClosed or close clears it.
   */
  public synchronized Connection getConnection() throws SQLException {

    if (logWriter != null || DriverManager.getLogWriter() != null)
      logMessage("getConnection()");
        if (delegateConnection == null) {
      delegateConnection = new DelegateConnection(connection,this);
      if (xaResource != null) {
        xaResource.setDelegate(delegateConnection);
        delegateConnection.xaResource = xaResource;
      }
    }
        return delegateConnection;
  }

  /**
   * Takes the factory's log writer; the driver print log is set only for a BConnection.
   */
  final void applyFactorySettings(JdbcConnectionFactory jdbcconnectionfactory)
  {
      logWriter = ((com.borland.javax.sql.JdbcConnectionFactory) (jdbcconnectionfactory)).logWriter;
      if(borlandConnection != null)
         borlandConnection.setDriverPrintLog(((JdbcConnectionFactory)jdbcconnectionfactory).log);
  }
  
  /**
   * The log writer starts as the one in properties and may later be replaced by
   * applyFactorySettings.
   */
  JdbcPooledConnection(Connection connection, DataSourceProperties properties, int cacheSize) {
    super(cacheSize);
    this.properties = properties;
    this.connection = connection;
    this.cacheSize = cacheSize;
    if (connection instanceof BConnection) {
      borlandConnection = (BConnection)connection;
    }
    closeEvent = new ConnectionEvent(this);
    this.logWriter = properties.logWriter;
  }

  /**
   * Statements are cached inside this connection rather than by a pool, so no statement events are
   * sent and the listeners need not be kept.
   */
  public void addStatementEventListener(StatementEventListener listener) {
  }

  /**
   * No-op for the same reason as addStatementEventListener.
   */
  public void removeStatementEventListener(StatementEventListener listener) {
  }
}
