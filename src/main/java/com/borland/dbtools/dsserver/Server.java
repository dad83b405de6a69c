/*
 * Starts the database server from the command line. parseArgs first fills the option fields: port,
 * temp directory, help directory, look-and-feel class, shutdown flag, and an optional boot class
 * with its arguments. startServer then takes exactly one of three paths. It can ask a server
 * already listening on the port to shut down and exit, open a Swing window, or start a
 * DataStoreServer with no window and then call the boot class's main. The static instance lets
 * cleanup reach the running server, and frame is cleared by onUiClosed so that invoke can rebuild
 * the window.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.driver.DataStoreServer;
import com.borland.dbswing.DBExceptionHandler;
import com.borland.dbtools.common.Help;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Server {

  /**
   * Set by startServer in the window and headless paths, and read by cleanup.
   */
  private static Server instance;
  private ServerFrame frame;
  private boolean shutdownRequested;
  private boolean noUi;
  /**
   * Default listening port, replaced by a "-port=" or "-p=" option.
   */
  private int port = 2508;
  private String tempDir;
  private String helpDir;
  private String lookAndFeel;
  private String[] mainArgs;
  private String mainClassName;
  /**
   * Created only in the headless path of startServer, so it stays null in the window and shutdown
   * paths.
   */
  DataStoreServer dataStore;

  /**
   * Static accessors like this one and showFrameOf let the Runnable in startUi read the frame
   * field when it runs, not when it is created.
   */
  static ServerFrame getFrame(Server s) {
    return s.frame;
  }

  static void showFrameOf(Server s, ServerFrame proc, boolean minimized) {
    s.showFrame(proc, minimized);
  }

  /**
   * Turns the checked ClassNotFoundException into an error so the caller can resolve the String[]
   * class in a single expression.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Prints entry 33 filled in with the offending text. It returns false so parseArgs can end with
   * return reportBadOption(...), and main then exits with status 1.
   */
  private static final boolean reportBadOption(String s) {
    System.out.println(Res.bundle.format(33, s));
    return false;
  }

  // Prints the usage text; the numbers are entries of the resource table.
  private static final boolean printUsage() {
    // Returns false like reportBadOption, so asking for help also makes main exit with status 1.
    System.out.println(Res.bundle.getString(18));
    System.out.println(Res.bundle.getString(2));
    System.out.println(Res.bundle.getString(6));
    System.out.println(Res.bundle.getString(32));
    System.out.println(Res.bundle.getString(19));
    System.out.println(Res.bundle.getString(24));
    System.out.println(Res.bundle.getString(26));
    System.out.println(Res.bundle.getString(8));
    System.out.println(Res.bundle.getString(68));
    System.out.println(Res.bundle.getString(14));
    System.out.println(Res.bundle.getString(29));
    System.out.println(Res.bundle.getString(36));
    System.out.println(Res.bundle.getString(22));
    System.out.println(Res.bundle.getString(10));
    System.out.println(Res.bundle.getString(38));
    return false;
  }

  /**
   * Stop the datastore.
   * @return true if the server was actually shut down.  False otherwise.
   */
  boolean stopDataStore() {
    // Acts only when a server was created and its thread is still alive. Otherwise it returns
    // false at once.
    if (dataStore != null && dataStore.isAlive()) {
      dataStore.shutdown();
	  // Checks every 100 ms until the server thread ends, ignoring interrupts, so the caller does
	  // not get control back until shutdown has finished.
	  while (dataStore.isAlive()){
		  try {
			  Thread.sleep(100);
		  }catch (Exception e){
		  }
	  }
      return true;
    }

    return false;
  }

  /**
   * Returns true when startup should go on. A bare "?" is accepted. Every other argument must
   * start with '-' or '/', and that character is dropped before matching. An empty argument gets
   * char 0 and is rejected. Example: "/port=3000" becomes "port=3000" and sets port to 3000.
   * "-p=abc" fails parseInt and is reported with its full original text.
   */
  private final boolean parseArgs(String[] args) {
    for (int idx = 0; idx < args.length; ++idx) {
      String arg = args[idx];
      if (arg.equals("?"))
        return printUsage();
      char c = (arg.length() == 0) ? 0 : arg.charAt(0);
      if (c != '-' && c != '/')
        return reportBadOption(arg);
      arg = arg.substring(1);

      if (arg.equals("?") || arg.equals("help") || arg.equals("h"))
        return printUsage();
      else if (arg.startsWith("p=") || arg.startsWith("port="))
        try {
          port = Integer.parseInt(arg.substring(arg.indexOf('=') + 1));
        }
        catch (Exception ex) {
          return reportBadOption(args[idx]);
        }
      else if (arg.startsWith("ui=")) {
        // An unrecognized value is taken as a look-and-feel class name and is tried at the end of
        // parsing.
        String ui = arg.substring(3);
        if (ui.equals("none"))
          lookAndFeel = null;
        else if (ui.equals("windows"))
          lookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
        else if (ui.equals("motif"))
          lookAndFeel = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
        else if (ui.equals("metal"))
          lookAndFeel = "javax.swing.plaf.metal.MetalLookAndFeel";
        else if (ui.equals("none"))
          lookAndFeel = null;
        else
          lookAndFeel = ui;
      }
      else if (arg.startsWith("t=") || arg.startsWith("temp="))
        tempDir = arg.substring(arg.indexOf('=') + 1);
      else if (args[idx].equals("-bootclass")) {
        if (idx + 1 >= args.length)
          return reportBadOption(args[idx]);
        setBootClass(args, idx);
        return true;
      }
      else if (arg.startsWith("d=") || arg.startsWith("doc=")) {
        // An empty value, as in "-doc=", leaves helpDir unchanged.
        int pos = arg.indexOf("=") + 1;
        if (pos < arg.length())
          helpDir = arg.substring(pos);
      }
      else if (arg.startsWith("shutdown")) {
        // Any option that begins with "shutdown" sets the flag, so startServer sends a shutdown
        // request instead of starting a server.
        shutdownRequested = true;
      }
      else
        return reportBadOption(args[idx]);
    }
    // Runs only after every option has been read. If the class cannot be set, its name and stack
    // trace are printed and the whole parse fails.
    if (lookAndFeel != null)
      try {
        UIManager.setLookAndFeel(lookAndFeel);
      }
      catch (Exception ex) {
        System.out.println(lookAndFeel);
        ex.printStackTrace();
        return reportBadOption("-ui=" + lookAndFeel);
      }
    return true;
  }

  /**
   * The caller ensures index + 1 is in range. Example: args {"-p=1", "-bootclass", "a.B", "x",
   * "y"} with index 1 sets mainClassName to "a.B", moves idx to 3, and copies 5 - 3 = 2 arguments,
   * giving {"x", "y"}.
   */
  private final void setBootClass(final String[] args, final int index) {
    int idx = index + 1;
    mainClassName = args[idx];
    mainArgs = new String[args.length - ++idx];
    System.arraycopy(args, idx, mainArgs, 0, mainArgs.length);
  }

  /**
   * Clearing frame makes the next invoke build a new window. main always sets noUi, so closing the
   * window ends the process there.
   */
  void onUiClosed() {
    frame = null;
    if (noUi)
      System.exit(0);
  }

  private void showFrame(ServerFrame proc, boolean minimized) {
    // Packs before showing so the window has its preferred size, and sets the iconified state
    // before it becomes visible.
    proc.pack();
    if (minimized)
      proc.setState(java.awt.Frame.ICONIFIED);
    proc.setVisible(true);
  }

  private final void startUi(final boolean minimized) throws Exception {
    // The frame is built on the calling thread and is only shown later, through showFrame.
    frame = new ServerFrame(port, tempDir, this);
    DBExceptionHandler.getInstance().setAllowExit(false);
    Help.setHelpDir(helpDir);

    // Shows the frame directly when already on the event thread. Otherwise it queues the work with
    // invokeLater.
    if (SwingUtilities.isEventDispatchThread())
      showFrame(frame, minimized);
    else {
      SwingUtilities.invokeLater(new Runnable() {
        private final Server s = Server.this;
        private final boolean showMinimized = minimized;
        public void run() {
          Server.showFrameOf(s, Server.getFrame(s), showMinimized);
        }
      });
    }
  }

  final void runBootClass() throws Exception {
    if (mainClassName != null) {
      Class cls = Class.forName(mainClassName);
      // Looks up a public main(String[]). The String[] class is loaded once and kept in
      // stringArrayClass.
      java.lang.reflect.Method mtd = cls.getMethod("main", stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")));
      // Wraps mainArgs in an Object[] so the array reaches main as one argument rather than being
      // spread out as separate parameters.
      mtd.invoke(null, new Object[] { mainArgs });
    }
  }

  static Class stringArrayClass;

  private final void startServer() throws Exception {
    // The three branches never overlap. The shutdown request exits with status 1 without starting
    // anything.
    if (shutdownRequested) {
      // Ask the server listening on this port to shut down.
      DataStoreServer.shutdown(port);
      System.exit(1);
    }
    else if (lookAndFeel != null) {
      instance = this;
      startUi(false);
    }
    else {
      instance = this;
      // The boot class runs only after start has been called on the server.
      dataStore = new DataStoreServer();
      dataStore.setPort(port);
      dataStore.setTempDir(tempDir);
      dataStore.start();
      runBootClass();
    }
  }

  public void handleError(Throwable t) {
    // Passes frame, which is null when no window exists.
    DBExceptionHandler.handleException(null, frame, t, true);
  }

  public void invoke() {
    try {
      // Builds a window when none exists. Otherwise it restores an iconified window and gives it
      // focus. Any failure is reported through handleError.
      if (frame == null)
        startUi(false);
      else {
        if (frame.getState() == java.awt.Frame.ICONIFIED)
          frame.setState(java.awt.Frame.NORMAL);
        frame.requestFocus();
      }
    }
    catch (Exception t) {
      handleError(t);
    }
  }

  public static void cleanup(boolean force) {
	  if (instance != null) {
		  // Passes the force flag on to the server's shutdown.
		  instance.dataStore.shutdown(force);
	  }
  }

  public static void main(String[] args) throws Exception {
    Server server = new Server();

    // Set before parsing, so onUiClosed exits the process for every command-line start.
    server.noUi = true;
    if (args != null) {
      if (!server.parseArgs(args)) {
        System.exit(1);
      }
    }
    server.startServer();

    // main blocks in joinServer only when this system property is set. Otherwise it returns as
    // soon as startServer returns.
    if (System.getProperty("launcher.signalhandler.installed") != null)
      server.dataStore.joinServer();
  }
}
