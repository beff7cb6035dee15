package net.valrario.dbgui;

import javax.swing.table.AbstractTableModel;

/** A read-only table over an array of rows. */
public class ResultDataTableModel extends AbstractTableModel {

  protected Object[][] data;
  protected String[] columnLabels;

  /** columnLabels may be null; the column count then comes from the first row. */
  public ResultDataTableModel(Object[][] data, String[] columnLabels) {
    this.data=data;
    this.columnLabels=columnLabels;
  }

  public int getRowCount() {
    return data.length;
  }

  public int getColumnCount() {
    if (columnLabels!=null)
      return columnLabels.length;
    return (data.length==0)?0:data[0].length;
  }

  public String getColumnName(int col) {
    if (columnLabels==null)
      return super.getColumnName(col);
    return columnLabels[col];
  }

  public Object getValueAt(int row, int col) {
    return data[row][col];
  }

}
