package net.valrario.dbgui;

import java.sql.Types;

import net.valrario.swing.EditField;
import net.valrario.swing.JsDurationField;
import net.valrario.util.Duration;

/** A field that holds a duration. 
 */
public class FieldDuration extends Field{

    /** Create a duration field.
     * @param fields The Fields object we are part of.
     * @param table Our table name, null if not yet known.
     * @param name The field name.
     * @param width The column width.
     */
    public FieldDuration(Fields fields, String table, String name, int width) {
	super(fields,table,name,width);
        // The column is stored as an integer even though getDisplayClass reports Duration.
        dataType=Types.INTEGER; //underlying data type is stored as a number
    }

    public Class getDisplayClass() {
        return Duration.class;
    }

    public EditField createDirectEditField() {
        int width=getWidth();
	// The action callback only echoes the text in debug mode. It does not store the value
	// anywhere.
	return new JsDurationField(width) {
	    public void action() {
                if (fields.isDebug())
                    System.out.println(getText());
	    }
	};
    }

}
