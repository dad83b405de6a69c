/*
 * Modal about dialog that stacks an image, an info panel, a title, the license text and a version
 * panel in one GridBag column. The constructor builds the components, lays them out and loads the
 * license status. It then sets the icon, enables key events so Escape closes the dialog, and packs
 * it. After packing, the caller can read the preferred size to center the dialog.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.SqlHelp;
import com.borland.datastore.TempTable;
import com.borland.dbtools.common.VersionPanel;
import com.borland.dx.dataset.StorageDataSet;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ServerFrame_AboutBox extends JDialog {
  VersionPanel versionPanel;
  JPanel infoPanel;
  JLabel iconLabel;
  JTextArea licenseArea;
  JScrollPane scrollPane;
  JLabel titleLabel;
  GridBagLayout infoLayout;
  GridBagLayout mainLayout;
  JPanel contentPanel;
  BorderLayout dialogLayout;
  JPanel rootPanel=new JPanel();

  //Component initialization
  void layoutComponents() throws Exception {
    rootPanel.setLayout(dialogLayout);
    infoPanel.setLayout(infoLayout);
    contentPanel.setLayout(mainLayout);
    licenseArea.setEditable(false);
    // Not focusable, so the dialog keeps the focus and receives Escape in processKeyEvent.
    licenseArea.setFocusable(false);
    titleLabel.setText(Res.bundle.getString(45));
    // Fills the license text before the area is placed in the scroll pane.
    loadLicense();
    getContentPane().add(rootPanel);
    rootPanel.add(contentPanel, BorderLayout.CENTER);
    contentPanel.add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    contentPanel.add(infoPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    contentPanel.add(titleLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    // The scroll pane spans rows 3 to 6 and the version panel starts at row 8. The icon, scroll
    // pane and version panel have weighty 1.0 and share extra height, while the info panel and
    // title stay at their preferred height.
    contentPanel.add(scrollPane, new GridBagConstraints(0, 3, 1, 4, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    scrollPane.getViewport().add(licenseArea, null);
    contentPanel.add(versionPanel, new GridBagConstraints(0, 8, 1, 4, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
  }

  /**
   * Loads the license information and inserts it into the license area.
   */
  void loadLicense() {
    StorageDataSet licenseTable=new StorageDataSet();
    // The table starts empty with the license columns, and getLicense fills it.
    TempTable.makeLicenseTable(licenseTable);
    String status;
    try {
      SqlHelp.getLicense(licenseTable, false);
      status=Res.bundle.format(30, licenseTable.getString("SerialNumber"));
    }
    catch (Exception e) {
      status=Res.bundle.getString(40);
    }
    licenseArea.setText(status);
  }

  //Closes the dialog when Escape is pressed
  public void processKeyEvent(KeyEvent e) {
    // Only Escape is handled. super is not called, so key listeners on the dialog itself receive
    // no key events.
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
      dispose();
  }

  public ServerFrame_AboutBox(Frame frame) {
    // Modal and owned by the given frame, with its title taken from the bundle.
    super(frame, Res.bundle.getString(73), true);
    dialogLayout=new BorderLayout();
    contentPanel=new JPanel();
    mainLayout=new GridBagLayout();
    infoLayout=new GridBagLayout();
    titleLabel=new JLabel();
    scrollPane=new JScrollPane();
    licenseArea=new JTextArea();
    iconLabel=new JLabel();
    infoPanel=new JPanel();
    versionPanel=new VersionPanel();
    // If any step throws, the later steps, including pack, are skipped and the trace is printed.
    try {
      layoutComponents();
      ImageIcon iconImg=new ImageIcon(getClass().getResource("image/about.gif"));
      iconLabel.setIcon(iconImg);
      // Needed for processKeyEvent to receive key events at all.
      enableEvents(AWTEvent.KEY_EVENT_MASK);
      pack();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
