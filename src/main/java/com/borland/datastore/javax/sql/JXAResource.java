package com.borland.datastore.javax.sql;

import com.borland.datastore.PrintLogContext;
import com.borland.datastore.driver.BConnection;
import com.borland.datastore.jdbc.LConnection;
import com.borland.datastore.jdbc.RConnection;
import com.borland.dx.dataset.DataSetException;
import com.borland.javax.sql.DataSourceProperties;
import com.borland.javax.sql.DelegateConnection;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Base class of {@link JXALocal} and {@link JXARemote}.
 * <p>
 * Applications should not use instances of this class directly, but should treat instances
 * as transparent implementations of XAResource.
 */
public abstract class JXAResource implements XAResource
{
  // logger for the underlying connection
  PrintLogContext logContext;

  // the auto-commit setting of the delegate before switching to a global
  // transaction, restored when leaving it.
  public boolean saveAutoCommit;

  // true if we are in a global tx
  public boolean isGlobal;

  /**
   * Data source properties.
   */
  DataSourceProperties properties;

  /**
   * Delegate connection, if any.
   */
  DelegateConnection delegate;

  /**
   * Transaction id.
   */
  Xid xid;

  /**
   * The RM log writer.
   */
  PrintWriter logWriter;

  /**
   * Starts work on behalf of a transaction branch.
   * @param xidArg A global transaction identifier to be associated with the resource.
   * @param flags One of the following values: TMNOFLAGS, TMRESUME.
   * @throws XAException An error has occurred. Possible XAExceptions are XAER_RMERR,
   * XAER_DUPID, XAER_OUTSIDE, XAER_RMFAIL, XAER_INVAL, or XAER_PROTO.
   */
  public abstract void start(Xid xidArg, int flags) throws XAException;

  /**
   * Sets the transaction timeout.
   * @param seconds The transaction timeout in seconds.
   * @throws javax.transaction.xa.XAException Throws this exception if there was an error.
   * @return Returns true if the transaction timeout is set successfully; otherwise false.
   */
  public abstract boolean setTransactionTimeout(int seconds) throws XAException;

  /**
   * Informs the resource manager to roll back work done on behalf of a transaction branch.
   * @param xidArg A global transaction identifier.
   * @throws XAException An error has occurred. Possible exceptions are XA_RB*, XAER_RMERR,
   * XAER_RMFAIL, XAER_NOTA, XAER_INVAL, or XAER_PROTO.
   */
  public abstract void rollback(Xid xidArg) throws XAException;

  /**
   * Obtains a list of prepared transaction branches from a resource manager. The transaction
   * manager calls this method during recovery to obtain the list of transaction branches that are
   * currently in prepared or heuristically completed states.
   * @param flag One of TMNOFLAGS, TMSTARTRSCAN, TMENDRSCAN, TMSTARTRSCAN | TMENDRSCAN.
   * @throws XAException An error has occurred. Possible values are XAER_RMERR, XAER_RMFAIL,
   * XAER_INVAL, and XAER_PROTO.
   * @return The resource manager returns zero or more XIDs of the transaction branches that are
   * currently in a prepared or heuristically completed state. If an error occurs during the
   * operation, the resource manager should throw the appropriate XAException.
   */
  public abstract Xid[] recover(int flag) throws XAException;

  /**
   * Prepares a transaction branch for commit.
   * @param xidArg A global transaction identifier.
   * @throws XAException An error has occurred. Possible exception values are XA_RB*, XAER_RMERR,
   * XAER_RMFAIL, XAER_NOTA, XAER_INVAL, or XAER_PROTO.
   * @return If the resource manager is read-only, it can return XA_RDONLY, which informs the
   * transaction manager that the transaction branch is complete.
   */
  public abstract int prepare(Xid xidArg) throws XAException;

  /**
   * Two resources belong to the same resource manager if they are the same object or
   * their resource manager names (see getResourceManagerName()) are equal.
   * @param xares An XAResource object whose resource manager instance is to be determined.
   * @throws XAException Possible exception values are XAER_RMERR, XAER_RMFAIL.
   * @return Returns true if its the same RM instance; otherwise false.
   */
  public boolean isSameRM(XAResource xares) throws XAException
  {
    // Identity short-circuits before the name lookup, so an object always matches itself.
    if (this == xares)
    {
      return true;
    }
    // Only another JXAResource can share a resource manager; any other XAResource implementation
    // is always treated as a different one.
    if(xares instanceof JXAResource)
    {
      String resource1 = this.getResourceManagerName();
      String resource2 = ((JXAResource)xares).getResourceManagerName();
      // Names are compared by string content, so two separate instances that report the same name
      // count as the same resource manager.
      return resource1.equals(resource2);
    }
    return false;
  }

  /**
   * Obtains the current transaction timeout value set for an XAResource instance.
   * @throws XAException An error has occurred.
   * @return The value of the transaction timeout in seconds.
   */
  public abstract int getTransactionTimeout() throws XAException;

  /**
   * Tells the resource manager to forget about a heuristically completed transaction branch.
   * @param xidArg A global transaction identifier.
   * @throws XAException  An error has occurred. Possible XAExceptions are XAER_RMERR, XAER_RMFAIL,
   * XAER_NOTA, XAER_INVAL, or XAER_PROTO.
   */
  public abstract void forget(Xid xidArg) throws XAException;

  /**
   * Ends the work performed on behalf of a transaction branch. The resource manager dissociates
   * the XA resource from the transaction branch specified and lets the transaction complete.
   * @param xidArg A global transaction identifier that is the same as what was used previously
   * in the start method.
   * @param flag One of TMSUSPEND, TMFAIL, or TMSUCCESS.
   * @throws XAException  An error has occurred. Possible exception values are XAER_RMERR, XAER_RMFAIL,
   * XAER_NOTA, XAER_INVAL, XAER_PROTO, or XA_RB*.
   */
  public abstract void end(Xid xidArg, int flag) throws XAException;

  /**
   * Commits the global transaction specified by xid.
   * @param xidArg A global transaction identifier.
   * @param onePhase If true, the resource manager should use a one-phase commit protocol
   * to commit the work done on behalf of xid.
   * @throws XAException  An error has occurred. Possible XAExceptions are XA_HEUR*, XA_RB*,
   * XAER_RMERR, XAER_RMFAIL, XAER_NOTA, XAER_INVAL, or XAER_PROTO.
   */
  public abstract void commit(Xid xidArg, boolean onePhase) throws XAException;

  /**
   * A string identifying the resource manager this instance is talking to; used by isSameRM.
   * @throws XAException on error
   * @return id of the resource manager this instance is talking to.
   */
  abstract String getResourceManagerName() throws XAException;

  /**
   * Closes this resource.
   * @throws SQLException if close fails
   */
  public abstract void close() throws SQLException;

  /**
   * log a diagnostics message if the xa option is set
   * @param message String containing the message to be logged.
   */
  abstract void logMessage(String message);

  /**
   * Sets the delegate connection whose auto-commit setting follows the global transaction state.
   * @param delegate Delegate on which to set.
   */
  public abstract void setDelegate(DelegateConnection delegate);

  /**
   * Return true if we can log something.
   * @return True if logging is enabled.
   */
  final boolean isLoggingEnabled()
  {
    // The || only reads logContext when no writer was captured, so logContext must be set (create
    // does this) before logging with a null writer.
    return logWriter != null || logContext.logXA;
  }

  /**
   * Tell applications if they are in a global tx with us.
   * @return True if a global tx.
   */
  public final boolean isGlobalTx()
  {
    return isGlobal;
  }

  /**
   * Make sure we switch to global tx if necessary.
   * @param global True if in global tx.
   * @throws XAException if an error occurs.
   */
  final void setGlobal(boolean global)
    throws XAException
  {
    // switching to a global transaction: turn off auto-commit
    if (global && delegate != null)
    {
      // Saves the current auto-commit before turning it off, so leaving the global transaction can
      // restore it.
      try
      {
        // remember this so we can go back to it if necessary
        saveAutoCommit = delegate.getAutoCommit();
        delegate.setAutoCommit(false);
        // isGlobal becomes true only after auto-commit is off; if setAutoCommit fails, the flag
        // keeps its previous value.
        isGlobal = global;
      }
      catch (SQLException sqle)
      {
        // The SQLException becomes an XAException carrying only its message; its stack trace goes
        // to the log writer, if there is one.
        throw wrapException(sqle);
      }
    }
    // leaving a global transaction: restore the saved auto-commit setting
    else if(isGlobal && delegate != null)
    {
      try
      {
        // The flag is cleared before auto-commit is restored, so a failed restore still leaves
        // this resource outside the global transaction. With no delegate, neither branch runs and
        // isGlobal is unchanged.
        isGlobal = global;
        delegate.setAutoCommit(saveAutoCommit);
      }
      catch (SQLException sqlex)
      {
        throw wrapException(sqlex);
      }
    }
  }

  /**
   * Create an XAException from an XA int error code.  This also optionally
   * logs the create.
   * @param errorCode  The error code.
   * @return The XAException created.
   * @throws XAException on error.
   */
  final XAException createXAException(int errorCode) throws XAException
  {
    // The exception is built and logged here but returned, not thrown; callers throw it
    // themselves.
    XAException xaex = new XAException(errorCode);
    // isLoggingEnabled tests the writer captured at construction, but the stack trace goes to the
    // writer the properties hold now, and only if that one is non-null.
    PrintWriter log = getLogWriter();
    if (isLoggingEnabled())
    {
      // Message 0 of the bundle, with the code in hex; for example XAER_RMERR (-3) prints as
      // "fffffffd".
      logMessage(Res.bundle.format(0, Integer.toHexString(errorCode)));
      if(log != null)
      {
        xaex.printStackTrace(log);
      }
      if (logContext.logXA)
      {
        logContext.printStackTraceEx(256, xaex);
      }
    }
    return xaex;
  }

  /**
   * Wrap an exception by printing its stack trace to the log and
   *  then returning a new XAException that wraps its message.
   * @param ex  The exception to wrap.
   * @return The resulting XAException.
   * @throws XAException on error.
   */
  final XAException wrapException(Exception ex) throws XAException
  {
    // Prints only to the properties' writer, whether or not XA logging is on; the returned
    // exception keeps only the message, not the original exception.
    PrintWriter log = getLogWriter();
    if(log != null)
    {
      ex.printStackTrace(log);
    }
    return new XAException(ex.getMessage());
  }

  /**
   * Return the PrintWriter to the log.
   * @throws XAException on error.
   * @return The PrintWriter, possibly null.
   */
  final PrintWriter getLogWriter() throws XAException
  {
    // properties must be non-null; the result may be null when no writer is configured.
    return properties.getLogWriter();
  }

  /**
   * Constructor that takes DataSourceProperties.
   */
  JXAResource(DataSourceProperties properties)
  {
    this.properties = properties;
    // Captured once here; later changes to the properties' writer do not affect isLoggingEnabled.
    this.logWriter = properties.getLogWriter();
  }

  /**
   * Create a JXAResource for the connection.
   * @param aConnection - The JDBC Connection object passed by the server.
   * @param delegate - The optional DelegateConnection.
   * @param properties The DataSourceProperties for this resource manager.
   * @throws java.sql.SQLException if the JXAResource cannot be constructed.
   * @return A JXAResource.
   */
  public static final JXAResource create(
    BConnection aConnection,
    DelegateConnection delegate,
    DataSourceProperties properties)
    throws SQLException
  {
    try
    {
      JXAResource jxar;
      // An RConnection gets a remote resource; every other connection is cast to LConnection, so
      // any other BConnection type fails with ClassCastException.
      if(aConnection instanceof RConnection)
      {
        jxar = (new JXARemote((RConnection)aConnection, properties));
      }
      else
      {
        jxar = (new JXALocal((LConnection)aConnection, properties));
      }
      // logContext is assigned only after construction and setDelegate, so it is still null while
      // they run.
      jxar.setDelegate(delegate);
      jxar.logContext = aConnection.logContext;
      return jxar;
    }
    catch(DataSetException dse)
    {
      // A DataSetException from either constructor is rethrown as an SQLException carrying only
      // its message.
      throw new SQLException(dse.getMessage());
    }
  }
}
