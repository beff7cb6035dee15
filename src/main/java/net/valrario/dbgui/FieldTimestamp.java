package net.valrario.dbgui;

import java.sql.Timestamp;
import java.sql.Types;

import net.valrario.swing.EditField;
import net.valrario.swing.JsTimestampField;

/** A timestamp dataType, including the date portion. */
public class FieldTimestamp extends Field {

    /** Create a timestamp field.
     * @param fields The Fields object we are part of.
     * @param table Our table name, null if not yet known.
     * @param name The field name.
     * @param width The column width.
     */
    public FieldTimestamp(Fields fields, String table, String name, int width) {
	super(fields,table,name,width);
        // The column type includes the date portion, unlike FieldTime.
        dataType=Types.TIMESTAMP;
    }

    public Class getDisplayClass() {
        return Timestamp.class;
    }

    public EditField createDirectEditField() {
        int width=getWidth();
	// The resource source is passed to the editor because it needs resources that only the Fields
	// object provides.
	return new JsTimestampField(fields.getResourceSource(),width) {
	    public void action() {
                if (fields.isDebug())
                    System.out.println(getText());
	    }
	};
    }

    protected String getBadFormatResourceName() {
        // This resource names the error shown when the text does not parse as a timestamp.
        return "field.error.BadTimestampFormat";
    }

}
