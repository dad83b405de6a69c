/*
 * Thread whose run closes a ServerConnection, printing any exception instead of propagating it.
 */
package com.borland.datastore.driver;

class ConnectionCloser extends Thread
{
	ServerConnection connection;

	public void run()
	{
		try
		{
			connection.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
