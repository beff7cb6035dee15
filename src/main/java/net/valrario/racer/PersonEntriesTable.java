package net.valrario.racer;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import net.valrario.dbgui.TabSelectListener;
import net.valrario.dbgui.Top;
import net.valrario.swing.JsTable;

/**
 * A table of the events of a PersonEntriesModel. The full table lists the
 * events that filterFullEventTable passes, again each time its tab is selected;
 * the short one lists the events the person is entered in.
 * Selecting a row calls groupSelected with its event number and group.
 */
public class PersonEntriesTable implements PersonEntriesListener {

  protected PersonEntriesModel model;
  protected boolean fullTable;
  protected PersonEntriesDataTableModel dataModel;
  protected JsTable table;
  protected JComponent component;

  public PersonEntriesTable(Top top, PersonEntriesModel model, boolean fullTable) {
    this.model=model;
    this.fullTable=fullTable;
    dataModel=new PersonEntriesDataTableModel(top.getApp(),model,fullTable);
    table=new JsTable(dataModel);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent ev) {
        if (!ev.getValueIsAdjusting())
          rowSelected();
      }
    });
    component=new TablePane();
    model.addPersonEntriesListener(this);
    fillRows();
  }

  /** The scroll pane of the table; the full table refills it when its tab is selected. */
  class TablePane extends JScrollPane implements TabSelectListener {
    TablePane() {
      super(table);
    }

    public void tabSelected() {
      if (fullTable)
        fillRows();
    }

    public void tabDeselected() {}
  }

  public JComponent getComponent() {
    return component;
  }

  /** Show the rows of the events the table lists. */
  protected void fillRows() {
    Vector v=new Vector();
    for (int r=0; r<model.getRowCount(); r++) {
      if (fullTable?filterFullEventTable(dataModel,r):model.isEntered(r))
        v.addElement(new Integer(r));
    }
    dataModel.setRows(v);
  }

  public void personEntriesChanged(PersonEntriesEvent ev) {
    if (fullTable)
      dataModel.modelRowChanged(ev.getRow());
    else
      fillRows();
  }

  protected void rowSelected() {
    int row=table.getSelectedRow();
    if (row<0)
      return;
    int r=dataModel.getModelRow(row);
    groupSelected((Number)model.getEventNumberObj(r),model.getGroup(r));
  }

  /** Called when a row is selected, with its group or null. You may OVERRIDE this method. */
  public void groupSelected(Number groupEventNumber, String group) {}

  /**
   * @return True to list the model row in the full table. You may OVERRIDE
   * this method; by default every event is listed.
   */
  protected boolean filterFullEventTable(PersonEntriesDataTableModel p, int row) {
    return true;
  }

  /** Widen each column to its header and cells; call once the table is shown. */
  public void fixPanel() {
    for (int c=0; c<table.getColumnCount(); c++) {
      TableColumn col=table.getColumnModel().getColumn(c);
      int w=table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(
          table,col.getHeaderValue(),false,false,-1,c).getPreferredSize().width;
      for (int r=0; r<table.getRowCount(); r++) {
        Component cell=table.prepareRenderer(table.getCellRenderer(r,c),r,c);
        w=Math.max(w,cell.getPreferredSize().width);
      }
      col.setPreferredWidth(w+2*table.getIntercellSpacing().width+4);
    }
  }

}
