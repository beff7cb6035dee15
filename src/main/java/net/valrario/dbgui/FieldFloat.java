package net.valrario.dbgui;

import java.sql.Types;

import net.valrario.swing.EditField;
import net.valrario.swing.JsFloatField;

/** A float dataType, either float or double. */
public class FieldFloat extends Field {

    /** Create a float field.
     * @param fields The Fields object we are part of.
     * @param table Our table name, null if not yet known.
     * @param name The field name.
     * @param width The column width.
     */
    public FieldFloat(Fields fields, String table, String name, int width) {
	super(fields,table,name,width);
        // Types.FLOAT is used for both float and double columns, while the display class is always
        // Float.
        dataType=Types.FLOAT;
    }

    public Class getDisplayClass() {
        return Float.class;
    }

    public EditField createDirectEditField() {
        int width=getWidth();
        JsFloatField f = new JsFloatField(width) {
            public void action() {
                if (fields.isDebug())
                    System.out.println(getText());
            }
        };
        // With additional operators present, the widget accepts more than one value.
        if (additionalOps!=null)
            f.setMulti(true);
        return f;
    }

    /**
     * This resource names the error shown when the text does not parse as a float.
     */
    protected String getBadFormatResourceName() {
        return "field.error.BadFloatFormat";
    }
}
