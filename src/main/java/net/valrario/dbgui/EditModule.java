package net.valrario.dbgui;

import java.sql.ResultSet;
import java.util.Vector;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.DatabaseUpgrade;
import net.valrario.db.Export;
import net.valrario.swing.EditField;
import net.valrario.util.Item;
import net.valrario.util.Items;

/** A Module that allow editing a table in a database. */
public abstract class EditModule extends Module {
    protected Fields fields;
    protected String table;

    protected EditTab queryTab;
    protected EditSheet editSheet;
    protected EditTab exportTab;
    protected UniqueIdHelper uniqueIdHelper;

    /**
     * Order matters: table must be set before Fields is built, and addFields runs last because
     * subclasses add to fields and pass table into each new field.
     */
    public void init(App app) {
	super.init(app);
	table = getTableName();
	fields = new Fields(app,app.getDatabaseHelper(),table);
	addFields();
    }

    /** Get the name of the main table for this module.
     * This name must match the name for the table in the database. */
    public abstract String getTableName();

    public Fields getFields() {
	return fields;
    }

    protected java.awt.Component getQueryField(String name) {
	Field f = fields.getField(name);
	EditField ef = f.getQueryField();
	// Returns null when the query field is not an AWT component.
	if (ef instanceof java.awt.Component)
	    return (java.awt.Component)ef;
	else
	    return null;
    }

    protected java.awt.Component getEditField(String name) {
	Field f = fields.getField(name);
	EditField ef = f.getEditField();
	// Returns null when the edit field is not an AWT component.
	if (ef instanceof java.awt.Component)
	    return (java.awt.Component)ef;
	else
	    return null;
    }

    public void upgradePrimary(DatabaseUpgrade upgr) {
	// A null table or a skip-upgrade flag marks a module with no SQL table of its own, so no table
	// or primary columns are added.
	if (table==null || fields.isSkipUpgrade())
	    return;
	upgr.addTable(table);
	fields.upgradePrimary(upgr);
    }

    public void upgradeForeign(DatabaseUpgrade upgr) {
	fields.upgradeForeign(upgr);
    }

    /** Add all the field names of the given type in this module
     * to the list of fieldNames. */
    public void addTypedFieldNames(Vector fieldNames, Class cls) {
	// Only fields whose class is cls or a subclass of cls are listed, each qualified by table,
	// e.g. "person.birthDate".
	if (table==null || fields.isSkipUpgrade())
	    return;	//non-SQL tables have no upgrade table info
	int n = fields.getCount();
	for (int i=0; i<n; i++) {
	    Field f = fields.getField(i);
	    if (cls.isAssignableFrom(f.getClass())) {
		fieldNames.addElement(table+"."+f.getName());
	    }
	}
    }

    /** Add the fields to this module.
     * Subclasses should call addField() or addStringField()
     * for each field in this module. */
    protected abstract void addFields();

    public void addField(Field f) {
	fields.addField(f);
    }

    /** Add a row to display a filename field. */
    public void addFilenameField(String name, int maxLength) {
	addField(newFilenameField(name,maxLength));
    }

    /** Create a filename, but do not add it to our fields. */
    public FieldFilename newFilenameField(String name, int maxLength) {
	return new FieldFilename(fields,table,name,maxLength,getTop());
    }

    /** Add a row to display a string field. */
    public void addStringField(String name, int maxWidth) {
	addField(newStringField(name,maxWidth));
    }

    /** Create a string field, but do not add it to our fields. */
    public FieldString newStringField(String name, int maxWidth) {
	return new FieldString(fields,table,name,maxWidth);
    }

    /** Create an integer field, but do not add it to our fields. */
    public FieldInteger newIntegerField(String name) {
	// Default width is 10; the timestamp field below uses 20.
	return new FieldInteger(fields,table,name,10);
    }

    /** Create an integer field, but do not add it to our fields. */
    public FieldInteger newIntegerField(String name, int maxWidth) {
	return new FieldInteger(fields,table,name,maxWidth);
    }

    public FieldFloat newFloatField(String name) {
	return new FieldFloat(fields,table,name,10);
    }

    /** Create a float field, but do not add it to our fields. */
    public FieldFloat newFloatField(String name, int maxWidth) {
	return new FieldFloat(fields,table,name,maxWidth);
    }

    public FieldDate newDateField(String name) {
	return new FieldDate(fields,table,name,10);
    }

    public FieldDateSpec newDateSpecField(String name) {
        return new FieldDateSpec(fields, table, name, 10);
    }

    public FieldTimestamp newTimestampField(String name) {
	return new FieldTimestamp(fields,table,name,20);
    }

    public FieldDuration newDurationField(String name) {
	return new FieldDuration(fields,table,name,10);
    }

    public FieldBoolean newBooleanField(String name) {
	return new FieldBoolean(fields,table,name);
    }

    /** Add our tabs to the top screen. */
    public void initTab(Top top) {
	// The query tab is created before the edit tab because the edit tab's name depends on whether
	// a query tab exists.
	this.top = top;
	initTabShowStatus();
	initQueryTab(top);
	initEditTab(top,queryTab!=null);
    }

    /** Initialize the query tab, if there is one.
     * @return The new query tab, or null if none was created. */
    public EditTab initQueryTab(Top top) {
	queryTab = createQueryTab();
	if (queryTab == null)
	    return null;
	// With a module tab name of "X" this gives "X.Query".
	String tabName = getEditTabNameNotNull();
	tabName = tabName + ".Query";
	addQueryTabToTop(top,tabName,queryTab);
	return queryTab;
    }
    protected void addQueryTabToTop(Top top, String name, EditTab tab) {
	top.addQueryTab(name,tab);
    }

    /** Initialize the edit tab.
     * @param isNested set to true if there is a separate query tab. */
    public EditTab initEditTab(Top top, boolean isNested) {
	editTab = createEditTab();
	if (editTab == null)
	    return null;
	String tabName = getEditTabNameNotNull();
	// Gets the ".Edit" suffix only when a separate query tab exists: "X.Edit" beside "X.Query",
	// otherwise plain "X".
	if (isNested) {
	    tabName = tabName + ".Edit";
	}
	addEditTabToTop(top,tabName,editTab);
	// The title is set only after the tab has been added to top.
	if (editTab instanceof EditPanel)
	    ((EditPanel)editTab).setTabTitle();
	return editTab;
    }
    protected void addEditTabToTop(Top top, String name, EditTab tab) {
	top.addEditTab(name,tab);
    }

    /** Initialize the sheet tab. */
    public void initSheetTab(Top top) {
	editSheet = newEditSheet();
        editSheet.init(app);
	editSheet.initTab(top);
    }

    /** Create the EditSheet to display for this module. */
    protected EditSheet newEditSheet() {
	return new EditSheet(this);
    }

    /** Initialize the export tab, if there is one.
     * @return The new export tab, or null if none was created. */
    public EditTab initExportTab(Top top) {
	exportTab = createExportTab();
	if (exportTab == null)
	    return null;
	String tabName = getEditTabNameNotNull();
	tabName = tabName + ".Export";
	top.addExportTab(tabName,exportTab);
	return exportTab;
    }

    /** Called by initEditTab and other methods to construct the appropriate
     * edit tab to our fields for this object. */
    protected EditTab createEditTab() {
	EditTab editTab = newEditTab();
	if (editTab instanceof EditPanel)
	    ((EditPanel)editTab).init(false);
	else
	    editTab.init();
	return editTab;
    }
    /** Called to construct the query tab, if there is one. */
    protected EditTab createQueryTab() {
	EditTab queryTab = newEditTab();
	if (queryTab instanceof EditPanel)
	    ((EditPanel)queryTab).init(true);
	else
	    queryTab.init();
	return queryTab;
    }
    /** Called to construct the export tab, if there is one. */
    protected EditTab createExportTab() {
	EditTab exportTab = newExportTab();
	if (exportTab instanceof EditPanel)
	    ((EditPanel)exportTab).init(true);
	else
	    exportTab.init();
	return exportTab;
    }
    /** Called to create a new Tab to hold our fields for editing. */
    protected EditTab newEditTab() {
	return new EditPanel(this);
    }
    /** Called to create a new Tab to hold our fields for exporting. */
    protected EditTab newExportTab() {
	return new ExportPanel(this);
    }

    /** Set up the edit fields with these items. */
    public void setEditFields(Items items) {
	// A null list leaves all fields unchanged; items whose names match no field are skipped.
	if (items==null)
	    return;
	for (int i=0; i<items.size(); i++) {
	    Item item = items.getItem(i);
	    Field field = fields.getField(item.getName());
	    if (field!=null) {
		field.setEditValue(item.getValue());
	    }
	}
    }

    /** Get the field names for the ID field(s). */
    public String[] getIdFieldNames() {
        return new String[0];
    }

    /** Generate default values for a new record.
     * @param items A list of items to base the defaults on.
     * @return A list of additional items we want to set, or null. */
    public Items generateDefaults(Items items) {
        return null;
    }

    /** Generate an ID value from the current edit items.
     * @return The new ID. */
    public String generateId() {
        Items items = fields.getEditItems();
        return generateId(items);
    }

    /** Generate an ID value from the given items.
     * @return The new ID. */
    public String generateId(Items items) {
        // Default ID is the root followed by "1", e.g. "ID1"; subclasses override to derive IDs
        // from the items.
        return getIdRoot()+"1";
    }

    /** Get a unique ID for the primary table in this module. */
    public String generateUniqueId(Items items) {
        String id = generateId(items);
        DatabaseHelper dbh = app.getDatabaseHelper();
        String table = getTableName();
        // The helper is created on first use and reused for later calls.
        if (uniqueIdHelper == null)
            uniqueIdHelper = new UniqueIdHelper(dbh,table);
        // The helper is consulted only when the generated ID is already taken.
        if (!dbh.rowExistsById(table,id))   //the simple case
            return id;
        else
            return uniqueIdHelper.uniqueId(id);
    }

    /** Get the root for ID fields. */
    public String getIdRoot() {
	return "ID";
    }

    /** Export a table. */
    public void exportTable(Export exp, String where) {
	DatabaseHelper dbh = app.getDatabaseHelper();
	String table = getTableName();
	String[] columns = getExportTableFields();
	// The sort column is chosen from the same column list that is queried.
	String sortByColumn = getExportSortByColumn(columns);
	String ss = dbh.getQueryString(table,columns,where,sortByColumn);
	ResultSet rs = dbh.executeQuery(ss);
	// The result set is closed only after the export has read it, or failed.
	try {
	    exp.export(table,rs);
	} finally {
	    dbh.closeResultSet(rs);
	}
    }

    /** Export a table, using an arbitrary SQL select statement. */
    public void exportQuery(Export exp, String ss) {
	DatabaseHelper dbh = app.getDatabaseHelper();
	ResultSet rs = dbh.executeQuery(ss);
	// Rows are exported under this module's table name, whatever tables the statement reads.
	try {
	    exp.export(table,rs);
	} finally {
	    dbh.closeResultSet(rs);
	}
    }

    /** Get the array of Fields to use as columns in an export table. */
    protected String[] getExportTableFields() {
	return fields.getNames();
    }

    /** Get the field name to sort the export table by.
     * The column names, as returned by getExportTableFields(),
     * are passed in as a sortHint. */
    protected String getExportSortByColumn(String[] sortHint) {
	// Sorts by the first export column, so the column list must not be empty.
	return sortHint[0];
    }
}
