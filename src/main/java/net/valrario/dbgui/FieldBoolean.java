package net.valrario.dbgui;

import java.sql.Types;

import net.valrario.swing.ComboBoxAction;
import net.valrario.swing.EditField;

/** A boolean dataType. */
public class FieldBoolean extends Field {

  /** Create a boolean field.
   * @param fields The Fields object we are part of.
   * @param table Our table name, null if not yet known.
   * @param name The field name.
   */
  public FieldBoolean(Fields fields, String table, String name) {
    super(fields,table,name,5);
    dataType=Types.BOOLEAN;
  }

  public Class getDisplayClass() {
    return Boolean.class;
  }

  /** A choice of blank, true or false, so that a query can leave the field out. */
  public EditField createDirectEditField() {
    ComboBoxAction cb=new ComboBoxAction(getResourceSource());
    cb.setChoices(new Object[] {null,Boolean.TRUE,Boolean.FALSE},
        new Object[] {" ",Boolean.TRUE,Boolean.FALSE});
    return cb;
  }

}
