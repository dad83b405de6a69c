/*
 * Provides the English interface text as 75 strings at positions 0 to 74, with no logic beyond
 * handing the array to the superclass. The numbers passed to Res.bundle in this package match
 * these positions: 54 is the show-locks caption, 52 the lock dialog title, 74 and 5 the Refresh
 * and Close buttons, and 3 and 49 the chooser titles. Entries 7, 30, 33, 34, 37 and 48 each take
 * one {0} argument; the lock dialog passes the file name to 48 and the current Date to 34.
 */
package com.borland.dbtools.dsserver;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * A class derived from StringArrayResourcebundle that only defines the resource
 * strings.
 */
public class ResTable extends StringArrayResourceBundle
{
  private static String[] messages =
  {
    
    
    /*   0 */ "H"                                                           ,
    /*   1 */ "About"                                                       ,
    /*   2 */ ""                                                            ,
    /*   3 */ "Select Blackfish SQL Server temporary directory"             ,
    /*   4 */ "Blackfish SQL Server is shutdown"                            ,
    /*   5 */ "Close"                                                       ,
    /*   6 */ "Usage: java com.borland.dbtools.dsserver.Server [options]"   ,
    /*   7 */ "Port number is now: {0}"                                     ,
    /*   8 */ "  -temp=<dirname> Specifies a directory to use for all temporary files."    ,
    /*   9 */ "Blackfish SQL Server"                                        ,
    /*  10 */ "   where none means no UI at all"                             ,
    /*  11 */ "Database"                                                    ,
    /*  12 */ "Connected since"                                             ,
    /*  13 */ "d"                                                           ,
    /*  14 */ "  -? -help        Prints this help message."                   ,
    /*  15 */ ""                                                            ,
    /*  16 */ "Blackfish SQL Server"                                        ,
    /*  17 */ "Databases"                                                   ,
    /*  18 */ "Blackfish SQL Server"                                        ,
    /*  19 */ "where options may include:"                                  ,
    /*  20 */ "Users"                                                       ,
    /*  21 */ "User Name"                                                   ,
    /*  22 */ "   windows | motif | metal | none | LookAndFeel class name"  ,
    /*  23 */ "All Rights Reserved."                                        ,
    /*  24 */ "  -port=<number>  Specifies the port to listen on."          ,
    /*  25 */ "Exit"                                                        ,
    /*  26 */ "  -ui=<uiType>    Specifies the look and feel of the UI."     ,
    /*  27 */ "Host Name"                                                   ,
    /*  28 */ "Startup"                                                     ,
    /*  29 */ ""                                                            ,
    /*  30 */ "Serial number: {0}\n"                                        ,
    /*  31 */ "Shutdown"                                                    ,
    /*  32 */ ""                                                            ,
    /*  33 */ "Unrecognized option: {0}"                                    ,
    /*  34 */ "Snapshot time: {0}"                                          ,
    /*  35 */ "Cancel"                                                      ,
    /*  36 */ "and uiType may be one of:"                                   ,
    /*  37 */ "Blackfish SQL Server running since: {0}"                     ,
    /*  38 */ "   -bootclass<bootClassName>  Name of Java class to instantiate after server starts"  ,
    /*  39 */ "S"                                                           ,
    /*  40 */ "Product is not licensed."                                    ,
    /*  41 */ "Port:"                                                       ,
    /*  42 */ "Locks:"                                                      ,
    /*  43 */ "OK"                                                          ,
    /*  44 */ "a"                                                           ,
    /*  45 */ "Registration information: "                                  ,
    /*  46 */ "IP Address"                                                  ,
    /*  47 */ "Date and time"                                               ,
    /*  48 */ "Database: {0}"                                               ,
    /*  49 */ "Select Blackfish SQL Server status log directory"            ,
    /*  50 */ "Options"                                                     ,
    /*  51 */ "File"                                                        ,
    /*  52 */ "Locks Snapshot"                                              ,
    /*  53 */ "The Blackfish SQL Server is now started without a UI."                                   ,
    /*  54 */ "Show locks..."                                               ,
    /*  55 */ "Error invoking Blackfish SQL Server"                         ,
    /*  56 */ "C"                                                           ,
    /*  57 */ "F"                                                           ,
    /*  58 */ "Copyright (c) 1996-2008 Example Vendor Ltd."                 ,
    /*  59 */ "Events"                                                      ,
    /*  60 */ "x"                                                           ,
    /*  61 */ "Use the operating system to stop this process."              ,
    /*  62 */ "Temp directory:"                                             ,
    /*  63 */ "Blackfish SQL Server"                                        ,
    /*  64 */ "A"                                                           ,
    /*  65 */ "Help"                                                        ,
    /*  66 */ "Contents"                                                    ,
    /*  67 */ "Blackfish SQL Explorer"                                      ,
    /*  68 */ "  -doc=<helpDir>  Specifies directory containing online documentation files.",
    /*  69 */ "Remote Port"                                                 ,
    /*  70 */ "User Count"                                                  ,
    /*  71 */ "Invalid port number!"                                        ,
    /*  72 */ "Status log directory:"                                       ,
    /*  73 */ "About"                                                       ,
    /*  74 */ "Refresh"                                                     ,

  };

  /**
   * Each instance points the inherited strings field at the one static array; Java copies the
   * reference, not the elements, so all instances share the same strings.
   */
  public ResTable()
  {
    // An element written through strings would therefore also change messages and every other
    // instance. The tables for other locales must keep the same 75 positions for a number to mean
    // the same text everywhere.
    strings = messages;
  }
}
