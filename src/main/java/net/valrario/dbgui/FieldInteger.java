package net.valrario.dbgui;

import java.sql.Types;

import net.valrario.swing.EditField;
import net.valrario.swing.JsIntegerField;

/** An integer dataType. */
public class FieldInteger extends Field {

    /** If true (the default), then empty values the same as zero.
     */
    private boolean zeroBlank=true;

    /** Create an integer field.
     * @param fields The Fields object we are part of.
     * @param table Our table name, null if not yet known.
     * @param name The field name.
     * @param width The column width.
     */
    public FieldInteger(Fields fields, String table, String name, int width) {
	super(fields,table,name,width);
        dataType=Types.INTEGER;
    }

    public Class getDisplayClass() {
        return Integer.class;
    }

    public EditField createDirectEditField() {
        int width=getWidth();
        JsIntegerField f = new JsIntegerField(width) {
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

    protected String getBadFormatResourceName() {
        // This resource names the error shown when the text does not parse as an integer.
        return "field.error.BadIntFormat";
    }

    /** Set the default to integer zero.
     * @param n The default value to use if there is no default
     * of a more specific type.
     */
    public void setDefault(int n) {
        // The int is boxed so that the Object overload of setDefault is called.
        setDefault(new Integer(n));
    }

    /** Set whether a zero is to be treated the same as null,
     * and is displayed as blank.
     */
    public void setZeroBlank(boolean b) {
        // This flag only changes the result of isBlank.
        zeroBlank=b;
    }

    /** Get whether a zero is to be treated the same as null,
     * and is displayed as blank.
     */
    public boolean isZeroBlank() {
        return zeroBlank;
    }

    /** Return a flag indicating whether the given value is blank.
     * If zeroBlank is not set, a number is never blank;
     * otherwise the default implementation decides.
     * @param value The value to check for blank.
     * @return True if the value should be considered blank.
     */
    protected boolean isBlank(Object value) {
        // With zeroBlank off, any Number, 0 included, is never blank. With it on, the base class
        // alone decides, and a non-Number always goes to the base class.
        if (!zeroBlank && (value instanceof Number)) return false;
        return super.isBlank(value);
    }

}
