package com.borland.dbtools.dsserver;

import com.borland.datastore.driver.DataStoreServer;
import com.borland.datastore.driver.ServerConnection;
import com.borland.datastore.driver.ServerStatusEvent;
import com.borland.datastore.driver.ServerStatusListener;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Timestamp;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the attached server's status events, one row each with its time and the connection it
 * concerns. Events are recorded all the time; the table shows them only while the tab is active.
 */
public class EventsPanel extends JPanel implements ServerStatusListener
{
  DataStoreServer server;
  TableDataSet eventsDataSet = new TableDataSet();
  JdbTable table;
  JScrollPane scrollPane;
  GridBagLayout layout = new GridBagLayout();

  void initComponents() throws Exception
  {
    ServerDataModule dm = ServerDataModule.getDataModule();

    eventsDataSet.setColumns(new Column[] {
      new Column(ServerDataModule.eventName, Res.bundle.getString(59), Variant.STRING),
      (Column)dm.timeColumn.clone(), (Column)dm.userColumn.clone(), (Column)dm.hostColumn.clone(),
      (Column)dm.ipColumn.clone(), (Column)dm.databaseColumn.clone() });
    eventsDataSet.open();
    table.setEditable(false);
    this.setLayout(layout);
    this.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    scrollPane.getViewport().add(table, null);
  }

  /**
   * The tab is shown: the table displays the events.
   */
  public void activated()
  {
    table.setDataSet(eventsDataSet);
  }

  /**
   * The tab is hidden: the table stops following the events.
   */
  public void deactivated()
  {
    table.setDataSet(null);
  }

  /**
   * Records the event under the text the server's status log gives it: connect (4), disconnect
   * (5) or server error (any other code), with the error's text when there is one.
   */
  public synchronized void serverStatusMessage(ServerStatusEvent event)
  {
    int code = event.getStatusCode();
    String text = com.borland.datastore.driver.Res.bundle.getString(code == 4 ? 36 : code == 5 ? 31 : 6);
    ServerConnection sc = event.getServerConnection();
    String user = null, host = null, ip = null, database = null;

    if (event.getError() != null)
      text += ": " + event.getError();
    try
    {
      if (sc != null)
      {
        user = sc.getUserName();
        database = sc.getFileName();
        host = sc.getHostName();
        ip = sc.getInetAddress().getHostAddress();
      }
    }
    catch (Exception e)
    {
      // The connection may be half closed; what could be read is kept.
    }
    try
    {
      eventsDataSet.insertRow(false);
      eventsDataSet.setString(ServerDataModule.eventName, text);
      eventsDataSet.setTimestamp(ServerDataModule.timeName, new Timestamp(System.currentTimeMillis()));
      eventsDataSet.setString(ServerDataModule.userName, user);
      eventsDataSet.setString(ServerDataModule.hostName, host);
      eventsDataSet.setString(ServerDataModule.ipName, ip);
      eventsDataSet.setString(ServerDataModule.databaseName, database);
      eventsDataSet.post();
    }
    catch (Exception e)
    {
      eventsDataSet.cancel();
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

  public EventsPanel()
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
