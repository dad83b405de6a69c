package com.borland.dbswing;

import javax.swing.JScrollPane;

/**
 * Stand-in for an outside library that can't be had: the scroll pane that holds a data-aware
 * table; a plain JScrollPane here.
 */
public class TableScrollPane extends JScrollPane
{
}
