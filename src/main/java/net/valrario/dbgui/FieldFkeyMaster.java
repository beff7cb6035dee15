package net.valrario.dbgui;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.QueryPart;
import net.valrario.swing.EditField;
import net.valrario.util.Items;

/** Abstract class implementing the master part of a foreign key field.
 * Subclasses should define the master columns and fields;
 * This class uses a FieldFkeyPart subclasses for each part.
 */
public abstract class FieldFkeyMaster extends Field {
    /** The component fields of the key. */
    FieldFkeyPart[] partFields;

    /**
     * This defaults to false, so the raw key column is dropped from query results unless it is
     * enabled.
     */
    protected boolean showKeyFieldInQuery;

    /** The key error message from the last lookup that failed,
     * or null if the last lookup succeeded.
     */
    protected String keyErrorMessage;

    /** Create a foreign key field.
     * @param fields The Fields object we are part of.
     * @param table Our table name, not used by this subclass.
     * @param fieldName The field name.
     * @param dataType The java.sql.Types value for this field.
     */
    public FieldFkeyMaster(Fields fields, String table, String fieldName, int dataType, int size) {
        super(fields,table,fieldName,size);
        this.dataType=dataType;
    }

    /** Set whether the key field is shown in a query.
     * Normally the value used for the foreign key is just an input
     * data editing mechanism, and is not shown as a query result column.
     * This flag allows it to be shown if set.
     * @param showKeyField True if the key field is to be included in query results.
     */
    public void setShowKeyFieldInQuery(boolean showKeyField) {
        showKeyFieldInQuery=showKeyField;
    }

    /** Get the names of the parts that make up this key.
     * @return The names of the parts that make up this key.
     * The order of the parts returned here defines the order that
     * their individual edit fields will be shown in.
     */
    protected abstract String[] getPartNames();

    /** Return the field objects for each part of the key.
     */
    protected abstract FieldFkeyPart[] getPartFields();

    /* Get the resource prefix that corresponds to the kind of
     * key we are. This prefix is used when constructing the name
     * of an error message.
     * @return the error message prefix for our key type.
     */
    protected abstract String getErrorResourcePrefix();

    /** Create our edit widget.
     * @return null. Since we are created from a number of parts, we
     * don't need an edit widget ourselves.
     */
    public EditField createEditField() {
        // The part fields provide the editing widgets, so this field has no widget of its own.
        return null;
    }

    /** Set the two values in the non-editable field to this value.
     * @param value The value for our key.
     */
    public void setValues(Object value) {
        // Both are set: setEditValue looks up and fills the part fields, while setValue stores the
        // raw key.
        setEditValue(value);
        setValue(value);
    }

    public boolean hasQueryValue() {
        return false; //we have no query field ourselves
    }

    /** Get the query part for this field.
     * @return The query part for this field.
     */
    public QueryPart getQueryPart() {
        QueryPart part=super.getQueryPart();
        if (!showKeyFieldInQuery)
            part.setColumns(null);  //don't include the raw key as a query result
        return part;
    }

    /** Set the edit value for this field.
     * @param value The value for this field.
     */
    public void setEditValue(Object value) {
        String[] partNames=getPartNames();
        FieldFkeyPart[] partFields=getPartFields();
        // A null or empty key clears every part without querying the database.
        if (value==null || value.equals("")) {
            for (int p=0; p<partFields.length; p++) {
                FieldFkeyPart part=partFields[p];
                if (part!=null)
                    part.setEditValue(null);
            }
            return;
        }
        // The key must be a String. Any other type throws ClassCastException.
        String key=(String)value;
        DatabaseHelper dbh=getDatabaseHelper();
        String table=getForeignKeyTable();
        String where=dbh.toEq(getForeignKeyColumn(),key);
        // The row values are read by position, so getPartNames and getPartFields must list the
        // parts in the same order. Value p goes to part field p.
        Items values=dbh.getRowItems(table,partNames,where);
        for (int p=0; p<partFields.length; p++) {
            FieldFkeyPart part=partFields[p];
            if (part!=null)
                part.setEditValue(values.getValue(p));
        }
    }

    /** Get the edit value for this field. Search the database
     * for the matching record and return its primary key.
     * @return The edit value for this field.
     */
    public Object getEditValue() {
        // Mode 0 returns null without a database lookup. Every other mode searches for the
        // matching key.
        if (fields.getMode()==0) {
            return null;
        } else {
            return getKeyUniqueValue();
        }
    }

    /** Lookup the key.
     */
    public Object getKeyUniqueValue() {
        FieldFkeyPart[] partFields=getPartFields();
        Items items=new Items();
        for (int p=0; p<partFields.length; p++) {
            FieldFkeyPart part=partFields[p];
            // Blank and null parts are left out of the search criteria, so fewer filled parts can
            // match more rows.
            if (part!=null && !part.editValueIsBlank()) {
                items.addItem(part.getName(),part.getEditValue());
            }
        }
        boolean missingFields=isMissingFields(items);
        String[] keyCol={getForeignKeyColumn()};
        DatabaseHelper dbh=getDatabaseHelper();
        Object[][] rows=dbh.getRows(getForeignKeyTable(),keyCol,items);
        Object key;
        String ePrefix=getErrorResourcePrefix();
        // A key is returned only when exactly one row matches and no part is missing. Every other
        // case returns null and leaves a message in keyErrorMessage. For example, with three
        // parts, two filled and one matching row, the result is null with the MissingFields
        // message.
        if (rows.length==0) {
            String msg=getResourceString(ePrefix+"NoMatchingRecord");
            if (missingFields) {
                msg=msg+"\n"+getResourceString(ePrefix+"MissingFields");
            } else {
                msg=msg+"\n"+getResourceString(ePrefix+"SelectOtherValues");
            }
            keyErrorMessage=msg;
            key=null;
        } else if (rows.length>1) {
            // The match count is substituted into the message.
            String msg=getResourceFormatted(ePrefix+"MultipleMatchingRecords",new Integer(rows.length));
            if (missingFields)
                msg=msg+"\n"+getResourceString(ePrefix+"MissingFields");
            keyErrorMessage=msg;
            key=null;
        } else if (missingFields) {
            keyErrorMessage=getResourceString(ePrefix+"MissingFields");
            key=null;
        } else {
            keyErrorMessage=null;
            key=rows[0][0];
        }
        return key;
    }

    /** Return a flag indicating whether there were missing fields.
     * @param items The list of edited subfields.
     * @return True if any of our subfields (part fields) were missing from
     * the list of edited subfields.
     */
    protected boolean isMissingFields(Items items) {
        FieldFkeyPart[] partFields=getPartFields();
        // The check compares counts only. With three part fields and two filled items, 2<3 gives
        // true. A null entry in the array also counts as missing.
        return items.size()<partFields.length;
    }

    /** Get the key error message from the last lookup of the key.
     * @return The key error message, or null if the last lookup succeeded.
     */
    public String getKeyErrorMessage() {
        return keyErrorMessage;
    }

}
