package net.valrario.dbgui;

import java.sql.Types;

import net.valrario.db.QueryPart;
import net.valrario.swing.EditField;
import net.valrario.swing.JsDateSpecField;
import net.valrario.util.DateSpec;

/** A field that holds a date specification, where the value in the db
 * contains part of a date, such as year only, year-month, etc.
 * Allowed formats are defined in net.valrario.util.DateSpec.
 */
public class FieldDateSpec extends Field {

    /** Create a DateSpec field.
     * @param fields The Fields object we are part of.
     * @param table Our table name, null if not yet known.
     * @param name The field name.
     * @param width The column width.
     */
    public FieldDateSpec(Fields fields, String table, String name, int width) {
	super(fields,table,name,width);
        // Values are stored as strings even though getDisplayClass reports DateSpec.
        dataType=Types.VARCHAR;  //underlying data is stored as string
    }

    public Class getDisplayClass() {
        return DateSpec.class;
    }

    public EditField createDirectEditField() {
        int width=getWidth();
	return new JsDateSpecField(width) {
	    public void action() {
                if (fields.isDebug())
                    System.out.println(getText());
	    }
	};
    }

    /** Fill in the SQL query parts for a field.
     * @param part The part we need to fill in.
     * @param column The target column for this field's value.
     */
    public void fillQueryPart(QueryPart part, String column) {
        // The base class fills the part first, and the column it sets is then replaced below.
        super.fillQueryPart(part,column);
        //Wrap the value of column in a DateSpec constructor call.
        String pAsTable=getAsTable();
        // The column is rewritten as an expression that builds a DateSpec from the stored string.
        // COALESCE turns a null column into an empty string, so the constructor is always given a
        // string. For example, as-table "t" and column "d" give "new
        // net.valrario.util.DateSpec(COALESCE(t.d,'')) as " plus the as-column.
        String fullColumn="new net.valrario.util.DateSpec(COALESCE("
            +pAsTable+"."+column+",''))";
        part.setColumn(fullColumn+" as "+getAsColumn());
    }

    protected String getBadFormatResourceName() {
        return "field.error.BadDateSpecFormat";
    }

}
