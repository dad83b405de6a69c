/*
 * Edits three server settings in text fields: the listening port, the temporary directory and the
 * status log directory. setDataStoreServer fills the fields from a server, or clears them and
 * disables the panel when given null, and getPort reads the port back as an int. The two icon
 * buttons open directory choosers that write the chosen path into the matching field.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.driver.DataStoreServer;
import com.borland.dbtools.common.NumericFilterDocument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class OptionsPanel extends JPanel
{
  GridBagLayout layout = new GridBagLayout();
  JButton statusLogButton;
  JTextField statusLogField;
  JLabel statusLogLabel;
  JButton tempDirButton;
  JTextField tempDirField;
  JLabel tempDirLabel;
  JTextField portField;
  JLabel portLabel;
  private ImageIcon dotIcon;

  void chooseStatusLogDir(ActionEvent e)
  {
    JFileChooser fc = new JFileChooser();

    // Only directories can be chosen; cancelling leaves the field unchanged.
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fc.setDialogTitle(Res.bundle.getString(49));
    if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      getStatusLogTextField().setText(fc.getSelectedFile().toString());
  }

  void chooseTempDir(ActionEvent e)
  {
    JFileChooser fc = new JFileChooser();

    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fc.setDialogTitle(Res.bundle.getString(3));
    if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      getTempDirTextField().setText(fc.getSelectedFile().toString());
  }

  void initComponents() throws Exception
  {
    portLabel.setText(Res.bundle.getString(41));
    this.setLayout(layout);
    tempDirLabel.setText(Res.bundle.getString(62));
    tempDirButton.setIcon(dotIcon);
    tempDirButton.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          chooseTempDir(e);
        }
      }
    );
    statusLogLabel.setText(Res.bundle.getString(72));
    statusLogButton.setIcon(dotIcon);
    statusLogButton.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          chooseStatusLogDir(e);
        }
      }
    );
    // Column 0 holds left-aligned labels, column 1 the fields and column 2 the chooser buttons.
    // The temp directory field alone has horizontal weight 1.0, so column 1 takes all extra width.
    this.add(portLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));
    this.add(portField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(8, 4, 0, 0), 0, 0));
    this.add(tempDirLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 8, 0, 0), 0, 0));
    this.add(tempDirField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 0), 0, 0));
    this.add(tempDirButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 0, 8), 0, 0));
    this.add(statusLogLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 8, 0, 0), 0, 0));
    this.add(statusLogField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 0), 0, 0));
    this.add(statusLogButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 0, 8), 0, 0));
    // This empty panel in row 3 has the only vertical weight, so it absorbs spare height and keeps
    // the three rows at the top.
    this.add(new JPanel(), new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0
      ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  public void setDataStoreServer(DataStoreServer server)
  {
    if (server != null)
    {
      getPortTextField().setText(String.valueOf(server.getPort()) + "");
      getTempDirTextField().setText(server.getTempDir());
      getStatusLogTextField().setText(server.getStatusLogDir());
    }
    else
    {
      // For null the panel is disabled and all three fields are emptied, so getPort then fails
      // until a port is entered.
      this.setEnabled(false);
      getPortTextField().setText("");
      getTempDirTextField().setText("");
      getStatusLogTextField().setText("");
    }
  }

  public int getPort()
  {
    // Integer.parseInt throws NumberFormatException on empty text or on a value beyond int range,
    // for example 99999999999, so callers must handle that exception.
    return Integer.parseInt(getPortTextField().getText());
  }

  public JTextField getStatusLogTextField()
  {
    return statusLogField;
  }

  public JTextField getTempDirTextField()
  {
    return tempDirField;
  }

  public JTextField getPortTextField()
  {
    return portField;
  }

  public void setEnabled(boolean flag)
  {
    // JPanel.setEnabled does not cascade to child components, so the fields and both buttons are
    // switched explicitly; the labels stay enabled.
    super.setEnabled(flag);
    getPortTextField().setEnabled(flag);
    getTempDirTextField().setEnabled(flag);
    tempDirButton.setEnabled(flag);
    getStatusLogTextField().setEnabled(flag);
    statusLogButton.setEnabled(flag);
  }

  public OptionsPanel()
  {
    portLabel = new JLabel();
    portField = new JTextField(new NumericFilterDocument(), "",0);
    tempDirLabel = new JLabel();
    tempDirField = new JTextField();
    tempDirButton = new JButton();
    statusLogLabel = new JLabel();
    statusLogField = new JTextField();
    statusLogButton = new JButton();
    // Class.getResource resolves the icon relative to this class's package, and the icon must
    // exist before initComponents assigns it to both buttons.
    dotIcon = new ImageIcon(getClass().getResource("image/dotdotdot.gif"));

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
