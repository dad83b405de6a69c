package com.borland.datastore.javax.sql;

import com.borland.datastore.driver.StreamReader;
import com.borland.datastore.driver.StreamWriter;
import com.borland.datastore.jdbc.RConnection;
import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;
import com.borland.javax.sql.DataSourceProperties;
import com.borland.javax.sql.DelegateConnection;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XAResource for remote connections
 */
public class JXARemote extends JXAResource
{
	private StreamWriter writer;
	private StreamReader reader;
	private int timeout;
	private String resourceName;

	/**
	 * @param message to print to logwriter
	 */
	final void logMessage(String message)
	{
		// Goes to the data source log when one is set, and to the connection log when XA logging
		// is on.
		String s = DataSourceProperties.hashString(this) + ":JXARemote:" + message;
		// Log to XADataSource log.
		if (logWriter != null)
			logWriter.println(s);
		// Also log to connection log.
		if (writer.logContext.logXA)
			writer.logContext.println(256, s);
	}

	/**
	 * Closes the remote XA resource.
	 * @exception SQLException if an error occurs
	 */
	public final void close() throws SQLException
	{
		synchronized (writer)
		{
			// Operation 10 is sent without waiting for a reply.
			sendIntRequest(10);
			writer.send();
		}
	}

//---------------------------------------------------------------------------------------------
// XAResource methods
//---------------------------------------------------------------------------------------------

	/**
	 * retrieves the resource manager name associated with this connection.
	 */
	String getResourceManagerName() throws XAException
	{
		// Fetched from the server once and cached; later calls make no round trip.
		if (resourceName == null)
		{
			try
			{
				synchronized (writer)
				{
					// Request 27 is written directly, not wrapped as an XA request by
					// sendIntRequest.
					writer.writeReq((byte)27);
					writer.send();
					receiveResponse();
					resourceName = reader.readString();
				}
			}
			catch (SQLException x)
			{
				throw wrapException(x);
			}
		}
		return resourceName;
	}

	/**
	 * Retrieves the current transaction timeout in seconds for this connection
	 * @return timeout in seconds
	 */
	public int getTransactionTimeout() throws XAException
	{
		return timeout;
	}

	/**
	 * Sets the transaction timeout,
	 * the timeout period is for all transactions in this connection.
	 * See {@link #getTransactionTimeout getTransactionTimeout}
	 * @param seconds
	 */
	public boolean setTransactionTimeout(int seconds) throws XAException
	{
		// The local value is kept even when the server rejects the new timeout; true is returned
		// only after a reply without error.
		this.timeout = seconds;
		try
		{
			synchronized (writer)
			{
				sendIntRequest(9);
				writer.writeInt(seconds);
				writer.send();
				receiveResponse();
				return true;
			}
		}
		catch (SQLException x)
		{
			throw wrapException(x);
		}
	}

	/**
	 * The application server rolls the transaction back.
	 * @param xid a transaction branch.
	 * @throws XAException
	 */
	public void rollback(Xid xid) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("rollback(" + DataSourceProperties.hashString(xid) + ")");

		synchronized (writer)
		{
			sendXidRequest((byte)6, xid);
			// Global mode ends only when the request succeeded; an XAException leaves it
			// unchanged.
			setGlobal(false);
		}
	}

	/**
	 * The transaction manager behind this connection obtains a list of prepared
	 * transaction branches from a resource manager
	 * @param flag
	 */
	public Xid[] recover(int flag) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("recover(" + Integer.toHexString(flag) + ")");

		try
		{
			synchronized (writer)
			{
				sendIntRequest(7);
				writer.writeInt(flag);
				writer.send();
				receiveResponse();
				int count = reader.readInt32();
				Xid[] xids = new Xid[count];
				// With no ids the payload is not read and an empty array is returned.
				if (count > 0)
				{
					Variant v = new Variant();
					try
					{
						reader.readInputStream(v, 12, false);
					}
					catch (SQLException x)
					{
						throw wrapException(x);
					}
					byte[] data = v.getByteArray();
					int offset = 0;
					int gtlen;
					// Each entry is a 4-byte length then the id bytes; e.g. ids of 20 and 30 bytes
					// start at offsets 0 and 24 and fill 58 bytes.
					for (int i = 0; i < count; i++)
					{
						xids[i] = new XAXid(data, offset + 4);
						gtlen = DbxFieldPacker.unpackInt(data, offset);
						offset += 4 + gtlen;
					}
				}
				return xids;
			}
		}
		catch (SQLException x)
		{
			throw wrapException(x);
		}
	}

	/**
	 * The application server requests that the server remove the transaction
	 * from the transaction manager.
	 * @param xid
	 * @throws XAException
	 */
	public void forget(Xid xid) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("forget(" + DataSourceProperties.hashString(xid) + ")");

		synchronized (writer)
		{
			sendXidRequest((byte)8, xid);
			setGlobal(false);
		}
	}

	/**
	 * The application server commits the transaction.
	 * @param xid a transaction branch.
	 * @param onePhase true for a one phase commit
	 * @throws XAException
	 */
	public void commit(Xid xid, boolean onePhase) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("commit(" + DataSourceProperties.hashString(xid) + "," + onePhase + ")");

		synchronized (writer)
		{
			// onePhase travels as the flag value 1 or 0.
			sendXidRequestWithFlags((byte)5, xid, onePhase ? 1 : 0);
			setGlobal(false);
		}
	}

	/**
	 * The application server terminates a transaction.
	 * @param xid a transaction branch.
	 * @param flags TMSUCCESS, TMSUSPEND or TMFAIL
	 * @throws XAException
	 */
	public void end(Xid xid, int flags) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("end(" + DataSourceProperties.hashString(xid) + "," + Integer.toHexString(flags) + ")");

		synchronized (writer)
		{
			sendXidRequestWithFlags((byte)3, xid, flags);
			setGlobal(false);
		}

	}

	/**
	 * The application server executes operations in transactions.
	 * @param xid
	 * @param flags
	 * @throws XAException
	 */
	public void start(Xid xid, int flags) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("start(" + DataSourceProperties.hashString(xid) + "," + Integer.toHexString(flags) + ")");

		synchronized (writer)
		{
			sendXidRequestWithFlags((byte)2, xid, flags);
			setGlobal(true);
		}
	}

	/**
	 * The application server prepares the transaction.
	 * @param xid
	 * @return The responses values are XA_OK or XA_RDONLY.
	 * @throws XAException
	 */
	public int prepare(Xid xid) throws XAException
	{
		if (isLoggingEnabled())
			logMessage("prepare(" + DataSourceProperties.hashString(xid) + ")");

		synchronized (writer)
		{
			sendXidRequest((byte)4, xid);
			// The result is read only after receiveResponse found no error reply.
			int xaret = reader.readInt32();
			// A read-only branch gets no commit, so global mode ends here.
			if (xaret == XAResource.XA_RDONLY)
				setGlobal(false);
			return xaret;
		}
	}

	private final void sendXidRequest(byte req, Xid xid) throws XAException
	{
		try
		{
			// Callers already hold this monitor; reentry keeps each request paired with its reply.
			synchronized (writer)
			{
				sendIntRequest(req);
				writeXid(xid);
				writer.send();
				receiveResponse();
			}
		}
		catch (SQLException x)
		{
			throw wrapException(x);
		}
	}

	private final void sendXidRequestWithFlags(byte req, Xid xid, int flags) throws XAException
	{
		try
		{
			synchronized (writer)
			{
				sendIntRequest(req);
				writeXid(xid);
				writer.writeInt(flags);
				writer.send();
				receiveResponse();
			}
		}
		catch (SQLException x)
		{
			throw wrapException(x);
		}
	}

	private void writeXid(Xid xid) throws SQLException
	{
		byte[] xidData = XAXid.toByteArray(xid);
		// The id is length-prefixed, so ids of any length can be read back.
		writer.writeInt(xidData.length);
		writer.write(xidData, 0, xidData.length);
	}

	private final void receiveResponse() throws XAException
	{
		try
		{
			reader.request();
			// Reply 77 carries an error message and an XA error code; any other reply counts as
			// success.
			if (reader.request == 77)
			{
				// Skip the message; only the error code is passed on.
				reader.readString();
				int errorCode = reader.readInt32();
				throw new XAException(errorCode);
			}
		}
		catch (SQLException x)
		{
			throw wrapException(x);
		}
	}

	private void sendIntRequest(int req) throws SQLException
	{
		// Every XA call is request 26 followed by its operation code.
		writer.writeReq((byte)26);
		writer.write(req);
	}

	/**
	 * Unlike JXA, no lock is set here; all calls serialize on writer.
	 */
	public final void setDelegate(DelegateConnection dc)
	{
		this.delegate = dc;
	}

	JXARemote(RConnection con, DataSourceProperties props) throws SQLException
	{
		super(props);
		this.properties = props;
		// Log to XADataSource log.
		logWriter = props.getLogWriter();
		this.writer = con.getStreamWriter();
		this.reader = new StreamReader(writer);
		// Opens the XA session with operation 1; the reply is read but not checked for an error.
		synchronized (writer)
		{
			sendIntRequest(1);
			writer.send();
			// Receive int result.
			reader.request();
		}
	}
}
