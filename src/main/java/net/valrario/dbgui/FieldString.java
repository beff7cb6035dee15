package net.valrario.dbgui;

import java.sql.Types;

import net.valrario.swing.EditField;
import net.valrario.swing.JsTextField;

/** A string dataType. */
public class FieldString extends Field {

    /** Create a string field.
     * @param fields The Fields object we are part of.
     * @param table Our table name, null if not yet known.
     * @param name The field name.
     * @param width The column width.
     */
    public FieldString(Fields fields, String table, String name, int width) {
	super(fields,table,name,width);
        // Subclasses such as FieldFilename inherit this data type and display class.
        dataType=Types.VARCHAR;
    }

    public Class getDisplayClass() {
        return String.class;
    }

    public EditField createDirectEditField() {
        int width=getWidth();
	// The action callback only echoes the text in debug mode.
	return new JsTextField(width) {
	    public void action() {
                if (fields.isDebug())
                    System.out.println(getText());
	    }
	};
    }
}
