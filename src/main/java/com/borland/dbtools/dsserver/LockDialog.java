/*
 * Displays, in a modal dialog, a timestamped text dump of the locks held in one database file.
 * setDataStoreFileName opens its own DataStoreConnection to that file, writes the dump into the
 * text area through a VerifierStreamHandler, closes the connection and repacks. Refresh repeats
 * this with the stored name, and Close disposes the dialog. Callers construct the dialog, set the
 * file name, then show it.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.DataStoreConnection;
import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.dsx.VerifierStreamHandler;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LockDialog extends JDialog {
	/**
	 * Name last passed to setDataStoreFileName, reused by Refresh to take a new snapshot of the
	 * same file.
	 */
	String          fileName;

	JPanel          buttonPanel;
	GridBagLayout   contentLayout;
	JLabel          timestampLabel;
	JLabel          headerLabel;
	JLabel          fileNameLabel;
	JTextArea       locksArea;
	JButton         refreshButton;
	JButton         closeButton;
	JScrollPane     scrollPane;
	GridBagLayout   panelLayout;
	JPanel contentPanel = new JPanel();

	void onRefresh(ActionEvent e)
	{
		setDataStoreFileName(fileName);
	}

	void onClose(ActionEvent e)
	{
		dispose();
	}

	void initComponents() throws Exception
	{
		contentPanel.setLayout(panelLayout);
		refreshButton.setText(Res.bundle.getString(74));
		refreshButton.addActionListener(
									new ActionListener() {
										public void actionPerformed(ActionEvent e)
										{
											onRefresh(e);
										}
									});
		closeButton.setText(Res.bundle.getString(5));
		closeButton.addActionListener(
									new ActionListener() {
										public void actionPerformed(ActionEvent e) {
											onClose(e);
										}
									});
		// Disabled so the dump cannot be edited.
		locksArea.setEnabled(false);
		scrollPane.setPreferredSize(new Dimension(200,125));
		headerLabel.setText(Res.bundle.getString(42));
		buttonPanel.add(refreshButton);
		buttonPanel.add(closeButton);
		getContentPane().setLayout(contentLayout);
		// Grid rows inside the content panel run top to bottom as file name 0, timestamp 1, header
		// 2, locks area 3 and buttons 4, whatever the order of the add calls. Only the locks area
		// has vertical weight, so it takes the extra height.
		getContentPane().add(contentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		contentPanel.add(fileNameLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(scrollPane, new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		scrollPane.getViewport().add(locksArea, null);
		contentPanel.add(buttonPanel, new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(headerLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(timestampLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	public void setDataStoreFileName(String dsFileName)
	{
		DataStoreConnection dsc;

		this.fileName = dsFileName;
		// The area is cleared before anything can fail, so a failed refresh does not leave the
		// previous snapshot on screen, and the timestamp records when this snapshot was taken.
		locksArea.setText("");

		try
		{
			fileNameLabel.setText(Res.bundle.format(48, dsFileName));
			timestampLabel.setText(Res.bundle.format(34,
				new Date(System.currentTimeMillis())));

			dsc = new DataStoreConnection();
			dsc.setFileName(dsFileName);
			dsc.setUserName("LockDialog");
			dsc.open();
			// The finally closes the connection even when the dump fails; any exception, including
			// a failed open, replaces the area's text with the exception's description.
			try
			{
				dsc.dumpLocks(new VerifierStreamHandler(locksArea, this, 50000));
			}
			finally
			{
				dsc.close();
			}
		}
		catch (Exception e)
		{
			locksArea.setText(e.toString());
		}
		
		// Repacking after each load lets the dialog resize to the new labels, with the scroll
		// pane's 200 by 125 preferred size setting the size of the text region.
		pack();
	}

	public LockDialog(Frame frame)
	{
		// The true argument makes the dialog modal; the widgets are created before initComponents
		// lays them out, and a setup failure only prints its stack trace.
		super(frame, Res.bundle.getString(52), true);

		panelLayout = new GridBagLayout();
		scrollPane = new JScrollPane();
		closeButton = new JButton();
		refreshButton = new JButton();
		locksArea = new JTextArea();
		fileNameLabel = new JLabel();
		headerLabel = new JLabel();
		timestampLabel = new JLabel();
		contentLayout = new GridBagLayout();
		buttonPanel = new ButtonStrip();

		try
		{
			initComponents();
			pack();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
