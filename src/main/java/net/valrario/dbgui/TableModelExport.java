package net.valrario.dbgui;

import java.io.PrintWriter;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.valrario.db.DatabaseHelper;
import net.valrario.util.ArrayExport;

/** Exports a displayed table as CSV: its columns in their shown order, under their headers. */
public class TableModelExport {

  protected TableColumnModel cm;
  protected TableModel model;
  protected App app;

  public TableModelExport(String tableName, TableColumnModel cm, TableModel model,
      DatabaseHelper dbh, App app) {
    this.cm=cm;
    this.model=model;
    this.app=app;
  }

  /** Write the header line and the rows on pw, which is left open. */
  public void exportCsv(PrintWriter pw) {
    int n=cm.getColumnCount();
    String[] labels=new String[n];
    Object[][] data=new Object[model.getRowCount()][n];
    for (int c=0; c<n; c++) {
      TableColumn col=cm.getColumn(c);
      labels[c]=String.valueOf(col.getHeaderValue());
      for (int r=0; r<data.length; r++)
        data[r][c]=model.getValueAt(r,col.getModelIndex());
    }
    new ArrayExport(app,data,labels).exportCsv(pw);
  }

}
