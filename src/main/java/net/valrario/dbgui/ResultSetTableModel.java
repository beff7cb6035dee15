package net.valrario.dbgui;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import net.valrario.util.MoreException;

/**
 * A table model holding the rows of a ResultSet. The column names are the result set's column
 * labels, the column classes come from its metadata.
 */
public class ResultSetTableModel extends AbstractTableModel {

  protected String[] columnNames=new String[0];
  protected Class[] columnClasses=new Class[0];
  protected Vector rows=new Vector();  //of Object[]

  /** Read all rows of rs and announce the new structure. */
  public void updateResultSet(ResultSet rs) {
    try {
      ResultSetMetaData meta=rs.getMetaData();
      int n=meta.getColumnCount();
      String[] names=new String[n];
      Class[] classes=new Class[n];
      for (int c=0; c<n; c++) {
        names[c]=meta.getColumnLabel(c+1);
        try {
          classes[c]=Class.forName(meta.getColumnClassName(c+1));
        } catch (ClassNotFoundException ex) {
          classes[c]=Object.class;
        }
      }
      Vector v=new Vector();
      while (rs.next()) {
        Object[] row=new Object[n];
        for (int c=0; c<n; c++)
          row[c]=rs.getObject(c+1);
        v.addElement(row);
      }
      columnNames=names;
      columnClasses=classes;
      rows=v;
    } catch (SQLException ex) {
      throw new MoreException(ex);
    }
    fireTableStructureChanged();
  }

  public int getRowCount() {
    return rows.size();
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public String getColumnName(int col) {
    return columnNames[col];
  }

  public Class getColumnClass(int col) {
    return columnClasses[col];
  }

  public Object getValueAt(int row, int col) {
    return ((Object[])rows.elementAt(row))[col];
  }

  public void setValueAt(Object value, int row, int col) {
    ((Object[])rows.elementAt(row))[col]=value;
    fireTableCellUpdated(row,col);
  }

}
