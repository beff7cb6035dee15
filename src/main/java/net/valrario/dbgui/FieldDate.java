package net.valrario.dbgui;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

import net.valrario.swing.EditField;
import net.valrario.swing.JsTimestampField;

/** A date dataType, without the time portion. */
public class FieldDate extends Field {

  /** Create a date field.
   * @param fields The Fields object we are part of.
   * @param table Our table name, null if not yet known.
   * @param name The field name.
   * @param width The column width.
   */
  public FieldDate(Fields fields, String table, String name, int width) {
    super(fields,table,name,width);
    dataType=Types.DATE;
  }

  public Class getDisplayClass() {
    return Date.class;
  }

  /** A timestamp field that reads and shows only yyyy-MM-dd. */
  public EditField createDirectEditField() {
    return new JsTimestampField(fields.getResourceSource(),getWidth()) {
      {
        format=new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
      }
      public Object getValue() {
        Timestamp t=(Timestamp)super.getValue();
        return (t==null) ? null : new Date(t.getTime());
      }
      public void action() {
        if (fields.isDebug())
          System.out.println(getText());
      }
    };
  }

  protected String getBadFormatResourceName() {
    return "field.error.BadDateFormat";
  }

}
