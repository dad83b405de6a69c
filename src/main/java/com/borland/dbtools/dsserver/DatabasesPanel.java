/*
 * Shows, read-only, each database file the server has open together with a use count, and lets the
 * user open a lock snapshot for one of them. Server status events drive the rows:
 * serverStatusMessage inserts or increments a row when a connection opens a file, and decrements
 * or deletes it on close. The rows live in the databases data set shared through ServerDataModule,
 * whose change callbacks decide again whether the show-locks button is enabled. Events arrive only
 * after setDataStoreServer has registered the panel with a server.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.driver.DataStoreServer;
import com.borland.datastore.driver.ServerStatusEvent;
import com.borland.datastore.driver.ServerStatusListener;
import com.borland.dbswing.DBUtilities;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadWriteRow;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class DatabasesPanel extends JPanel
   implements DataChangeListener, ServerStatusListener, ActionListener
{
   /**
    * The server currently feeding this panel, or null; kept so its listener can be removed when
    * another server is set.
    */
   DataStoreServer server;
   ServerDataModule dataModule;

	JdbTable table;
  JButton showLocksButton;
  JScrollPane scrollPane;

   GridBagLayout layout = new GridBagLayout();
	
   void initComponents() throws Exception
   {
      dataModule = ServerDataModule.getDataModule();

      table.setDataSet(ServerDataModule.getDatabasesDataSet());
      table.setEditable(false);
      showLocksButton.addActionListener(this);
      this.setLayout(layout);
      showLocksButton.setEnabled(false);
      showLocksButton.setText(Res.bundle.getString(54));
      this.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
      scrollPane.getViewport().add(table, null);
      this.add(showLocksButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
   }

   void showLocks()
   {
      // With no selected row (-1) the click does nothing; otherwise the file name comes from the
      // row iterator's current row, not from the selected index.
      if (table.getSelectedRow() != -1)
      {
         try
         {
            String database;

            database = dataModule.getDatabasesRowIterator().getDatabase();
            // The dialog is modal, so show() returns only after it is closed; any exception is
            // dropped and the panel stays as it was.
            LockDialog dialog = new LockDialog(DBUtilities.getFrame(this));

            dialog.setDataStoreFileName(database);
            dialog.setLocationRelativeTo(this);
            dialog.show();
         }
         catch (Exception e)
         {
         }
      }
   }

   void updateShowLocksButton()
	{
		// The enable state is applied later on the Swing event thread, whatever thread calls this.
		// Example: 0 rows disables the button, 3 rows enable it, and a failure reading the count
		// disables it.
		SwingUtilities.invokeLater(new Runnable()
		 {
			 public void run()
			 {
				 try
				 {
					 showLocksButton.setEnabled(ServerDataModule.getDatabasesDataSet().getRowCount() > 0);
				 }
				 catch (Exception e)
				 {
					 showLocksButton.setEnabled(false);
				 }
			 }
	  });
	}

   public void postRow(DataChangeEvent e)
   {
		updateShowLocksButton();
   }

   public void dataChanged(DataChangeEvent e)
   {
		updateShowLocksButton();
   }

   /**
    * Synchronized so two events for the same file run one after another; otherwise both could miss
    * the row in locate and insert it twice. A closed data set is opened first, and failures there
    * are ignored.
    */
   public synchronized void serverStatusMessage(ServerStatusEvent event)
   {
      DatabasesDataSetRowIterator it;

      try
      {
         if (!ServerDataModule.getDatabasesDataSet().isOpen())
            ServerDataModule.getDatabasesDataSet().open();
      }
      catch (Exception e)
      {
      }

      it = dataModule.getDatabasesRowIterator();

      // Only codes 4 and 5 change rows; others leave the table alone. Example: a file opened twice
      // has one row with count 2; one close posts 1, and the next computes 0 and deletes the row.
      switch (event.getStatusCode())
      {
      // a connection opened a database: count it, adding a row the first time
      case 4:
         try
         {
            ReadWriteRow row = new DataRow(ServerDataModule.getDatabasesDataSet(), "database");

            row.setString("database", event.getServerConnection().getFileName());

            // The edits then go through the row iterator, which the code expects to stand on the
            // row that locate made current; any exception ends the case with whatever was posted
            // so far.
            if (ServerDataModule.getDatabasesDataSet().locate(row, 32))
            {
               it.setUseCount(it.getUseCount() + 1);
               it.post();
            }
            else
            {
               it.insertRow();
               it.setDatabase(event.getServerConnection().getFileName());
               it.setUseCount(1);
               it.post();
            }
         }
         catch (Exception e)
         {
         }
         break;

      // a connection closed a database: uncount it, removing the row at zero
      case 5:
         try
         {
            ReadWriteRow row = new DataRow(ServerDataModule.getDatabasesDataSet(), "database");

            row.setString("database", event.getServerConnection().getFileName());

            // A close for a file without a row is ignored, and a count reaching zero or below
            // removes the row instead of storing it.
            if (ServerDataModule.getDatabasesDataSet().locate(row, 32))
            {
               int i;

               i = it.getUseCount() - 1;

               if (i > 0)
               {
                  it.setUseCount(i);
                  it.post();
               }
               else
                  it.deleteRow();
            }
         }
         catch (Exception e)
         {
         }
         break;
      }
   }

   public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == showLocksButton)
         showLocks();
   }

   public void setDataStoreServer(DataStoreServer server)
	{
		// Detaching first keeps a replaced server from feeding this panel and avoids registering
		// the same listeners twice.
		if (this.server != null)
		{
			this.server.removeServerStatusListener(this);
			ServerDataModule.getDatabasesDataSet().removeDataChangeListener(this);
		}
		
		this.server = server;
		
		try
		{
			// The users and databases data sets are cleared here, on every switch including null.
			if (ServerDataModule.getUsersDataSet().isOpen())
				ServerDataModule.getUsersDataSet().deleteAllRows();
			if (ServerDataModule.getDatabasesDataSet().isOpen())
				ServerDataModule.getDatabasesDataSet().deleteAllRows();
			// The rows are cleared while the panel is detached from the data set, so the button is
			// refreshed directly here.
			updateShowLocksButton();
		}
		catch (Exception e)
		{
		}

		if (this.server != null)
		{
			this.server.addServerStatusListener(this);
			ServerDataModule.getDatabasesDataSet().addDataChangeListener(this);
		}
	}
	
	public DatabasesPanel()
	{
      scrollPane = new TableScrollPane();
		showLocksButton = new JButton();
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
