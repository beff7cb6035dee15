package net.valrario.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A JTable with hooks around setting a cell value, a per-column editable
 * test, and a keystroke to edit the selected row.
 */
public class JsTable extends JTable {

  private JsFrame frame;

  /** Shows each column's header text with that text as its tooltip. */
  private TableCellRenderer headerRenderer=new TableCellRenderer() {
    public Component getTableCellRendererComponent(JTable t, Object v,
		boolean selected, boolean focus, int row, int col) {
      Component c=getTableHeader().getDefaultRenderer().
	getTableCellRendererComponent(t,v,selected,focus,row,col);
      // The tooltip gives the whole label when the column is too narrow to show it.
      if (c instanceof JComponent)
	((JComponent)c).setToolTipText(v==null ? null : v.toString());
      return c;
    }
  };

  public JsTable(TableModel model) {
    super(model);
  }

  /** Set the frame that reports errors from editSelected. */
  public void setFrame(JsFrame frame) {
    this.frame=frame;
  }

  /** Make the Enter key call editSelected. */
  public void enableEditSelected() {
    KeyStroke enter=KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0);
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enter,"editSelected");
    getActionMap().put("editSelected",new AbstractAction() {
      public void actionPerformed(ActionEvent ev) {
	try {
	  editSelected();
	} catch (Exception ex) {
	  frame.exceptionDialog(ex);
	}
      }
    });
  }

  /** Edit the selected row. The default does nothing; you may OVERRIDE this method. */
  public void editSelected() {}

  /** Install the header renderers; call again after each model change, which rebuilds the columns. */
  public void setHeaderRenderers() {
    TableColumnModel columns=getColumnModel();
    for (int c=0; c<columns.getColumnCount(); c++)
      columns.getColumn(c).setHeaderRenderer(headerRenderer);
  }

  /** Add an empty row at the end. The model must be a DefaultTableModel. */
  public void addRow() {
    ((DefaultTableModel)getModel()).addRow(new Object[0]);
  }

  /** True if cells of the model column may be edited; the model still decides too. */
  public boolean isColumnEditable(int modelCol) {
    return true;
  }

  public boolean isCellEditable(int row, int col) {
    return isColumnEditable(convertColumnIndexToModel(col)) && super.isCellEditable(row,col);
  }

  /**
   * Store a cell value: checkNewValueAt may reject it, and setExtraValueAt
   * runs after it is stored. Both get model row and column.
   */
  public void setValueAt(Object value, int row, int col) {
    TableModel model=getModel();
    int modelCol=convertColumnIndexToModel(col);
    if (!checkNewValueAt(model,value,row,modelCol))
      return;
    super.setValueAt(value,row,col);
    setExtraValueAt(model,value,row,modelCol);
  }

  /** Return false to reject a new cell value. The default accepts every value. */
  protected boolean checkNewValueAt(TableModel model, Object value, int row, int col) {
    return true;
  }

  /** Called after a new cell value is stored. The default does nothing. */
  protected void setExtraValueAt(TableModel model, Object value, int row, int col) {}

}
