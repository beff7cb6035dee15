package net.valrario.racer;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import net.valrario.dbgui.App;
import net.valrario.util.Items;
import net.valrario.util.WeakNumericComparator;

/**
 * The rows of a PersonEntriesModel that a PersonEntriesTable shows. The full
 * table has all the columns, the short one the entry columns only.
 * Entered, Alternate and, for group events, Group can be edited.
 */
public class PersonEntriesDataTableModel extends AbstractTableModel {

  static final int ENTERED=0, NUMBER=1, EVENT=2, COMPETITION=3, LEVEL=4, GENDER=5,
    ALTERNATE=6, GROUP=7;
  /** Resource names (module.PersonEntries.column.X) by column. */
  static final String[] NAMES={"Entered","Number","Event","Competition","Level","Gender",
    "Alternate","Group"};
  /** The query names of the filter fields, by column. */
  static final String[] QUERY_NAMES={null,"number",null,"competition","level","gender",
    null,null};

  protected PersonEntriesModel model;
  protected int[] cols;
  protected String[] labels;
  protected int[] rows=new int[0];  //the model row of each table row

  public PersonEntriesDataTableModel(App app, PersonEntriesModel model, boolean fullTable) {
    this.model=model;
    if (fullTable)
      cols=new int[] {ENTERED,NUMBER,EVENT,COMPETITION,LEVEL,GENDER,ALTERNATE,GROUP};
    else
      cols=new int[] {ENTERED,NUMBER,EVENT,ALTERNATE,GROUP};
    labels=new String[cols.length];
    for (int c=0; c<cols.length; c++)
      labels[c]=app.getResourceString("module.PersonEntries.column."+NAMES[cols[c]]);
  }

  /** Show the model rows in v (Integers), in that order. */
  public void setRows(Vector v) {
    rows=new int[v.size()];
    for (int i=0; i<rows.length; i++)
      rows[i]=((Integer)v.elementAt(i)).intValue();
    fireTableDataChanged();
  }

  public int getModelRow(int row) {
    return rows[row];
  }

  /** Repaint the table row of the model row, if it is shown. */
  public void modelRowChanged(int modelRow) {
    for (int r=0; r<rows.length; r++) {
      if (rows[r]==modelRow)
        fireTableRowsUpdated(r,r);
    }
  }

  /**
   * True if the event of the model row equals every item of queryItems,
   * named number, competition, level or gender; null matches every row.
   */
  public boolean match(int row, Items queryItems) {
    if (queryItems==null)
      return true;
    WeakNumericComparator comp=new WeakNumericComparator();
    for (int i=0; i<queryItems.size(); i++) {
      int col=Arrays.asList(QUERY_NAMES).indexOf(queryItems.getName(i));
      if (col>=0 && comp.compare(getValue(row,col),queryItems.getValue(i))!=0)
        return false;
    }
    return true;
  }

  /** The value of column col (ENTERED...) of the model row. */
  protected Object getValue(int row, int col) {
    switch (col) {
    case ENTERED: return Boolean.valueOf(model.isEntered(row));
    case NUMBER: return model.getEventNumberObj(row);
    case EVENT: return model.getEventNameObj(row);
    case COMPETITION: return model.getEventValue(row,PersonEntriesModel.COMPETITION);
    case LEVEL: return model.getEventValue(row,PersonEntriesModel.LEVEL);
    case GENDER: return model.getEventValue(row,PersonEntriesModel.GENDER);
    case ALTERNATE: return Boolean.valueOf(model.isAlternate(row));
    default: return model.getGroup(row);
    }
  }

  public int getRowCount() {
    return rows.length;
  }

  public int getColumnCount() {
    return cols.length;
  }

  public String getColumnName(int c) {
    return labels[c];
  }

  public Class getColumnClass(int c) {
    if (cols[c]==ENTERED || cols[c]==ALTERNATE)
      return Boolean.class;
    return (cols[c]==NUMBER)?Number.class:String.class;
  }

  public Object getValueAt(int row, int c) {
    return getValue(rows[row],cols[c]);
  }

  public boolean isCellEditable(int row, int c) {
    int r=rows[row];
    if (cols[c]==ENTERED)
      return true;
    if (cols[c]==ALTERNATE)
      return model.isEntered(r);
    return cols[c]==GROUP && model.isEntered(r) && model.isGroupEvent(r);
  }

  public void setValueAt(Object value, int row, int c) {
    int r=rows[row];
    if (cols[c]==ENTERED)
      model.setEntered(r,((Boolean)value).booleanValue());
    else if (cols[c]==ALTERNATE)
      model.setAlternate(r,((Boolean)value).booleanValue());
    else if (cols[c]==GROUP)
      model.setGroup(r,(String)value);
  }

}
