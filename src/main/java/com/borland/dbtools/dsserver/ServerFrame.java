/*
 * Runs a DataStoreServer behind a Swing window with Server and Help menus, four tabs (users,
 * events, databases, options) and a status area. The constructor creates every component, fills
 * the options panel from its arguments and calls buildUi. buildUi lays out the window and then
 * starts the server. The live server is kept in server.dataStore and handed to each panel, so
 * panels and menus always act on the current instance. Menu clicks reach the private on* handlers
 * through actionPerformed. Closing the window first detaches the panels in the window listener,
 * then runs onExit to shut the server down.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.driver.DataStoreServer;
import com.borland.dbtools.common.Help;
import com.borland.dbtools.dsx.DataStoreExplorer;
import com.borland.dx.dataset.DataSetException;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ServerFrame extends JFrame implements MenuListener, ActionListener {
  GridBagLayout gridLayout;
  JLabel statusLabel;
  /**
   * The last tab recorded while entering or leaving the events tab; only whether it is an
   * EventsPanel matters.
   */
  Object activePanel;
  DatabasesPanel databasesPanel;
  OptionsPanel optionsPanel;
  EventsPanel eventsPanel;
  UsersPanel usersPanel;
  JTabbedPane tabbedPane;
  boolean serverRunning;
  Server server;
  TitledBorder titledBorder;
  BorderLayout borderLayout;
  JPanel contentPanel;
  JPanel tabPanel;
  JLabel messageLabel;
  JMenuItem aboutItem;
  JMenuItem helpItem;
  JMenu helpMenu;
  JMenuItem exitItem;
  JMenuItem explorerItem;
  JMenuItem stopItem;
  JMenuItem startItem;
  JMenu serverMenu;
  JMenuBar menuBar=new JMenuBar();

  /**
   * Track when events tab in and out of focus.
   */
  void onTabChanged(ChangeEvent e) {
    // Turn off event display when events tab is not active.
    Component selectedComponent=tabbedPane.getSelectedComponent();
    // Entering the events tab activates it, and leaving it deactivates it. Switching between two
    // other tabs matches neither branch, so activePanel is left as it was.
    if (selectedComponent instanceof EventsPanel) {
      ((EventsPanel)selectedComponent).activated();
      activePanel=selectedComponent;
    }
    else if (activePanel instanceof EventsPanel) {
      ((EventsPanel)activePanel).deactivated();
      activePanel=selectedComponent;
    }
  }

  /**
   * Updates the status line at the bottom of the server frame.
   */
  private void setStatusText(String text) {
    // If null clear the status.
    if (text == null || text.length() == 0) {
      // A single space rather than empty text keeps the label one line tall, so the bottom row
      // does not collapse.
      messageLabel.setText(" ");
    }
    else {
      // The leading space pads the message away from the etched border.
      messageLabel.setText(" "+text);
    }
  }

  public void closeConnections() {
    server.dataStore.closeConnections();
  }

  protected void processWindowEvent(WindowEvent e) {
    // super runs first, so registered window listeners (the handler that detaches the panels) see
    // WINDOW_CLOSING before onExit shuts the server down.
    super.processWindowEvent(e);
    int id=e.getID();
    if (id == WindowEvent.WINDOW_CLOSING) {
      // onExit ignores its event, so null is passed for the window-closing path.
      onExit(null);
    }
  }

  private void onHelp(ActionEvent e) {
    Help.invoke(this, 32);
  }

  private void onAbout(ActionEvent e) {
    ServerFrame_AboutBox dlg=new ServerFrame_AboutBox(this);
    Dimension dlgSize=dlg.getPreferredSize();
    Dimension frmSize=getSize();
    Point loc=getLocation();
    // Centers the dialog over the frame, e.g. frame 400x300 at (100,50) with dialog 300x200 gives
    // x=(400-300)/2+100=150 and y=(300-200)/2+50=100.
    int x=(frmSize.width-dlgSize.width) / 2+loc.x;
    int y=(frmSize.height-dlgSize.height) / 2+loc.y;
    // A dialog wider or taller than the frame near the screen edge would get a negative position,
    // e.g. x=-50, which is clamped to 0.
    if (x<0)
      x=0;
    if (y<0)
      y=0;
    dlg.setLocation(x, y);
    // Being modal, show() blocks until the about box is closed.
    dlg.setModal(true);
    dlg.show();
  }

  /**
   * Reached from the Exit item and from window closing, so it may run after the closing listener
   * has already detached the panels.
   */
  private void onExit(ActionEvent e) {
    dispose();
    server.dataStore.shutdown();
    server.onUiClosed();
    closeConnections();
  }

  private void onExplorer(ActionEvent e) {
    DataStoreExplorer dsx=new DataStoreExplorer();
    dsx.setShutDownOnExit(false);
    dsx.show();
  }

  private void onStop(ActionEvent e) {
    // The stopped message appears only when stopDataStore reports success, but the options panel
    // is re-enabled either way.
    if (server.stopDataStore()) {
      statusLabel.setText(Res.bundle.getString(4));
    }
    optionsPanel.setEnabled(true);
  }

  private void onStart(ActionEvent e) {
    startServer();
  }

  private void startServer() {
    // A new server is built only when none exists or the previous one is no longer alive; choosing
    // Start while one is running changes nothing.
    if (server.dataStore == null || !server.dataStore.isAlive()) {
      server.dataStore=new DataStoreServer();
      server.dataStore.setPort(optionsPanel.getPort());
      String tempDir=optionsPanel.getTempDirTextField().getText().trim();
      // Blank or whitespace-only text becomes null, while non-blank text is passed untrimmed, e.g.
      // " /tmp " stays " /tmp ".
      server.dataStore.setTempDir(tempDir.length() > 0 ? optionsPanel.getTempDirTextField().getText() : null);
      server.dataStore.setStatusLogDir(optionsPanel.getStatusLogTextField().getText());
      server.dataStore.setReportConnect(true);
      server.dataStore.setReportConnectError(true);
      server.dataStore.setReportServerError(true);
      server.dataStore.setLogStatusEvents(true);
      // Notify all components of the data store.
      usersPanel.setDataStoreServer(server.dataStore);
      optionsPanel.setDataStoreServer(server.dataStore);
      databasesPanel.setDataStoreServer(server.dataStore);
      // Now start the server.
      server.dataStore.start();
      // Execute boot class if optioned.
      Exception bootError = null;
      try {
        // The boot class runs after start(). A failure here is passed to
        // DataSetException.throwExceptionChain with the server already running, once the
        // window shows it running.
        server.runBootClass();
      }
      catch (Exception bcError) {
        bootError = bcError;
      }
      // Turn on server events.
      eventsPanel.setDataStoreServer(server.dataStore);
      // Options are locked while the server runs, and onStop unlocks them.
      optionsPanel.setEnabled(false);
      // The status line shows the start message formatted with the current time.
      statusLabel.setText(Res.bundle.format(37,
                                            new Date(System.currentTimeMillis())));
      if (bootError != null)
        DataSetException.throwExceptionChain(bootError);
    }
  }

  /**
   * Dispatch is by the identity of the clicked item, and an event from any other source is
   * ignored.
   */
  public void actionPerformed(ActionEvent e) {
    Object src=e.getSource();
    if (src == startItem) {
      onStart(e);
    }
    else if (src == stopItem) {
      onStop(e);
    }
    else if (src == explorerItem) {
      onExplorer(e);
    }
    else if (src == exitItem) {
      onExit(e);
    }
    else if (src == aboutItem) {
      onAbout(e);
    }
    else if (src == helpItem) {
      onHelp(e);
    }
  }

  public void menuCanceled(MenuEvent e) {
  }

  public void menuDeselected(MenuEvent e) {
  }

  public void menuSelected(MenuEvent e) {
    // This is recomputed each time the Server menu opens, so Start and Stop always match whether
    // the current server is alive.
    boolean running=(server.dataStore != null && server.dataStore.isAlive());
    startItem.setEnabled(!running);
    stopItem.setEnabled(running);
  }

  /**
   * Each mnemonic is the first character of its own bundle string, separate from the item's text.
   */
  private void buildUi() throws Exception {
    // Initialize data.
    titledBorder=new TitledBorder("");
    messageLabel.setBorder(BorderFactory.createEtchedBorder());
    setSize(new Dimension(400, 300));
    setTitle(Res.bundle.getString(63));
    messageLabel.setText(" ");
    tabPanel.setLayout(borderLayout);
    serverMenu.setText(Res.bundle.getString(51));
    serverMenu.setMnemonic(Res.bundle.getString(57).charAt(0));
    startItem.setText(Res.bundle.getString(28));
    startItem.setMnemonic(Res.bundle.getString(39).charAt(0));
    startItem.addActionListener(this);
    stopItem.setText(Res.bundle.getString(31));
    stopItem.setMnemonic(Res.bundle.getString(13).charAt(0));
    stopItem.addActionListener(this);
    explorerItem.setText(Res.bundle.getString(67));
    explorerItem.setMnemonic(Res.bundle.getString(44).charAt(0));
    explorerItem.addActionListener(this);
    exitItem.setText(Res.bundle.getString(25));
    exitItem.setMnemonic(Res.bundle.getString(60).charAt(0));
    exitItem.addActionListener(this);
    helpMenu.setText(Res.bundle.getString(65));
    helpMenu.setMnemonic(Res.bundle.getString(0).charAt(0));
    helpItem.setText(Res.bundle.getString(66));
    helpItem.setMnemonic(Res.bundle.getString(56).charAt(0));
    helpItem.addActionListener(this);
    aboutItem.setText(Res.bundle.getString(1));
    aboutItem.setMnemonic(Res.bundle.getString(64).charAt(0));
    aboutItem.addActionListener(this);
    // The tab listener is registered before any tab is added.
    tabbedPane.addChangeListener(new TabChangeHandler(this));
    contentPanel.setLayout(gridLayout);
    // Build the menu.
    serverMenu.add(startItem);
    serverMenu.add(stopItem);
    serverMenu.addSeparator();
    serverMenu.add(explorerItem);
    serverMenu.addSeparator();
    serverMenu.add(exitItem);
    helpMenu.add(helpItem);
    helpMenu.addSeparator();
    helpMenu.add(aboutItem);
    menuBar.add(serverMenu);
    menuBar.add(helpMenu);
    // Only the Server menu gets this listener, because only its items need enabling each time it
    // opens.
    serverMenu.addMenuListener(this);
    setJMenuBar(menuBar);
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    contentPanel.add(tabPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    setIconImage(new ImageIcon(getClass().getResource("image/icon.gif")).getImage());
    // Add tabs
    tabPanel.add(tabbedPane, BorderLayout.CENTER);
    tabbedPane.add(usersPanel, Res.bundle.getString(20));
    tabbedPane.add(eventsPanel, Res.bundle.getString(59));
    tabbedPane.add(databasesPanel, Res.bundle.getString(17));
    tabbedPane.add(optionsPanel, Res.bundle.getString(50));
    tabPanel.add(messageLabel, BorderLayout.SOUTH);
    tabPanel.add(statusLabel, BorderLayout.NORTH);
    // The server starts as the final build step, so a boot-class failure rethrown by startServer
    // leaves buildUi here and lands in the constructor's catch.
    startServer();
  }

  /**
   * Constructs the server frame.
   * @param port The port for the server.
   * @param tempDir The directory to use for temporary tables.
   * @param server The server front end.
   */
  public ServerFrame(int port, String tempDir, Server server) {
    serverMenu=new JMenu();
    startItem=new JMenuItem();
    stopItem=new JMenuItem();
    explorerItem=new JMenuItem();
    exitItem=new JMenuItem();
    helpMenu=new JMenu();
    helpItem=new JMenuItem();
    aboutItem=new JMenuItem();
    messageLabel=new JLabel();
    tabPanel=new JPanel();
    contentPanel=new JPanel();
    borderLayout=new BorderLayout();
    tabbedPane=new JTabbedPane();
    usersPanel=new UsersPanel();
    eventsPanel=new EventsPanel();
    optionsPanel=new OptionsPanel();
    databasesPanel=new DatabasesPanel();
    activePanel=null;
    statusLabel=new JLabel();
    gridLayout=new GridBagLayout();
    // Load the server access panel fields with the passed in data.
    optionsPanel.getPortTextField().setText(""+port);
    optionsPanel.getTempDirTextField().setText(tempDir);
    // Save reference to the server.
    this.server=server;
    // Clear out the panels at shutdown.
    WindowAdapter windowHandler=new WindowAdapter() {
      // Holds the enclosing frame so the closing code can reach its panels.
      private final ServerFrame frame;

      {
        frame=ServerFrame.this;
      }

      public void windowClosing(WindowEvent e) {
        frame.eventsPanel.setDataStoreServer(null);
        frame.usersPanel.setDataStoreServer(null);
        frame.databasesPanel.setDataStoreServer(null);
        frame.optionsPanel.setDataStoreServer(null);
        // The listener removes itself after detaching the panels, so a repeated closing event does
        // not run it again.
        frame.removeWindowListener(this);
      }
    };
    // If buildUi throws, the error is only printed and the handler is not added. A JFrame enables
    // window events itself, so closing still reaches onExit.
    try {
      buildUi();
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      addWindowListener(windowHandler);
    }
    catch (Exception error) {
      error.printStackTrace();
    }
  }

}
