package net.valrario.dbgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import net.valrario.swing.EditField;

/**
 * A module whose tab shows all the rows of an EditModule's table as a sheet. A cell is edited
 * with the widget of its field and written to the database at once, by the row's id.
 */
public class EditSheet extends Module {

  protected EditModule editModule;
  protected Vector sheetFields;  //the column fields of the table, one per sheet column
  protected TableCellEditor[] editors;  //null for a column that can't be edited
  protected int idColumn;
  protected DefaultTableModel model;

  public EditSheet(EditModule editModule) {
    this.editModule=editModule;
  }

  public String getEditTabName() {
    return editModule.getEditTabNameNotNull()+".Sheet";
  }

  protected EditTab createEditTab() {
    sheetFields=editModule.getFields().getColumnFields();
    int n=sheetFields.size();
    editors=new TableCellEditor[n];
    idColumn=-1;
    for (int c=0; c<n; c++) {
      Field f=(Field)sheetFields.elementAt(c);
      EditField ef=f.createEditField();
      if (f.getColumn().equals("id"))
        idColumn=c;
      else if (ef!=null)
        editors[c]=new FieldCellEditor(ef);
    }
    model=new DefaultTableModel() {
      public boolean isCellEditable(int r, int c) {
        return idColumn>=0 && editors[c]!=null;
      }
      public void setValueAt(Object value, int r, int c) {
        Field f=(Field)sheetFields.elementAt(c);
        try {
          f.sheetChanged(this,value,r,c);
          getDatabaseHelper().updateById(editModule.getTableName(),f.getColumn(),value,
              (String)getValueAt(r,idColumn));
          super.setValueAt(value,r,c);
        } catch (RuntimeException ex) {
          top.exceptionDialog(ex);
        }
      }
    };
    JTable table=new JTable(model) {
      public TableCellEditor getCellEditor(int r, int c) {
        return editors[convertColumnIndexToModel(c)];
      }
    };
    EditTab tab=new EditTab(this) {
      public void tabSelected() {
        load();
      }
    };
    tab.setLayout(new BorderLayout());
    tab.add(new JScrollPane(table),BorderLayout.CENTER);
    return tab;
  }

  /** Read all the rows of the table into the sheet. */
  protected void load() {
    String[] cols=editModule.getFields().getNames();
    String[] labels=new String[cols.length];
    for (int c=0; c<cols.length; c++)
      labels[c]=((Field)sheetFields.elementAt(c)).getShortLabel();
    model.setDataVector(getDatabaseHelper().getRows(editModule.getTableName(),cols,null,cols[0]),
        labels);
  }

  /** Edits a cell with a field's widget; Enter ends the edit, a value that doesn't parse doesn't. */
  class FieldCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    protected EditField ef;

    FieldCellEditor(EditField ef) {
      this.ef=ef;
      if (ef instanceof JTextField)
        ((JTextField)ef).addActionListener(this);
    }

    public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected,
        int r, int c) {
      ef.setValue(value);
      return (Component)ef;
    }

    public Object getCellEditorValue() {
      return ef.getValue();
    }

    public boolean stopCellEditing() {
      try {
        ef.getValue();
      } catch (RuntimeException ex) {
        return false;
      }
      return super.stopCellEditing();
    }

    public void actionPerformed(ActionEvent ev) {
      stopCellEditing();
    }
  }

}
