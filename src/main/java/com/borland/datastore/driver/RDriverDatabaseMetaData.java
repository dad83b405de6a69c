/*
 * Serves JDBC database metadata for a remote connection by asking the server. Most queries write
 * request code 13 and a sub-code on the connection's shared StreamWriter, send it, wait for the
 * reply on this object's StreamReader, then read one value. init must run first, since it takes
 * the writer from the connection and creates the reader. Every exchange holds the writer's lock,
 * so threads sharing the connection cannot interleave requests and replies. mkMetaResultSet
 * instead opens a server-side result set and hands it to an RDriverResult along with a fresh
 * reader.
 */
package com.borland.datastore.driver;

import java.sql.SQLException;

public abstract class RDriverDatabaseMetaData extends BDatabaseMetaData {

   protected StreamReader streamReader;
   protected RDriverConnection driverCon;
   protected StreamWriter streamWriter;

   protected final void request()
           throws SQLException {
      this.streamReader.request();
   }

   protected final void send()
           throws SQLException {
      this.streamWriter.send();
   }

   BConnection getDriverConnection() {
      return this.driverCon;
   }

   public int getMaxConnections() {
      // A fixed value, answered without a server round trip.
      return 25;
   }

   /**
    * argCount (0–4) selects how many of arg1..arg4 are written, in order. For example, argCount 2
    * writes arg1 and arg2. The reply's first int32 is passed on to result.init.
    */
   protected void mkMetaResultSet
           (RDriverResult result, int argCount, int kind, String arg1, String arg2, String arg3, String arg4, int option)
           throws SQLException {
      synchronized (this.streamWriter) {
         if (this.streamWriter.isClosed()) {
            // Checked before anything is written to the shared writer.
            SqlState.connectionHasBeenClosed();
         }
         this.streamWriter.writeReq((byte) 13);
         this.streamWriter.write(this.toProtocolCode(kind));
         this.streamWriter.writeInt(option);
         if (argCount > 0) {
            this.streamWriter.writeString(this.streamReader, arg1);
            if (argCount > 1) {
               this.streamWriter.writeString(this.streamReader, arg2);
            }
            if (argCount > 2) {
               this.streamWriter.writeString(this.streamReader, arg3);
            }
            if (argCount > 3) {
               this.streamWriter.writeString(this.streamReader, arg4);
            }
         }
         this.send();
         this.request();
         result.init(null, this.streamWriter, this.streamReader,
                   new StreamReader(this.streamWriter),
                   this.streamReader.readInt32(), 1003, 1007, 1000, 0, true);
      }
   }

   /**
    * Maps a metadata kind to its protocol byte; for example, kind 2 gives 16. Kinds 6 and 16, and
    * anything outside 0–22, give -1, and that value is still written by mkMetaResultSet.
    */
   private int toProtocolCode(int kind) {
      switch (kind) {
         case 0:
            return 23;
         case 1:
            return 13;
         case 2:
            return 16;
         case 3:
            return 15;
         case 4:
            return 21;
         case 5:
            return 17;
         case 6:
         case 16:
         default:
            return -1;
         case 7:
            return 19;
         case 8:
            return 22;
         case 9:
            return 26;
         case 10:
            return 25;
         case 11:
            return 18;
         case 12:
            return 14;
         case 13:
            return 20;
         case 14:
            return 24;
         case 15:
            return 27;
         case 17:
            return 28;
         case 18:
            return 29;
         case 19:
            return 30;
         case 20:
            return 31;
         case 21:
            return 32;
         case 22:
            return 33;
      }
   }

   public int getMaxRowSize()
           throws SQLException {
      synchronized (this.streamWriter) {
         this.requestMetaInfo(12);
         // Read while still holding the lock, so no other request on this writer can replace the
         // reply first.
         return this.streamReader.readInt32();
      }
   }

   public String getExtraNameCharacters()
           throws SQLException {
      return this.requestString((byte) 11);
   }

   public String getSearchStringEscape()
           throws SQLException {
      return this.requestString((byte) 10);
   }

   public String getTimeDateFunctions()
           throws SQLException {
      return this.requestString((byte) 9);
   }

   public String getSystemFunctions()
           throws SQLException {
      return this.requestString((byte) 8);
   }

   public String getStringFunctions()
           throws SQLException {
      return this.requestString((byte) 7);
   }

   public String getNumericFunctions()
           throws SQLException {
      return this.requestString((byte) 6);
   }

   public String getSQLKeywords()
           throws SQLException {
      return this.requestString((byte) 5);
   }

   public int getStoreVersion()
           throws SQLException {
      synchronized (this.streamWriter) {
         this.requestMetaInfo(34);
         return this.streamReader.readInt32();
      }
   }

   public String getDatabaseProductVersion()
           throws SQLException {
      return this.requestString((byte) 4);
   }

   public String getDatabaseProductName()
           throws SQLException {
      // For protocol versions below 2 the name is fixed and the server is not asked.
      return this.driverCon.protocolVersion < 2 ? "BlackfishSQL" : this.requestString((byte) 35);
   }

   public boolean isReadOnly()
           throws SQLException {
      synchronized (this.streamWriter) {
         this.requestMetaInfo(3);
         return this.streamReader.readBoolean();
      }
   }

   public String getUserName()
           throws SQLException {
      return this.requestString((byte) 2);
   }

   private final String requestString(byte code)
           throws SQLException {
      // The lock is reentrant, so the nested lock taken in requestMetaInfo does not block.
      synchronized (this.streamWriter) {
         this.requestMetaInfo(code);
         return this.streamReader.readString();
      }
   }

   /**
    * Leaves the reply unread in streamReader. Each caller reads it inside its own synchronized
    * block on the same writer.
    */
   private final void requestMetaInfo(int code)
           throws SQLException {
      synchronized (this.streamWriter) {
         if (this.streamWriter.isClosed()) {
            SqlState.connectionHasBeenClosed();
         }
         this.streamWriter.writeReq((byte) 13);
         this.streamWriter.write(code);
         this.send();
         this.request();
      }
   }

   public void init(RDriverConnection driverCon) {
      this.driverCon = driverCon;
      this.streamWriter = driverCon.getStreamWriter();
      // The reader is bound to the connection's writer, and every request and reply here goes
      // through this pair.
      this.streamReader = new StreamReader(this.streamWriter);
   }

   public String getURL()
           throws SQLException {
      synchronized (this.streamWriter) {
         if (this.streamWriter.isClosed()) {
            SqlState.connectionHasBeenClosed();
         }
         this.streamWriter.writeReq((byte) 13);
         this.streamWriter.write(1);
         this.send();
         this.request();
         // The URL joins the multiplexer's address with the string the server returns for sub-code
         // 1.
         return "jdbc:borland:dsremote://" + this.streamWriter.multiplex.getAddress() + "/" + this.streamReader.readString();
      }
   }
}
