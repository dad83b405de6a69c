package com.borland.dbtools.dsserver;

import com.borland.datastore.driver.DataStoreServer;
import com.borland.datastore.driver.ServerConnection;
import com.borland.datastore.driver.ServerStatusEvent;
import com.borland.datastore.driver.ServerStatusListener;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.TableDataSet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Timestamp;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the users connected to the attached server, one row per server connection, kept up to
 * date from the server's status events.
 */
public class UsersPanel extends JPanel implements ServerStatusListener
{
  DataStoreServer server;
  ServerDataModule dataModule;
  JdbTable table;
  JScrollPane scrollPane;
  GridBagLayout layout = new GridBagLayout();

  void initComponents() throws Exception
  {
    dataModule = ServerDataModule.getDataModule();
    table.setDataSet(ServerDataModule.getUsersDataSet());
    table.setEditable(false);
    this.setLayout(layout);
    this.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    scrollPane.getViewport().add(table, null);
  }

  /**
   * A connection that opened its database adds a row (code 4); one that is going away removes
   * its row (code 5). Errors are swallowed, as the list is only informative.
   */
  public synchronized void serverStatusMessage(ServerStatusEvent event)
  {
    TableDataSet users = ServerDataModule.getUsersDataSet();
    UsersDataSetRowIterator it;
    ServerConnection sc = event.getServerConnection();

    try
    {
      if (!users.isOpen())
        users.open();
      it = dataModule.getUsersRowIterator();
      switch (event.getStatusCode())
      {
      case 4:
        // Read before the row is started, so a failing getter leaves no half-filled row.
        String user = sc.getUserName(), database = sc.getFileName(), host = sc.getHostName();
        String ip = sc.getInetAddress().getHostAddress();
        int port = sc.getPort();
        it.insertRow();
        it.setServerConnection(sc);
        it.setUser(user);
        it.setDatabase(database);
        it.setConnectTime(new Timestamp(System.currentTimeMillis()));
        it.setHost(host);
        it.setIp(ip);
        it.setRemotePort(port);
        it.post();
        break;

      case 5:
        for (users.first(); users.inBounds(); users.next())
        {
          if (it.getServerConnection() == sc)
          {
            it.deleteRow();
            break;
          }
        }
        break;
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Detaches from the previous server before attaching the new one. Passing null only detaches.
   */
  public void setDataStoreServer(DataStoreServer server)
  {
    if (this.server != null)
      this.server.removeServerStatusListener(this);
    this.server = server;
    if (this.server != null)
      this.server.addServerStatusListener(this);
  }

  public UsersPanel()
  {
    scrollPane = new TableScrollPane();
    table = new JdbTable();
    try
    {
      initComponents();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
