/*
 * Resource bundle whose string table is a fixed array of driver message texts; placeholders such
 * as {0} and {1} mark where arguments go when a message is formatted.
 */
package com.borland.datastore.driver;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle {
  /**
   * Inserting, removing or reordering entries shifts which text sits at each position in the
   * array. Some texts take two placeholders, and the conversion text mentions {1} before {0}, so
   * placeholder numbers must keep matching what callers supply.
   */
  private static String[] messageTexts = { "Stream was permanently closed", "Unknown Column Name", "Feature not Supported", "ResultSet is positioned before first data row", "Numeric overflow", "Attempt to get a {1} as a {0}", "Server error", "No available servers to fail over to", "{0} is an unrecognized mirror property", "The operation cannot be completed with because the ResultSet is of TYPE_FORWARD_ONLY", "Fetch size must be non negative and not greater than the row max of the statement", "Cannot access parameters by both ordinal and name", "Cannot complete operation since the ResultSet is positioned on the insert row", "Bad URL check syntax", "Chained Exception:", "Blob closed on server", "Unknown parameter name: {0}", "ResultSet has been closed", "Server failed.  Call rollback() to fail over to another server", "Fail over failed again", "Field size max must be non negative", "{0} already exists", "Runtime Error: {0}", "The database is currently being used in readonly mode.  Set the 'readonly' extended property to open a connection", "{0} TDBXDataTypes data type is not supported", "Cannot close implicit connection from a stored procedure", "{0}\nServer Exception:\n{1}", "Invalid fetch direction specified", "Query didn't produce a resultset", "Version mismatch: server is {0}, client is {1}", "Internal Driver error", "Disconnect", "Column index is out of range", "Numeric must have zero decimals: {0}", "A Blackfish SQL Server was not found on machine: {0} and port: {1}", "UnicodeStream", "Connect", "Syntax Error: {0}", "General Error", "Statement has been closed", "ResultSet is positioned after last data row", "Connection Error", "Protocol Error", "Database is not transactional, try to open with readonly driver property", "AsciiStream", "Network Error:  {0}", "Cannot complete operation since the ResultSet is not positioned on the insert row", "Invalid attempt to shutdown the server from: {0}", "No value specified for {0} property", "No such Parameter", "This statement is not updateable", "Unknown protocol: {0}. Use: TCP or InProcess", "Transmission error, string was too long: \"{0}\"", "A result set was unexpectedly generated from this query", "Connection has been closed", "Could not open database in  read-only mode. The database is currently being used in non read-only mode.", "Row max must be non negative" };

  /**
   * Assigns the shared static array to the inherited strings field without copying it, so every
   * instance serves the same texts, and a change to the array shows in all of them.
   */
  public ResTable() { this.strings = messageTexts;
  }
}
