package net.valrario.dbgui;

import java.awt.Component;
import java.sql.Types;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.table.TableModel;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.DatabaseUpgrade;
import net.valrario.db.QueryPart;
import net.valrario.swing.ComboBoxAction;
import net.valrario.swing.EditField;
import net.valrario.swing.GridBagger;
import net.valrario.swing.JsTextField;
import net.valrario.util.ArrayUtil;
import net.valrario.util.MoreException;
import net.valrario.util.ResourceSource;
import net.valrario.util.WeakNumericComparator;

public class Field implements FieldModes, Cloneable {
	protected Fields fields;

	protected String table;
	protected String asTable;
	protected String asColumn;
	protected String name;
	protected String column;	//if null, not in database
	protected Object value;		//current value, as of last Load or Save
        protected JLabel editLabel;
	protected EditField editField;
        protected JLabel queryLabel;
	protected EditField queryField;
	protected ComboBoxAction queryOpField;
	protected Vector additionalOps; //additional query operations, Strings
	protected int dataType;
	protected int width;		//max number of chars allowed for display
	protected int size;		//max number of chars allowed for data
	protected boolean primaryKey;	//true if this field is a primary key
	private boolean localChoice;	//true if this field uses a local choice box
	private boolean localChoiceEditable = true; //local choice box accepts typed values
	protected String foreignKeyTable;
	protected String foreignKeyColumn;
	protected String fKeySummaryKeyword = "summary";
	protected boolean required;	//true if this is a required field
	protected Object databaseDefault; //Default value for db upgrade
	protected boolean[] modeEnabledMap;
	protected boolean autoSelectSingle;

	public Field(Fields fields, String table, String name, int width) {
		this.fields=fields;
		this.table=table;
		this.name=name;
		this.column=name;
		this.width=width;
		size=width;
		// Exactly three modes, all enabled at first. Any mode passed to setModeEnabled or setMode
		// must be 0, 1 or 2.
		modeEnabledMap = new boolean[3];
		for (int i=0; i<modeEnabledMap.length; i++)
			modeEnabledMap[i]=true;
	}

	/**
	 * super.clone copies references, so the three widgets are cloned to keep the copy from sharing
	 * Swing components. Labels, additionalOps and modeEnabledMap stay shared with the original.
	 * Cloneable is implemented, so super.clone does not throw here.
	 */
	public Object clone() {
		Field newField=null;
		try {
			newField=(Field)super.clone();
		} catch (CloneNotSupportedException ex) {
		}
		if (editField!=null)
			newField.editField = editField.cloneEditField();
		if (queryField!=null)
			newField.queryField = queryField.cloneEditField();
		if (queryOpField!=null)
			newField.queryOpField = (ComboBoxAction)
				queryOpField.cloneEditField();
		return newField;
	}

	public void setModeEnabled(int mode, boolean enabled) {
		modeEnabledMap[mode]=enabled;
	}
	public boolean isEditable() {
		return modeEnabledMap[NEW_MODE];	//edit mode when editing new record
	}

	//Size overrides width
	public void setSize(int size) {
		this.size=size;
	}

	public void setRequired(boolean required) {
		this.required=required;
	}
	public boolean isRequired() {
		return required;
	}
	public void setDefault(Object databaseDefault) {
		this.databaseDefault=databaseDefault;
	}
	public Object getDefault() {
		return databaseDefault;
	}

	public void setName(String name) {
		this.name=name;
	}
	public String getName() {
		return name;
	}

	public String getQueryName() {	//Name for queries, may be different
		return getName();
	}

	//Additional query operators beyond the default set, use only SQL92
	public void addQueryOperator(String op) {
		if (additionalOps==null)
			additionalOps=new Vector();
		additionalOps.addElement(op);
	}

	//The column name to use for this field in the database
	public void setColumn(String column) {
		this.column=column;
	}
	public String getColumn() {
		return column;
	}

	public String getQueryColumn() {
		return getColumn();
	}

	public String getLabel() {
		String fName = getName();
		String resName = ""
			+ "field."+table+"."+fName+".label";
		return getResourceString(resName);
	}
	public String getShortLabel() {
		String fName = getName();
		String resName = ""
			+ "field."+table+"."+fName+".shortLabel";
		String labelText = getResourceString(resName);
		// The short label falls back to the full label when no shortLabel resource exists.
		if (labelText==null || labelText.equals(resName))
			labelText = getLabel();
		return labelText;
	}

	public String getTable() {
		return table;
	}

	public void setAsTable(String asTable) {
		this.asTable=asTable;
	}
	public String getAsTable() {
		if (asTable!=null)
			return asTable;
		return getTable();
	}
	public void setAsColumn(String asColumn) {
		this.asColumn=asColumn;
	}
	public String getAsColumn() {
		if (asColumn!=null)
			return asColumn;
		return getColumn();
	}

	public int getWidth() {
		return width;
	}

	//Number of chars to allow in storage
	public int getSize() {
		return size;
	}

	public Class getDisplayClass() {	//The class of this field for display
		return Object.class;
	}

	//Declare this field as a part of the primary key. This assumes
	//only one primary key field.
	public void setPrimaryKey() {
		primaryKey=true;
	}
	public boolean isPrimaryKey() {
		return primaryKey;
	}
	//Use a local choice box as the editor for this field
	public void setLocalChoice() {
		localChoice=true;
	}
	public boolean isLocalChoice() {
		return localChoice;
	}
	//Set whether the local choice box accepts typed values
	public void setLocalChoiceEditable(boolean editable) {
		localChoiceEditable=editable;
	}
	//Set this field to be a foreign key field. The column specified
	//may not be "*"; instead, an explicit column is required.
	public void setForeignKey(String table, String column) {
		foreignKeyTable=table;
		foreignKeyColumn=column;
	}
	//Get the actual table of the foreign key.
	public String getForeignKeyTable() {
		return foreignKeyTable;
	}
	//Get the code field of the table of the foreign key.
	public String getForeignKeyColumn() {
		return foreignKeyColumn;
	}
	//Get the display query for this foreign key
	public String getForeignKeyDisplayQuery() {
		String display = getForeignKeyResourceChoicesSummary();
		if (display==null)
			display = getForeignKeyResourceSummary();
		if (display==null)
			return getForeignKeyColumn();
		return display;
	}
	//Look in the database table so we know what field to show
	//instead of the code value and how to join to it, using the
	//database.table.<table>.<keyword> resource name.
	protected String getForeignKeyResourceSummary() {
		String fkeyTable = getForeignKeyTable();
		String resName = ""
			+ "database.table."+fkeyTable+"."+
				getForeignKeySummaryKeyword();
		String display = getResourceString(resName);
		// A missing resource is detected by the lookup returning its own name. The same rule holds
		// for every resource check in this class.
		if (display.equals(resName))
			return null;
		return display;
	}
	//Look in the database table so we know what field to show to
	//the user for the choices choice box, using the
	//database.table.<table>.<keyword> resource name.
	protected String getForeignKeyResourceChoicesSummary() {
		String fkeyTable = getForeignKeyTable();
		String resName = ""
			+ "database.table."+fkeyTable+"."+
				getForeignKeyChoicesSummaryKeyword();
		String display = getResourceString(resName);
		if (display.equals(resName))
			return null;
		return display;
	}
	//Look in the database table to find we what table to use
	//for the set of choices using the
	//database.table.<table>.choicesTable resource name;
	//if not specified, default is the table indicated by the
	//foreign key.
	protected String getForeignKeyResourceChoicesTable() {
		String fkeyTable = getForeignKeyTable();	//default
		String resName = ""
			+ "database.table."+fkeyTable+"."+
				"choicesTable";
		String display = getResourceString(resName);
		if (display.equals(resName))
			return fkeyTable;
		return display;
	}
	//Override the default keyword used to get the display summary
	//query from the database resources.
	public void setForeignKeySummaryKeyword(String keyword) {
		fKeySummaryKeyword=keyword;
	}
	//Get the keyword used to get the display summary.
	public String getForeignKeySummaryKeyword() {
		return fKeySummaryKeyword;
	}
	//Get the keyword used to get the display summary for the show
	//choices query.
	protected String getForeignKeyChoicesSummaryKeyword() {
		//This is a sepcial keyword to get a summary for the choices choice
		//box instead of for the actual field
		return "choicesSummaryXXX"; //if not set in the database, will default 
					    //to normal summary keyword
	}
	public boolean isForeignKey() {
		return foreignKeyTable!=null && foreignKeyColumn!=null;
	}
	//Set the fields so that if there is only one entry in the choice
	//list, that entry will be automatically selected when the query
	//tab shows. This requires that this field have an entry in the
	//sheet when the query tab is shown.
	public void setAutoSelectSingle(boolean autoSelect) {
		autoSelectSingle=autoSelect;
	}
	public boolean isAutoSelectSingle() {
		return autoSelectSingle;
	}

	/**
	 * Add commands to the upgrade set to define the basic features
	 * of this field for database upgrade.
	 */
	public void upgradePrimary(DatabaseUpgrade upgr) {
		// A field with no column has no database column and takes no part in the upgrade.
		if (column==null)
			return;	//we are not a normal field, do not add database entry
		upgr.addColumn(table,column,dataType,size,databaseDefault);
		if (isPrimaryKey())
			upgr.setPrimaryKey(table,column);
	}
	/**
	 * Add commands to the upgrade set to define the foreign keys related
	 * to this field for database upgrade. This requires that the
	 * database be in NoForeign mode when upgradePrimary() is called
	 * for all Field instances, and then that the database must be
	 * put into NormalForeign mode and setSchema called again before
	 * upgradeForeign is called for all Field instances.
	 */
	public void upgradeForeign(DatabaseUpgrade upgr) {
		if (foreignKeyTable==null || foreignKeyColumn==null)
			return;	//we are not a foreign key
		if (column==null)
			return;	//we are not a normal field
		upgr.addForeignKey(table,column,foreignKeyTable,foreignKeyColumn);
	}

	//Add to gb one row, a label and the edit field for this field
	protected void addLabelAndEditField(GridBagger gb) {
		// Until addLabelAndQueryField builds its own widget, the query field shares the edit
		// widget. Building the query sheet first keeps them separate. Widgets that are not
		// Components are still created and assigned but get no row.
		EditField ef = editField = createEditField(); //set top revert value
		if (queryField==null)
			queryField = editField;
		if (!(ef instanceof Component))
			return;
		// The label column takes no extra width; the value column (weight 1.0) takes it all.
		gb.gbc.weightx=0.0;
		gb.add(editLabel = createFieldLabel());
		gb.gbc.weightx=1.0;
		gb.add((Component)ef);
		gb.nextRow();
	}

	//Add to gb one row, a label and the query field for this field
	protected void addLabelAndQueryField(GridBagger gb) {
		EditField ef = queryField = createEditField(); //set top revert value
		if (!(ef instanceof Component))
			return;
		gb.gbc.weightx=0.0;
		gb.add(queryLabel = createFieldLabel());
		gb.add(queryOpField = createQueryOp());
		gb.gbc.weightx=1.0;
		gb.add((Component)ef);
		gb.nextRow();
	}

	//Create the JLabel used for displaying the label
	public JLabel createFieldLabel() {
		String labelText = getLabel();
		// A colon is added only when the label does not already end with one.
		if (!labelText.endsWith(":"))
			labelText = labelText + ":";

		JLabel label = new JLabel(labelText);

		String fName = getName();
		String ttResName = ""
			+ "field."+table+"."+fName+".toolTip";
		String toolTip = getResourceString(ttResName);
		// A tooltip is set only when a toolTip resource exists.
		if (!toolTip.equals(ttResName))
			label.setToolTipText(toolTip);

		return label;
	}

	//Create the ComboBoxAction for query operators
	public ComboBoxAction createQueryOp() {
		String[] ops;
		// LIKE is offered only for VARCHAR. Added operators follow the defaults, so 6 defaults
		// plus 2 additions give 8 items.
		if (dataType==Types.VARCHAR) {
			String[] ops1 = {
				"=" , "!=", ">" , ">=", "<" , "<=", "LIKE"};
			ops=ops1;
		} else {
			String[] ops1 = {
				"=" , "!=", ">" , ">=", "<" , "<="};
			ops=ops1;
		}

		if (additionalOps!=null) {
			String[] newOps = new String[ops.length+additionalOps.size()];
			System.arraycopy(ops,0,newOps,0,ops.length);
			for (int i=0; i<additionalOps.size(); i++)
				newOps[i+ops.length] = (String)(additionalOps.elementAt(i));
			ops=newOps;
		}

		ComboBoxAction cb = new ComboBoxAction(getResourceSource());
		cb.setItems(ops);
		return cb;
	}

	//Create a new EditField and assign it to editField
	public void createAndSetEditField() {
		setEditField(createEditField());
	}

	//Create a new EditField and return it
	public EditField createEditField() {
		if (isForeignKey())
			return createForeignKeyEditField();
		if (isLocalChoice())
			return createLocalChoiceEditField();
		return createDirectEditField();
	}

	public void setEditField(EditField editField) {
		this.editField=editField;
	}
	public EditField getEditField() {
		return editField;
	}
	public JLabel getEditLabelField() {
		return editLabel;
	}
	public EditField getQueryField() {
		return queryField;
	}
	public ComboBoxAction getQueryOpField() {
		return queryOpField;
	}
	public JLabel getQueryLabelField() {
		return queryLabel;
	}

	//Create the appropriate EditField for this field
	protected EditField createDirectEditField() {
		int width=getWidth();
		// The text box is sized by display width, not by storage size.
		JsTextField f = new JsTextField(width) {
			public void action() {
				if (fields.isDebug())
					System.out.println(getText());
			}
		};
		return f;
	}

	protected EditField createLocalChoiceEditField() {
		final ComboBoxAction localChoices =
			new ComboBoxAction(getResourceSource()) {
			//Special handling for an empty string,
			//return null instead of the empty string.
			public Object getValue() {
				Object v = super.getValue();
				if (v!=null && v.equals(""))
					v=null;
				return v;
			}
		};
		updateLocalChoices(localChoices,false);
		localChoices.setEditable(localChoiceEditable);
		return localChoices;
	}

	//Update all the choices for our local choice fields
	protected void updateLocalChoices() {
		if (!isLocalChoice())
			return;
		if (editField instanceof ComboBoxAction)
			updateLocalChoices((ComboBoxAction)editField,false);
		if (queryField instanceof ComboBoxAction)
			updateLocalChoices((ComboBoxAction)queryField,true);
	}
	protected void updateLocalChoices(ComboBoxAction localChoices,
						boolean autoSelectSingleIfEnabled) {
		Object oldValue = localChoices.getValue();
		DatabaseHelper dbh = getDatabaseHelper();
		String where = getLocalChoicesWhere();
		// The distinct keyword is passed as part of the column expression, so repeated values show
		// once.
		String column = "distinct "+getColumn();
		Object[] choices = dbh.getColumn(getTable(),column,
				where);

		//Sort the items
		Arrays.sort(choices,new WeakNumericComparator());

		//A box that takes no typed text gets a blank first choice,
		//so that it can be left without a value
		if (!localChoiceEditable)
			choices = ArrayUtil.cat(new Object[] {""},choices);
		localChoices.setItems(choices);

		//Restore the old value, if not null
		if (oldValue==null && !localChoices.isEditable()) {	//no old value and not editable
			if (isAutoSelectSingle() && //if we are doing auto-select
			  autoSelectSingleIfEnabled)
				localChoices.autoSelectSingle(); //auto-select if only one item
		} else
			localChoices.setValue(oldValue);
	}

	//Override to return a where clause limiting the choices
	//to use for this field
	protected String getLocalChoicesWhere() {
		return null;
	}

	protected EditField createForeignKeyEditField() {
		final ComboBoxAction fkeyChoices =
			new ComboBoxAction(getResourceSource()) {
				//Special handling for an empty string,
				//return null instead of the empty string.
				public Object getValue() {
					Object v = super.getValue();
					if (v!=null && v.equals(""))
						v=null;
					return v;
				}
			};
		updateForeignKeyChoices(fkeyChoices,false);
		return fkeyChoices;
	}

	//Update all the choices for our foreign key fields
	protected void updateForeignKeyChoices() {
		if (!isForeignKey()) {
			return;
		}
		if (editField instanceof ComboBoxAction)
			updateForeignKeyChoices((ComboBoxAction)editField,false);
		if (queryField instanceof ComboBoxAction)
			updateForeignKeyChoices((ComboBoxAction)queryField,true);
	}
	protected void updateForeignKeyChoices(ComboBoxAction fkeyChoices,
						boolean autoSelectSingleIfEnabled) {
		Object oldValue = fkeyChoices.getValue();
		DatabaseHelper dbh = getDatabaseHelper();
		String fkeyColumn = getForeignKeyColumn();
		// An unqualified key column is prefixed with its table, for example "code" in table
		// "colors" becomes "colors.code". The choices table may differ from the key table.
		if (fkeyColumn.indexOf(".")<0) {
			fkeyColumn = getForeignKeyTable() + "." + fkeyColumn;
		}
		String fkeyDisplay = getForeignKeyDisplayQuery();
		String[] columns = {"distinct "+fkeyColumn, fkeyDisplay};
		String fWhere = getForeignKeyChoicesWhere();
		Object[][] tableValues = dbh.getRows(
				getForeignKeyResourceChoicesTable(),
				columns, fWhere,
				fkeyDisplay);	//sort on display name

		//Sort the items by their display values.
		sortByDisplay(tableValues);

		// Slot 0 is a blank entry, with value "" and display " ", so the user can pick no value.
		// With 3 rows from the database the combo gets 4 entries.
		String[] values = new String[tableValues.length+1];
		Object[] displays = new Object[tableValues.length+1];
		values[0]=""; displays[0]=" ";
		for (int i=0; i<tableValues.length; i++) {
			//The underlying row has objects, either Strings
			//or Integers, and we need to convert to Strings
			//for the SetValue call.
			Object val = tableValues[i][0];
			// Codes may come back as Integers, so they are turned into Strings for setChoices. A
			// null code becomes "".
			values[i+1] = val==null?"":val.toString();
			Object disp = tableValues[i][1];
			displays[i+1] = disp==null?"":disp; //leave as Object
		}
		fkeyChoices.setChoices(values,displays);

		//Restore the old value, if not null
		if (oldValue!=null)
			fkeyChoices.setValue(oldValue);
		else if (isAutoSelectSingle() && //if we are doing auto-select
		  autoSelectSingleIfEnabled) {
			fkeyChoices.autoSelectSingle(); //auto-select if only one item
		}
	}

	//Override to return a where clause limiting the choices
	//to use for this field
	protected String getForeignKeyChoicesWhere() {
		return null;
	}

	//Sort a table of (key, val) pairs by the val member of each pair
	protected void sortByDisplay(Object[] tableValues) {
		//The underlying row has strings to display,
		//not the raw code value.
		Comparator comp = new WeakNumericComparator() {
			public int compare(Object a,Object b) {
				//a and b are tuples with code and display,
				//using the display to do the sorting.
				Object[] aa = (Object[])a;
				Object[] bb = (Object[])b;
				return super.compare(aa[1],bb[1]);
			}
		};
		Arrays.sort(tableValues,comp);
	}

	public void setValue(Object value) {	//a typed value for our field
		this.value=value;
	}
	public Object getValue() {
		return value;
	}
	public void setEditValue(Object value) {	//a typed value for our field
		editField.setValue(value);
	}
	public Object getEditValue() {
		// Any failure reading the widget becomes a MoreException carrying the bad-format message
		// with this field's label. throwValueException always throws.
		try {
			return editField.getValue();
		} catch (Exception ex) {
			throwValueException(ex);
			return null;	//never reached
		}
	}
	public void setQueryValue(Object value) {
		if (queryField==null)
			return;
		queryField.setValue(value);
	}
	public Object getQueryValue() {
		try {
			return queryField.getValue();
		} catch (Exception ex) {
			throwValueException(ex);
			return null;	//never reached
		}
	}
	public void setQueryOp(String op) {
		if (queryOpField==null)
			return;
		queryOpField.setValue(op);
	}
	public String getQueryOp() {
		// Unlike setQueryOp there is no null check. The operator combo must already exist, which
		// happens in addLabelAndQueryField.
		return (String)queryOpField.getValue();
	}

	//Set the values (value and editValue) of this field from
	//the given value. The caller must ensure that the value is properly
	//typed for this field.
	public void setValues(Object value) {
		// The stored value is read back from the widget rather than taken from the argument. This
		// keeps it equal to what the widget reports, for example "" coming back as null from a
		// choice box, so valueChanged starts out false.
		setEditValue(value);
		setValue(getEditValue());
	}
	//Clear the values (value and editValue) of this field
	public void clearValues() {
		setValues(null);
	}

	//Reset the edit fields value from storage field
	public void resetEditValue() {
		boolean changed;
		try {
			// An edit value that cannot be read counts as changed, so the widget is reset to the
			// saved value.
			changed = valueChanged();
		} catch (Exception ex) {
			changed = true;	//if invalid value, reset it
		}
		if (changed)
			setEditValue(getValue());
	}
	//Move the edit fields value into storage field
	public void saveEditValue() {
		setValue(getEditValue());
	}
	//Clear the query fields
	public void resetQueryValue() {
		setQueryValue(null);
		setQueryOp("=");
	}

	//The sheet has changed to the given value in the specified table
	//and at the given row and column.
	public void sheetChanged(TableModel tableModel,
			Object value, int r, int c) {
	}

	//The mode has changed
	public void setMode(int mode) {
		// Only Component edit fields are enabled or disabled by mode.
		if (!(editField instanceof Component))
			return;
		((Component)editField).setEnabled(modeEnabledMap[mode]);
	}

	//Check to see if the value in the edit field is different from the
	//saved value.
	//Throw an exception if the edit field value is not valid.
	//Returns true if the edit value does not match the saved value.
	public boolean valueChanged() {
		Object oldValue = getValue();
		Object newValue = getEditValue();
		// Identity catches null==null. After this test oldValue cannot be null when newValue is
		// null, so oldValue.equals below cannot throw.
		if (newValue==oldValue) //short-circuit for null==null, and all tests
			return false;
		if (newValue==null) {
			//If this is a foreign key field and we had
			//a blank ("") value, but now we are null, ignore
			//the change. This prevents us from setting all
			//our foreign key fields to null when we never
			//touched them.
			if (isForeignKey() && oldValue.equals(""))
				return false;
			return true;
		}
		if (newValue.equals(oldValue)) {
			return false;
		}
		//If this is a foreign key field and we had a null value
		//but now we have a blank (""), do not treat as a change.
		if (isForeignKey() && oldValue==null && newValue.equals(""))
			return false;

		return true;
	}

	//Return true if the current edit value is blank
	//(either null or "" or 0).
	public boolean editValueIsBlank() {
		Object val = getEditValue();
		return isBlank(val);
	}
	
	/**
	 * A Number equal to 0 is blank, so hasQueryValue is false for a zero query value. Types other
	 * than String and Number are never blank.
	 */
	protected boolean isBlank(Object val) {
		if (val==null)
			return true;
		if (val instanceof String) {
			String s = (String)val;
			return s.equals("");
		} else if (val instanceof Number) {
			Number num = (Number)val;
			return num.doubleValue()==0;
		}
		return false;
	}
	
	//Return true if the current query value is not blank
	public boolean hasQueryValue() {
		Object val = getQueryValue();
		return !isBlank(val);
	}
	
	//Return true if the current edit value is not blank
	public boolean hasNewValue() {
		return !editValueIsBlank();
	}

	//Return true if the current edit field has a value different
	//from the last saved value.
	public boolean hasEditValue() {
		return valueChanged();
	}

	//Generate a QueryPart for this field
	public QueryPart getQueryPart() {
		String column = getQueryColumn();
		// Fields with no query column add nothing to a query.
		if (column==null)
			return null;
		QueryPart part = new QueryPart();
		fillQueryPart(part,column);
		return part;
	}

	//Fill in the QueryPart with table, table, and columns, using
	//the joins of foreign keys.
	public void fillQueryPart(QueryPart part, String column) {
		String pTable = getTable();
		String pAsTable = getAsTable();
		// Example: table "item" with no alias and column "color" gives "item.color". A field with
		// no summary resource just gets "item.color as color".
		String fullColumn = pAsTable + "." + column;
		String columnLabel = getAsColumn();

		part.setTable(pTable);
		part.setAsTable(pAsTable);

		String fTable = getForeignKeyTable();
		String fkeyStr = getForeignKeyResourceSummary();
		// A foreign key field whose table has no summary resource also lands here and is queried
		// as a plain column.
		if (fkeyStr==null) {	//not a foreign key field
			part.setColumn(fullColumn+" as "+columnLabel);
			return;
		}

		// Each foreign key gets its own join alias, built from its table and field name, such as
		// "colors_color". Two fields pointing at the same table therefore join it separately. The
		// condition becomes "item.color=colors_color.code".
		String fnTable = fTable + "_" + getName();
		part.setLeftJoinTable(fTable);
		part.setLeftJoinAsTable(fnTable);
		//Replace local table prefixes with the new table
		String colexpr = replaceSubstrings(fkeyStr,fTable,fnTable);
		part.setColumn(colexpr+" as "+columnLabel);
		String cond = fullColumn + "=" + fnTable + "." + getForeignKeyColumn();
		part.setLeftJoinCondition(cond);
	}

	//Get the resource name of the error message to use if there
	//is a bad format on the field
	protected String getBadFormatResourceName() {
		return "field.error.BadFormat";
	}
	//Somthing is invalid about the value in the edit control.
	//Generate and throw an appropriate exception.
	protected void throwValueException(Exception ex) {
		String formatName = getBadFormatResourceName();
		Object[] args = {getLabel()};
		String msg = getResourceFormatted(formatName,args);
		throw new MoreException(ex,msg);
	}

	/**
	 * Scanning resumes after the inserted text, not at the match. A replacement that contains the
	 * searched text (for example "colors" to "colors_color") would otherwise be matched again and
	 * loop forever. Matching is plain substring matching, so "colors.name" becomes
	 * "colors_color.name".
	 */
	private String replaceSubstrings(String source, String from, String to) {
		int fromLen = from.length();
		int toLen = to.length();
		int i=0;
		while (i<source.length()) {
			int x = source.indexOf(from,i);
			if (x<0)
				break;
			source = source.substring(0,x) +
				to + source.substring(x+fromLen);
			i=x+toLen;
		}
		return source;
	}

	public DatabaseHelper getDatabaseHelper() {
		return fields.getDatabaseHelper();
	}

	public ResourceSource getResourceSource() {
		return fields.getResourceSource();
	}

	public String getResourceString(String name) {
		return fields.getResourceSource().getResourceString(name);
	}

	public String getResourceFormatted(String name, Object arg) {
		return fields.getResourceSource()
			.getResourceFormatted(name,arg);
	}

	public String getResourceFormatted(String name, Object[] args) {
		return fields.getResourceSource()
			.getResourceFormatted(name,args);
	}
}
