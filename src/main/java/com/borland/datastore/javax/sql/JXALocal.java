package com.borland.datastore.javax.sql;

import com.borland.datastore.jdbc.LConnection;
import com.borland.javax.sql.DataSourceProperties;

/**
 * XAResource for local connections: the branches run on the store connection of the given
 * LConnection.
 */
public class JXALocal extends JXA
{
  JXALocal(LConnection con, DataSourceProperties props)
  {
    super(props);
    bind(con.getCon());
  }
}
