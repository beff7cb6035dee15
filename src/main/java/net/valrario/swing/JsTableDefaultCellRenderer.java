package net.valrario.swing;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The base of the cell renderers of a JsTable column; subclasses override
 * setValue to turn the cell value into its display text.
 */
public class JsTableDefaultCellRenderer extends DefaultTableCellRenderer {

  /** The table's colors and font come to the renderer on each call, so it keeps no table. */
  public JsTableDefaultCellRenderer(JTable table) {
  }

}
