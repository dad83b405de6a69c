package com.borland.datastore.javax.sql;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.XATx;
import com.borland.datastore.query.SqlLog;
import com.borland.dx.dataset.DataSetException;
import com.borland.javax.sql.DataSourceProperties;
import com.borland.javax.sql.DelegateConnection;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A XAResource represents the session capabilities of one transaction manager
 * with a resource manager at a single point in time.
 */
public abstract class JXA extends JXAResource
{
	// Current transaction timeout in seconds.
	int timeoutSeconds;

	// The actual connection.
	DataStoreConnection connection;
	private XAList xaList;
	private XATx currentTx;
	/**
	 * Next resource in the transaction's chain, whose head is tx.res.
	 */
	private JXA linkedResource;
	private XATx activeTx;
	// Association state: 1 active, 2 suspended, 4 ended with success, 16 failed.
	private int flags;
	/**
	 * Monitor for start(); setDelegate points it at the delegate and bind at the connection, so
	 * the later call wins.
	 */
	private Object lock;

	/**
	 * Sets up the delegate that can access the physical connection.
	 * @param del the physical pooled connection.
	 */
	public final void setDelegate(DelegateConnection del)
	{
		this.delegate = del;
		this.lock = del;
	}

	/**
	 * Checks if the resources linked to the transaction have one of the
	 * given flags set.
	 * @param tx the transaction
	 * @param needFlags the flags to look for
	 * @param checkOnlyOne true if only need to check one (e.g. for resume)
	 * @return true if the flag was there
	 */
	private boolean checkFlags(XATx tx, int needFlags, boolean checkOnlyOne)
	{
		JXA res = tx.res;
		if (res == null)
			return false;
		while (res != null)
		{
			if ((res.flags & needFlags) == 0)
				return false;
			if (checkOnlyOne)
				return true;

			res = res.linkedResource;
		}
		return true;
	}

	/**
	 * Checks if this resource has a flag set.
	 * @param flag to check
	 * @return true if the flag was set
	 */
	boolean hasFlag(int flag)
	{
		return ((flags & flag) != 0);
	}

	/**
	 * Log a message.
	 * @param message
	 */
	final void logMessage(String message)
	{
		if (logContext.logXA)
			SqlLog.println(256, logContext, connection, message);
	}

	/**
	 * Example: TMSUSPEND|TMSUCCESS prints "<TMSUSPEND><TMSUCCESS>"; bits left over after the known
	 * flags print once as UNKNOWN(hex).
	 */
	static final String flagsToString(int flags)
	{
		StringBuffer buf = new StringBuffer();
		if (flags == XAResource.TMNOFLAGS)
			flags = appendFlag(buf, flags, 0, "TMNOFLAGS");
		else
		{
			flags = appendFlag(buf, flags, XAResource.TMENDRSCAN, "TMENDRSCAN");
			flags = appendFlag(buf, flags, XAResource.TMFAIL, "TMFAIL");
			flags = appendFlag(buf, flags, XAResource.TMJOIN, "TMJOIN");
			flags = appendFlag(buf, flags, XAResource.TMONEPHASE, "TMONEPHASE");
			flags = appendFlag(buf, flags, XAResource.TMRESUME, "TMRESUME");
			flags = appendFlag(buf, flags, XAResource.TMSUSPEND, "TMSUSPEND");
			flags = appendFlag(buf, flags, XAResource.TMSUCCESS, "TMSUCCESS");
			if (flags != 0)
				flags = appendFlag(buf, flags, flags, "UNKNOWN(" + Integer.toHexString(flags) + ")");
		}

		return buf.toString();
	}

	private static int appendFlag(StringBuffer buf, int flags, int flag, String text)
	{
		// A flag of 0 always matches; clearing each matched bit leaves only unknown bits for the
		// final check.
		if ((flags & flag) == flag)
		{
			buf.append('<');
			buf.append(text);
			buf.append('>');
			flags &= ~flag;
		}
		return flags;
	}

	/**
	 * Only drops references; a transaction still listed or chained is not ended here.
	 */
	public final void close()
	{
		connection = null;
		activeTx = null;
		xaList = null;
	}

	/**
	 * Attaches this resource to the transaction.
	 * A resource can only work on 1 tx at a time.
	 */
	synchronized boolean attach(XATx tx) throws XAException
	{
		// Check that no active transaction is already running.
		if (activeTx == null)
		{
			// This resource now works on tx alone; a second attach returns false and changes
			// nothing until end clears activeTx. Attaching pushes this resource onto the head of
			// the chain.
			activeTx = tx;
			tx.start(connection);

			// Link to previous resource and make this the first.
			linkedResource = tx.res;
			tx.res = this;
			flags = 1;
			return true;
		}
		return false;
	}

	/**
	 * Use this method to remove the transaction from the transaction
	 * table.
	 * @param connection
	 * @param gtx
	 */
	public static final void forget(DataStoreConnection connection, byte[] gtx)
	{
		// Get XAList for connection.
		XAList xaList = (XAList)XATx.getXAList(connection);
		// A connection with no XA list, or an unknown id, is ignored without error.
		if (xaList != null)
		{
			XAXid xid = new XAXid(gtx, 0);
			XATx tx = xaList.find(null, xid);
			if (tx != null)
			{
				xaList.remove(tx);
			}
		}
	}

	/**
	 * Ensures that a valid transaction is being referred to.
	 */
	private final XATx lookupTransaction(Xid xid) throws XAException
	{
		// The id should be one we know about.
		if (xid == null)
			throw createXAException(XAException.XAER_INVAL);
		// A null id fails with XAER_INVAL, an unknown one with XAER_NOTA.
		XATx tx = findTransaction(xid);
		if (tx == null)
			throw createXAException(XAException.XAER_NOTA);
		// Remember as the current transaction.
		currentTx = tx;
		return tx;
	}

	/**
	 * Finds the transaction for the id and remembers it.
	 */
	private final XATx findTransaction(Xid xid)
	{
		// The last transaction found is passed to find and replaced, becoming null when nothing
		// matches.
		currentTx = xaList.find(currentTx, xid);
		return currentTx;
	}

	// Starts a new XA transaction.
	private final void beginTransaction(Xid xid) throws XAException
	{
		// The new transaction has this resource as its only chain member; activeTx is not set
		// here.
		XATx tx = new XATx();
		tx.xa = true;
		tx.xid = xid;
		flags = 1;
		tx.res = this;
		tx.start(connection);
		xaList.add(tx);
	}

	/**
	 * Release the transaction from this resource and vice versa.
	 */
	private void release(XATx tx) throws XAException
	{
		// Removes the list entry only; the resource chain is left as it is.
		activeTx = null;
		xaList.remove(tx);
	}

	/**
	 * Removes this resource from the transaction's resource chain.
	 */
	private void unlink(XATx tx)
	{
		// Precondition: this resource is in tx's chain; otherwise the walk reaches null and fails.
		JXA res = tx.res;
		JXA p = null;

		// If this was the top return the linked one.
		if (res == this)
			tx.res = res.linkedResource;
		else
		{
			// Unlink the given one.
			while (res != this)
			{
				p = res;
				res = p.linkedResource;
			}
			p.linkedResource = res.linkedResource;
		}
		// Remove link.
		linkedResource = null;
	}


	/**
	 * The application server registers the transactions with
	 * the resource manager
	 * @param xid
	 * @param flags
	 * @throws XAException
	 */
	public void start(Xid xid, int flags) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("start(" + XAXid.toChecksumString(xid) + "," + flagsToString(flags) + ")");

		synchronized (lock)
		{
			// With TMNOFLAGS a duplicate id is rejected before the local-transaction check, so it
			// reports XAER_DUPID even when a local transaction is running.
			switch (flags)
			{
				case XAResource.TMNOFLAGS:
					// Be robust to dup xid.
					if (findTransaction(xid) != null)
						throw createXAException(XAException.XAER_DUPID);
					// Be aware of local exec before enlist.
					if (localTxStarted())
						throw createXAException(XAException.XAER_OUTSIDE);
					beginTransaction(xid);
					setGlobal(true);
					break;

				case XAResource.TMRESUME:
					{
						XATx tx = lookupTransaction(xid);
						synchronized (tx)
						{
							// Only an active or suspended resource can resume.
							if (!hasFlag(3))
								throw createXAException(XAException.XAER_PROTO);
							// attach's result is ignored; if another transaction is attached, it
							// stays attached.
							this.flags = 1;
							// Continue the transaction for the calling thread.
							attach(tx);
							setGlobal(true);
							// This break leaves the switch; without it control would fall into the
							// TMJOIN case.
							break;
						}
					}
				case XAResource.TMJOIN:
					if (localTxStarted())
						throw createXAException(XAException.XAER_OUTSIDE);
					{
						XATx tx = lookupTransaction(xid);
						synchronized (tx)
						{
							// All resources of the transaction must share the resource manager.
							if (tx.res != null && !lookupResourceName(connection).equals(lookupResourceName(tx.res.connection)))
								throw createXAException(XAException.XAER_INVAL);
							// Attach to active resources for the transaction.
							attach(tx);
							setGlobal(true);
							break;
						}
					}
				default:
					throw createXAException(XAException.XAER_INVAL);
			}
		}
	}

	/**
	 * Whether the connection runs a local transaction. One that an autocommit read left open (its
	 * result closed after the statement's commit) holds no work, and ends here.
	 */
	private final boolean localTxStarted() throws XAException
	{
		try
		{
			if (connection.transactionStarted() && delegate != null && delegate.getAutoCommit())
				connection.commit();
		}
		catch (SQLException e)
		{
			throw wrapException(e);
		}
		return connection.transactionStarted();
	}

	/**
	 * Sets the transaction timeout,
	 * the timeout period is for all transactions in this connection.
	 * See {@link #getTransactionTimeout getTransactionTimeout}
	 * @param seconds
	 */
	public boolean setTransactionTimeout(int seconds) throws XAException
	{
		// Returning false tells the caller the timeout was not applied; the value is only stored
		// and reported back.
		timeoutSeconds = seconds;
		return false;
	}

	/**
	 * The application server rolls the transaction back
	 * @param xid a known transaction branch.
	 * @throws XAException
	 */
	public void rollback(Xid xid) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("rollback(" + XAXid.toChecksumString(xid) + ")");

		XATx tx = lookupTransaction(xid);
		synchronized (tx)
		{
			// Check this is a correct tx state.
			checkState(tx);
			// End all connections
			while (tx.res != null)
				tx.res.end(xid, XAResource.TMFAIL);
			// Each end(TMFAIL) above unlinked the chain head, so the chain is empty here; a
			// resource neither active nor suspended made end throw XAER_PROTO instead.
			try
			{
				tx.rollback(connection);
			}
			catch (Exception x)
			{
				throw wrapException(x);
			}
			release(tx);
		}
	}

	/**
	 * The transaction manager obtains a list of prepared
	 * transaction branches from a resource manager
	 * @param flag
	 */
	public Xid[] recover(int flag) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("recover(" + flagsToString(flag) + ")");

		int bufferSize = 104;
		int count = xaList.countXids(bufferSize);
		Xid[] xids = new Xid[count];
		xaList.getXids(xids, bufferSize);
		return xids;
	}

	/**
	 * The transaction prepares to commit its work
	 * @throws XAException
	 */
	public int prepare(Xid xid) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("prepare(" + XAXid.toChecksumString(xid) + ")");

		XATx tx = lookupTransaction(xid);
		synchronized (tx)
		{
			// State 16, set by end(TMFAIL), fails prepare with XA_RBROLLBACK before any other check.
			if (tx.is(16))
				throw createXAException(XAException.XA_RBROLLBACK);

			// Prepare needs every resource to have ended, leaving the chain empty.
			if (tx.res != null)
				throw createXAException(XAException.XAER_PROTO); // active tx, not END
			if (tx.hasWork())
			{
				tx.prepare(connection);
				// State 8 is what commit later accepts for a two-phase commit.
				tx.addState(8);
				return XAResource.XA_OK;
			}
			else
			{
				// No work: release as read-only.
				release(tx);
				// XA_RDONLY means no commit follows, which is why the entry was already removed.
				return XAResource.XA_RDONLY;
			}
		}
	}

	/**
	 * Retrieves a descriptive name for the resource manager
	 */
	String getResourceManagerName() throws XAException
	{
		return lookupResourceName(connection);
	}

	/**
	 * Returns the current transaction timeout in seconds.
	 * See {@link #setTransactionTimeout setTransactionTimeout}
	 * @return the timeout in seconds
	 */
	public int getTransactionTimeout() throws XAException
	{
		return timeoutSeconds;
	}

	/**
	 * Ask the resource manager to forget a transaction.
	 * @param xid a known transaction branch.
	 * @throws XAException XAER_NOTA, XAER_INVAL, XAER_PROTO
	 */
	public void forget(Xid xid) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("forget(" + XAXid.toChecksumString(xid) + ")");

		XATx tx = lookupTransaction(xid);
		synchronized (tx)
		{
			// 96 combines bits 32 and 64, the states checkState reports as heuristic outcomes.
			if (!tx.is(96))
				throw createXAException(XAException.XAER_PROTO);
			tx.forget(connection);
			release(tx);
		}
	}

	/**
	 * Ends the work of this resource on the transaction.
	 * @param xid a known transaction branch.
	 * @param flags TMSUCCESS, TMSUSPEND or TMFAIL
	 * @throws XAException XAER_NOTA, XAER_INVAL, XAER_PROTO
	 */
	public void end(Xid xid, int flags) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("end(" + XAXid.toChecksumString(xid) + "," + flagsToString(flags) + ")");

		XATx tx = lookupTransaction(xid);
		synchronized (tx)
		{
			// Only an active or suspended resource can end.
			if (!hasFlag(3))
				throw createXAException(XAException.XAER_PROTO);

			// A suspended resource was already ended and unlinked.
			boolean suspended = hasFlag(2);
			switch (flags)
			{
				case XAResource.TMSUCCESS:
					{
						this.flags = 4;
						break;
					}
				case XAResource.TMSUSPEND:
					{
						this.flags = 2;
						break;
					}
				case XAResource.TMFAIL:
					{
						// End with fail info.
						this.flags = 16;
						// Only TMFAIL also records a state, 16, on the transaction itself.
						tx.addState(16);
						break;
					}
				default:
					throw createXAException(XAException.XAER_INVAL);
			}
			// Ending, unlinking and clearing activeTx frees this resource to attach to another
			// transaction.
			if (!suspended)
			{
				tx.end(connection);
				// Remove from active stack.
				setGlobal(false);
				unlink(tx);
				activeTx = null;
			}
		}
	}

	/**
	 * Instructs the resource manager to commit the work done on
	 * behalf of a transaction branch.
	 * @throws XAException XAER_INVAL, XAER_PROTO, XAER_RMERR.
	 */
	public void commit(Xid xid, boolean onePhase) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("commit(" + XAXid.toChecksumString(xid) + "," + onePhase + ")");

		XATx tx = lookupTransaction(xid);
		synchronized (tx)
		{
			// Heuristic states fail commit before any work is done. Two-phase commit needs state 8
			// from prepare; one-phase commit needs every resource ended.
			checkState(tx);
			if (tx.is(16))
				throw createXAException(XAException.XA_RBROLLBACK);
			// Must be prepared, or a one phase commit with no active resource.
			if (tx.is(8) || (onePhase && tx.res == null))
			{
				try
				{
					tx.commit(connection);
				}
				catch (DataSetException x)
				{
					throw wrapException(x);
				}
				release(tx);
			}
			else
				throw createXAException(XAException.XAER_PROTO);
		}
	}

	/**
	 * Throws a heuristic XAException if the transaction is in state 32 or 64.
	 */
	private final void checkState(XATx tx) throws XAException
	{
		if (tx.is(32))
			throw createXAException(XAException.XA_HEURCOM);
		if (tx.is(64))
			throw createXAException(XAException.XA_HEURRB);
	}

	/**
	 * retrieves the resource manager name associated with a connection.
	 */
	private final String lookupResourceName(DataStoreConnection con)
	{
		return SqlHelp.getResourceName(con);
	}


	//---------------------------------------------------------------------------------------------
	// Support methods.
	//---------------------------------------------------------------------------------------------

	final void bind(DataStoreConnection con)
	{
		connection = con;
		// Replaces a lock set earlier by setDelegate.
		lock = con;
		xaList = (XAList)XATx.getXAList(con);
		logContext = SqlHelp.getPrintLogContext(con);
	}

	JXA(DataSourceProperties props)
	{
		super(props);
	}
}
