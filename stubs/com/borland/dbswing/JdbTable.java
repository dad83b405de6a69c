package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Stand-in for an outside library that can't be had: a table showing the rows of a DataSet, its
 * columns that are not hidden under their captions, and following the data set's changes.
 * Rows are read through a view of their own, so painting never moves the data set; selecting a
 * row moves the data set to it. When editable, an edited cell is parsed and posted to the row.
 */
public class JdbTable extends JTable implements DataChangeListener
{
  private DataSet dataSet;
  private final DataSetView view = new DataSetView();
  private Column[] shown = new Column[0];
  private boolean editable = true;
  private final Model model = new Model();

  public JdbTable() {
    setModel(model);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    getSelectionModel().addListSelectionListener(e -> {
      int selected = getSelectedRow();
      if (!e.getValueIsAdjusting() && selected >= 0 && dataSet != null && dataSet.isOpen())
        dataSet.goToRow(selected);
    });
  }

  /** Shows dataSet's rows; null shows none. */
  public void setDataSet(DataSet dataSet) {
    if (this.dataSet != null)
      this.dataSet.getStorageDataSet().removeDataChangeListener(this);
    this.dataSet = dataSet;
    view.close();
    view.setStorageDataSet(dataSet == null ? null : dataSet.getStorageDataSet());
    if (dataSet != null)
      dataSet.getStorageDataSet().addDataChangeListener(this);
    refresh();
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public void postRow(DataChangeEvent event) {
    SwingUtilities.invokeLater(this::refresh);
  }

  public void dataChanged(DataChangeEvent event) {
    SwingUtilities.invokeLater(this::refresh);
  }

  /** Takes the data set's current columns and rows, keeping the selected row where it still is. */
  private void refresh() {
    StorageDataSet storage = dataSet == null ? null : dataSet.getStorageDataSet();
    ArrayList<Column> cols = new ArrayList<>();
    if (storage != null) {
      for (Column c : storage.getColumns()) {
        if (!c.isHidden())
          cols.add(c);
      }
    }
    int selected = getSelectedRow();
    Column[] now = cols.toArray(new Column[0]);
    if (!Arrays.equals(now, shown)) {
      shown = now;
      model.fireTableStructureChanged();
    }
    else
      model.fireTableDataChanged();
    if (selected >= 0 && selected < getRowCount())
      setRowSelectionInterval(selected, selected);
  }

  /** The view, opened on the storage while the storage is open; null when there are no rows. */
  private DataSetView rows() {
    StorageDataSet storage = view.getStorageDataSet();
    if (storage == null || !storage.isOpen()) {
      view.close();
      return null;
    }
    view.open();
    return view;
  }

  private class Model extends AbstractTableModel {
    public int getRowCount() {
      DataSetView v = rows();
      return v == null ? 0 : v.getRowCount();
    }

    public int getColumnCount() {
      return shown.length;
    }

    public String getColumnName(int column) {
      String caption = shown[column].getCaption();
      return caption != null ? caption : shown[column].getColumnName();
    }

    public Object getValueAt(int row, int column) {
      DataSetView v = rows();
      if (v == null || !v.goToRow(row))
        return null;
      Variant value = new Variant();
      v.getVariant(shown[column].getOrdinal(), value);
      return value.toString();
    }

    public boolean isCellEditable(int row, int column) {
      return editable;
    }

    public void setValueAt(Object text, int row, int column) {
      if (dataSet == null || !dataSet.goToRow(row))
        return;
      Variant value = new Variant();
      value.setFromString(shown[column].getDataType(), text == null ? null : text.toString());
      dataSet.setVariant(shown[column].getOrdinal(), value);
      dataSet.post();
    }
  }
}
