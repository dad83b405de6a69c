/*
 * Describes the data the server window shows, as two in-memory TableDataSet tables. One table has
 * a row layout for users: user, IP, host, database, connect time, remote port and a hidden
 * connection column. The other pairs a database column with a use count. getDataModule creates a
 * single shared instance on first call, and the static dataset getters always go through it. Each
 * row iterator is created on demand and bound to one of these datasets.
 */
package com.borland.dbtools.dsserver;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataModule;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TableDataSet;

  /**
   * Column objects are created when the instance is created, but names, types and captions are set
   * only when the constructor calls initColumns.
   */
  public class ServerDataModule implements DataModule {

    // Column names
    final static String useCountName = "useCount";
    /**
     * These name constants must match the string literals passed to setColumnName in initColumns.
     * Renaming one means changing both places.
     */
    final static String  remotePortName = "remotePort";
    final static String connectTimeName = "connectTime";

    final static String serverConnectionName = "serverConnection";
    TableDataSet usersDataSet = new TableDataSet();
    Column userColumn = new Column(),
        ipColumn = new Column(),
        hostColumn = new Column(),
        databaseColumn = new Column(),
        serverConnectionColumn = new Column(),
        connectTimeColumn = new Column(),
        timeColumn = new Column(),
        remotePortColumn = new Column();

    final static String eventName = "event",
        timeName = "time",
        hostName = "host",
        ipName = "ip",
        databaseName = "database",
        userName = "user";

    TableDataSet databasesDataSet = new TableDataSet();
    Column useCountColumn = new Column();
    DatabasesDataSetRowIterator databasesRowIterator= null;
    UsersDataSetRowIterator usersRowIterator = null;

    private void initColumns() throws Exception {
      timeColumn.setColumnName("time");
      // The numeric type codes are passed to setDataType unchanged, and both time columns use the
      // same code.
      timeColumn.setDataType(15);
      timeColumn.setCaption(Res.bundle.getString(47));

      connectTimeColumn.setColumnName("connectTime");
      connectTimeColumn.setDataType(15);
      connectTimeColumn.setCaption(Res.bundle.getString(12));

      databaseColumn.setCaption(Res.bundle.getString(11));
      databaseColumn.setColumnName("database");
      databaseColumn.setDataType(16);


      ipColumn.setCaption(Res.bundle.getString(46));
      ipColumn.setColumnName("ip");
      ipColumn.setDataType(16);


      hostColumn.setCaption(Res.bundle.getString(27));
      hostColumn.setColumnName("host");
      hostColumn.setDataType(16);

      userColumn.setCaption(Res.bundle.getString(21));
      userColumn.setColumnName("user");
      userColumn.setDataType(16);

      // Hidden and given no caption, unlike the other columns.
      serverConnectionColumn.setDataType(17);
      serverConnectionColumn.setHidden(true);
      serverConnectionColumn.setColumnName("serverConnection");

      remotePortColumn.setDataType(4);
      remotePortColumn.setCaption(Res.bundle.getString(69));
      remotePortColumn.setColumnName("remotePort");

      useCountColumn.setDataType(4);
      useCountColumn.setColumnName("useCount");
      useCountColumn.setCaption(Res.bundle.getString(70));

      // Column order here decides the column positions of the users dataset.
      usersDataSet.setColumns(new Column[] { userColumn, ipColumn, hostColumn,
          databaseColumn, connectTimeColumn, remotePortColumn,
          serverConnectionColumn});
      // Passes a clone rather than databaseColumn itself, because databaseColumn is already in the
      // users list.
      databasesDataSet.setColumns(new Column[] { (Column)databaseColumn.clone(),
          useCountColumn});
    }

    public DatabasesDataSetRowIterator getDatabasesRowIterator() {
        // Binds on the first call. If bind throws, the field goes back to null and null is
        // returned, so the next call tries again.
        if (databasesRowIterator == null) {
          databasesRowIterator = new DatabasesDataSetRowIterator();
          try {
            databasesRowIterator.bind(getDatabasesDataSet());
          }
          catch (DataSetException ex) {
            databasesRowIterator = null;
          }
        }
      return databasesRowIterator;
    }

    public static TableDataSet getDatabasesDataSet() {
      // Goes through the singleton, so a separately constructed instance still binds to the
      // singleton's data.
      return getDataModule().databasesDataSet;
    }

    public UsersDataSetRowIterator getUsersRowIterator() {
      if (usersRowIterator == null) {
        usersRowIterator = new UsersDataSetRowIterator();
        try {
          usersRowIterator.bind(getUsersDataSet());
        }
        catch (DataSetException ex) {
          usersRowIterator = null;
        }
      }
      return usersRowIterator;
    }

    public static TableDataSet getUsersDataSet() {
      return getDataModule().usersDataSet;
    }

    private static ServerDataModule dataModule;
    /**
     * Created on first call with no locking. Later calls return the same object.
     */
    public static ServerDataModule getDataModule() {
      if (dataModule == null)
        dataModule = new ServerDataModule();
      return dataModule;
    }

    public ServerDataModule() {
      try {
        // Errors are printed and swallowed, so columns set before the failure keep their settings
        // and the rest stay unset.
        initColumns();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
