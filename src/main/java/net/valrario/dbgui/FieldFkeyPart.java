package net.valrario.dbgui;

import java.sql.Types;

import net.valrario.db.QueryPart;
import net.valrario.swing.EditField;
import net.valrario.swing.JsIntegerField;

/** A field that is a part of a multi-part foreign key. */
public class FieldFkeyPart extends Field {

    /** Create a field.
     * @param fields The Fields object we are part of.
     * @param table Our table name, not used by this subclass.
     * @param fieldName The field name.
     * @param dataType The java.sql.Types value for this field.
     */
    public FieldFkeyPart(Fields fields, String table, String fieldName, int dataType, int size) {
        super(fields,table,fieldName,size);
        this.dataType=dataType;
    }

    /** Create the editor field.
     * @return The editor field, or null if there is no direct interface
     * to the database column for this field.
     */
    protected EditField createDirectEditField() {
        // Only integer parts get a dedicated widget. Every other type falls back to the base class
        // editor.
        if (dataType!=Types.INTEGER) {
            return super.createDirectEditField();
        }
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

    /** Get the query part for this field.
     * @return The query part for this field.
     */
    public QueryPart getQueryPart() {
        String fieldName=getColumn();
        if (fieldName==null) {
            fieldName=getName();
        }
        String tableName=getForeignKeyTable();
        String columnName=getForeignKeyColumn();
        // Without an explicit foreign column, the local field name is used on both sides of the
        // join.
        if (columnName==null)
            columnName=fieldName;
        QueryPart part=new QueryPart();
        fillQueryPart(part,columnName);
        if (tableName!=null) {  //if we have a table name
            // The alias is unique per field, so the same table can be joined once per part. For
            // example, table "person" and field "owner" give alias "person_owner" and the
            // condition "<asTable>.owner=person_owner.<column>".
            String asTable=tableName+"_"+fieldName;  //give our table an "as" name
            String targetColumn=asTable+"."+columnName;
            String condition=getAsTable()+"."+fieldName+"="+targetColumn;
            part.setLeftJoinTable(tableName);
            part.setLeftJoinAsTable(asTable);
            part.setLeftJoinCondition(condition);
        }
        String[] cols=part.getColumns();
        // This assumes fillQueryPart left at least one column. Only the first column is rewritten.
        String s=cols[0];
        // The alias after the last " as " is replaced. For example, "x.y as z" with as-column "w"
        // becomes "x.y as w". A match at index 0 leaves the column unchanged.
        int x=s.lastIndexOf(" as ");  //find the last " as " in the string
        if (x>0) {  //if we don't find a 'as fred', return the name as is
            String asColumn=getAsColumn();
            if (asColumn==null) {  //if no over-ride from field, use fieldName for destination
                asColumn=fieldName;
            }
            s=s.substring(0,x+4)+asColumn;  //create the column spec
            cols[0]=s;
            part.setColumns(cols);
        }
        return part;
    }

    /** Returns the name prefixed with the table name. */
    public String getQueryName() {
        String fieldName=getColumn();
        if (fieldName==null) {
            fieldName=getName();
        }
        return getAsTable()+"."+fieldName;
    }

    /** Parts never have their own edit value */
    public boolean hasEditValue() {
        // The key value belongs to the master field, so parts never supply an edit value.
        return false;
    }

    /** Parts never have their own new value */
    public boolean hasNewValue() {
        // As with the edit value, only the master field supplies a new value.
        return false;
    }

    /** Resets the edit value in this field unless the mode is 1,
     * in which case the edit value is kept.
     */
    public void resetEditValue() {
        // Mode 1 keeps the typed part values. Every other mode clears them.
        if (fields.getMode()!=NEW_MODE)
            setEditValue(null);
    }
}
