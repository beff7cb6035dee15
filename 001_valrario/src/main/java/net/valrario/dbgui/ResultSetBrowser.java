package net.valrario.dbgui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.valrario.db.DatabaseHelper;
import net.valrario.swing.JsDateSpecField;
import net.valrario.swing.JsDurationField;
import net.valrario.swing.JsTable;
import net.valrario.swing.JsTableDefaultCellRenderer;
import net.valrario.swing.JsTimestampField;
import net.valrario.util.Duration;
import net.valrario.util.UserException;

/** The ResultSetBrowser displays a JTable showing the
 * contents of a ResultSet or of an array of data.
 */

public class ResultSetBrowser extends JPanel
					implements ListSelectionListener,
						   TableModelListener {

    protected App app;
    protected Top top;
    protected JsTable table;
    protected ResultSetTableModel rsTableModel;
    protected TableModel ddTableModel;
    protected Fields fields;	//the result set fields, or null
    protected String [] headerLabels;
    protected JScrollPane tableScrollPane;

    protected EditTab resultsSource;	//the module that originated this set
    protected ResultSet resultSet;
    protected String[] resultDataColumnNames;
    protected Object[][] resultData;

    protected EventListenerList changeListeners;

    protected JsDateSpecField dateSpecField;
    protected JsDurationField durationField;
    protected JsTimestampField timestampField;

    /** Indicates whether we should create the TableColumns with
     * a width based on the width of the Field associated with that column.
     */
    protected boolean useFieldWidths;


    /** Install the result set browser panel for the specified application. */
    public ResultSetBrowser(App app,Top top) {
	// app must be set before initFields, because the timestamp field is built with it.
	this.app=app;
	initFields();
	init(app,top);
    }

    protected void initFields() {
	dateSpecField = new JsDateSpecField(1);
	durationField = new JsDurationField(1);
	durationField.setHorizontalAlignment(JTextField.RIGHT);
	timestampField= new JsTimestampField(app,1);
    }

    /** Initialize for both editable and non editable. */
    public void init(App app,Top top) {
	initNonEditable(app,top);
	setupEditSelected();
    }

    public void initNonEditable(App app,Top top) {
	this.app=app;
	this.top=top;
	changeListeners=new EventListenerList();
	setLayout(new BorderLayout());
	// The browser listens to its own model, so structure changes remap the column headers.
	rsTableModel=newResultSetTableModel();
	rsTableModel.addTableModelListener(this);
	table=new JsTable(rsTableModel) {
	    public void editSelected() {
		ResultSetBrowser.this.editSelected();
	    }
	    public boolean isColumnEditable(int c) {
		return ResultSetBrowser.this.isColumnEditable(c);
	    }
	    protected boolean checkNewValueAt(TableModel tModel, Object v,
							int r, int c) {
		tModel.getValueAt(r,c);
		boolean t = false;
		try {
		    // The subclass check runs before the table's own check. Any exception from either
		    // closes the editor, shows a dialog and rejects the value.
		    checkNewTableValueAt(tModel,v,r,c);
		    t=super.checkNewValueAt(tModel,v,r,c);
		    return t;
		} catch(Exception ex) {
		    removeEditor();
		    top.exceptionDialog(ex);
		    return false;
		}
	    }
	    protected void setExtraValueAt(TableModel tModel, Object v,
							int r, int c) {
		tModel.getValueAt(r,c);
		try {
		    setTableValueAt(tModel,v,r,c);
		    super.setExtraValueAt(tModel,v,r,c);
		} catch(Exception ex) {
		    removeEditor();
		    top.exceptionDialog(ex);
		}
	    }
	};
	table.setFrame(top);
	ListSelectionModel selModel=table.getSelectionModel();
	// Single selection is the default; enableMultipleIntervalSelection widens it.
	selModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	selModel.addListSelectionListener(this);
	tableScrollPane=new JScrollPane(table);
	tableScrollPane.setPreferredSize(new Dimension(600,100));
	add(tableScrollPane,BorderLayout.CENTER);
    }

    /** Set up the keystroke to allow editing the currently selected row. */
    public void setupEditSelected() {
	table.enableEditSelected();
    }

    public void setUseFieldWidths(boolean f) {
	useFieldWidths=f;
    }

    /** This method is used to enable multiple-row selections.
     */
    public void enableMultipleIntervalSelection() {
	ListSelectionModel selModel=table.getSelectionModel();
	selModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    protected ResultSetTableModel newResultSetTableModel() {
	return new ResultSetTableModel() {
	    public void setValueAt(Object value,int row,int viewCol) {
		// The old value is captured before the update so it can be written back if the update
		// throws.
		Object oldValue = getValueAt(row,viewCol);
		try {
		    super.setValueAt(value,row,viewCol);
		} catch (Exception ex) {
		    table.removeEditor();
		    // The old value is restored through the base model, not this override, so a restore
		    // that fails too ends here; the first failure is reported either way.
		    try {
			super.setValueAt(oldValue,row,viewCol);
		    } finally {
			top.exceptionDialog(ex);
		    }
		}
	    }
	    public boolean isCellEditable(int row, int col) {
		return isColumnEditable(col);
	    }
	    public Class getColumnClass(int col) {
		Class cl = getModelColumnClass(col);
		// A Field's display class takes precedence. Object.class means no Field applies, so the
		// model's own class is used.
		if (cl!=Object.class)
		    return cl;
		return super.getColumnClass(col);
	    }
	};
    }

    protected Class getModelColumnClass(int col) {
	// With no Fields, or a column beyond the Fields count, there is no display class to offer.
	if (fields==null || col>=fields.getCount())
	    return Object.class;
	Field f = fields.getField(col);
	Class cl = f.getDisplayClass();
	return cl;
    }

    protected TableModelExport getTableModelExport() {
	String tableName = "---"; //default name if we can't get it
	try {
	    if (resultSet==null) {	//maybe we have an EditTab source
		if (resultsSource!=null) {
		    Module m = resultsSource.getModule();
		    if (m instanceof EditModule) {
			tableName=((EditModule)m).getTableName();
		    }
		}
	    } else {
		ResultSetMetaData meta=resultSet.getMetaData();
		int columnCount=meta.getColumnCount();
		// JDBC column indexes start at 1, so this is the table of the first column. If the
		// metadata call fails, "---" is kept.
		tableName=meta.getTableName(1);
	    }
	} catch(SQLException ex) { }
	return new TableModelExport(tableName,table.getColumnModel(),
			table.getModel(),app.getDatabaseHelper(),app);
    }

    /** Work on a given source Module.
     * @param source		the EditTab that is our source
     * @param queryString	a query to execute to get a result set
     * @param fields		a Fields describing the result set
     */
    public void doQuery(EditTab source, String queryString, Fields fields) {
	DatabaseHelper dbh=app.getDatabaseHelper();
	ResultSet resultSet=dbh.executeQuery(queryString);
	showResultSet(source,fields,resultSet);
    }

    /** Work on a given source Module.
     * @param source		the EditTab that is our source
     * @param preparedQueryString	a prepared query to execute to get a result set
     * @param preparedQueryValues  the parameters for the prepared query
     * @param fields		a Fields describing the result set
     */
    public void doQuery(EditTab source, String preparedQueryString,
					Object[] preparedQueryValues,
					Fields fields) {
	DatabaseHelper dbh=app.getDatabaseHelper();
	ResultSet resultSet=dbh.executeQuery(preparedQueryString,preparedQueryValues);
	showResultSet(source,fields,resultSet);
    }

    /** Work directly on a ResultSet. No Fields are provided,
     * in this case column labels come from result set metadata.
     */
    public void showResultSet(ResultSet resultSet) {
	showResultSet(null,null,resultSet);
    }

    public void showResultSet(EditTab source, ResultSet resultSet) {
	showResultSet(source,null,resultSet);
    }

    public void showResultSet(EditTab source, Fields fields, ResultSet resultSet) {
	resultsSource=source;
	// Fields must be set before updateResultSet below. The structure change it fires reaches
	// tableChanged, which maps columns with this.fields.
	this.fields=fields;
	this.resultSet=resultSet;
	// Clears data-mode state, so hasResults and the id lookups reflect only the result set.
	resultData=null;
	headerLabels=null;
	resultDataColumnNames=null;
	// Ends any cell edit in progress before the rows it belongs to are replaced.
	table.removeEditor();
	table.setUnsortedModel(rsTableModel);
	rsTableModel.updateResultSet(resultSet);
	table.setHeaderRenderers();
	table.repaint();
	fireChangeEvent();
    }

    /** Return true if this browser contains results. */
    public boolean hasResults() {
	return resultSet!=null || resultData!=null;
    }

    public ResultSet getResultSet() {
	return resultSet;
    }

    /** Return the data shown by showResultData, or null. */
    public Object[][] getResultData() {
	return resultData;
    }
    public String[] getResultDataColumnNames() {
	return resultDataColumnNames;
    }

    /** Work directly on an Object[][] data, with given column names. */
    public void showResultData(EditTab source,Object[][] data,
				String [] columnNames) {
	showResultData(source,data,columnNames,null);
    }

    /** Work directly on an Object[][] data, with given column labels. */
    public void showResultData(EditTab source,Object[][] data,
				String [] columnNames, String[] columnLabels) {
	resultsSource=source;
	// In data mode there are no Fields, so mapColumns does nothing. Header labels come from
	// columnLabels instead.
	fields=null;
	resultSet=null;
	resultData=data;
	resultDataColumnNames=columnNames;
	ddTableModel=new ResultDataTableModel(data,columnLabels);
	headerLabels=columnLabels;
	table.removeEditor();
	table.setUnsortedModel(ddTableModel);
	table.setHeaderRenderers();
	fireChangeEvent();
    }

    /** Return the array of labels for table column headers. */
    public String[] getHeaderLabels() {
	return headerLabels;
    }


    /** Map our column names to Fields, and set our column
     * headers and other column info.
     * @param fields  supplies information about the columns for this table. */
    protected void mapColumns(Fields fields) {
	// Without Fields, headerLabels is left as it is; after showResultSet that is null.
	if (fields==null)
	    return;
	TableColumnModel columns=table.getColumnModel();
	int count=columns.getColumnCount();
	int tableWidth=table.getWidth();
	// Before the table is laid out, getWidth() is 0. Clamping to 10 keeps scaled widths from all
	// collapsing to 0.
	if (tableWidth<10)
	    tableWidth=10;
	int wSum = 0;
	if (useFieldWidths) {
	    for (int c=0; c<count; c++) {
		TableColumn col=columns.getColumn(c);
		String id = (String)col.getIdentifier();
		Field f = fields.getField(id);
		if (f!=null) {
		    int w=f.getWidth();
		    wSum+=w;
		}
	    }
	}
	// Columns with no matching Field are labelled with their identifier.
	headerLabels=new String[count];
	for (int c=0; c<count; c++) {
	    TableColumn col=columns.getColumn(c);
	    String id=(String)col.getIdentifier();
	    Field f=fields.getField(id);
	    if (f!=null) {
		String label=f.getShortLabel();
		headerLabels[c]=label;
		col.setIdentifier(id);
		col.setHeaderValue(label);
		if (useFieldWidths){
		    int w=f.getWidth();
		    // Each column gets the share of the table width that its Field width has of all
		    // matched Field widths. Example: widths 10 and 30 in a 400-pixel table give
		    // 10*400/40=100 and 30*400/40=300.
		    w = w * tableWidth / wSum;
		    col.setPreferredWidth(w);
		}
		if (f instanceof FieldDuration)
		    setDurationColumn(col);
		if (f instanceof FieldDateSpec)
		    setDateSpecColumn(col);
		// Date and timestamp fields share the timestamp renderer and editor.
		if (f instanceof FieldDate)
		    setTimestampColumn(col);
		if (f instanceof FieldTimestamp)
		    setTimestampColumn(col);
	    } else {
		headerLabels[c]=id;
	    }
	}
    }

    protected void setDateSpecColumn(TableColumn col) {
	// The renderer formats through a field of the editor's class, so cells display in the same
	// format they are edited in.
	col.setCellRenderer(new DateSpecTableCellRenderer(table));
	col.setCellEditor(new DateSpecCellEditor(dateSpecField));
    }

    protected void setDurationColumn(TableColumn col) {
	col.setCellRenderer(new DurationTableCellRenderer(table));
	col.setCellEditor(new DurationCellEditor(durationField));
    }

    protected void setTimestampColumn(TableColumn col) {
	col.setCellRenderer(new TimestampTableCellRenderer(table));
	col.setCellEditor(new TimestampCellEditor(timestampField));
    }

    class DateSpecTableCellRenderer extends JsTableDefaultCellRenderer {
	// Its own field, so painting other cells leaves the editor's text alone.
	JsDateSpecField dateSpecField = new JsDateSpecField(1);
	public DateSpecTableCellRenderer(JTable table) {
	    super(table);
	}
	public void setValue(Object v) {
	    dateSpecField.setValue(v);
	    String text=dateSpecField.getText();
	    super.setValue(text);
	}
    }

    class DateSpecCellEditor extends DefaultCellEditor {
	public DateSpecCellEditor(JsDateSpecField dateSpecField) {
	    super(dateSpecField);
	    delegate = new EditorDelegate() {
		public void setValue(Object value) {
		    dateSpecField.setValue(value);
		}
		public boolean stopCellEditing() {
		    try {
			// The value is read here so that a parse error throws. Returning false keeps the
			// editor open on the bad input.
			Object value=dateSpecField.getValue();
			return super.stopCellEditing();
		    } catch (Exception ex) {
			top.exceptionDialog(ex);
			return false;
		    }
		}
		public Object getCellEditorValue() {
		    return dateSpecField.getValue();
		}
	    };
	}
    }

    class DurationTableCellRenderer extends JsTableDefaultCellRenderer {
	public DurationTableCellRenderer(JTable table) {
	    super(table);
	    setHorizontalAlignment(JTextField.RIGHT);
	}
	public void setValue(Object v) {
	    if (v==null)
		super.setValue(v);
	    else {
		// Non-null values in a duration column must be Numbers.
		Duration dur=new Duration((Number)v);
		super.setValue(dur.toString());
	    }
	}
    }

    class DurationCellEditor extends DefaultCellEditor {
	public DurationCellEditor(JsDurationField durationField) {
	    super(durationField);
	    delegate = new EditorDelegate() {
		public void setValue(Object value) {
		    durationField.setValue(value);
		}
		public boolean stopCellEditing() {
		    try {
			Object value=durationField.getValue();
			return super.stopCellEditing();
		    } catch (Exception ex) {
			top.exceptionDialog(ex);
			return false;
		    }
		}
		public Object getCellEditorValue() {
		    return durationField.getValue();
		}
	    };
	}
    }

    class TimestampTableCellRenderer extends JsTableDefaultCellRenderer {
	// Its own field, so painting other cells leaves the editor's text alone.
	JsTimestampField timestampField = new JsTimestampField(app,1);
	public TimestampTableCellRenderer(JTable table) {
	    super(table);
	}
	public void setValue(Object v) {
	    timestampField.setValue(v);
	    super.setValue(timestampField.getText());
	}
    }

    class TimestampCellEditor extends DefaultCellEditor {
	public TimestampCellEditor(JsTimestampField timestampField) {
	    super(timestampField);
	    delegate = new EditorDelegate() {
		public void setValue(Object value) {
		    timestampField.setValue(value);
		}
		public boolean stopCellEditing() {
		    try {
			Object value=timestampField.getValue();
			return super.stopCellEditing();
		    } catch (Exception ex) {
			top.exceptionDialog(ex);
			return false;
		    }
		}
		public Object getCellEditorValue() {
		    return timestampField.getValue();
		}
	    };
	}
    }


    public EditTab getResultsSource() {
	return resultsSource;
    }

    public int getRowCount() {
	return table.getRowCount();
    }

    public int getColumnCount() {
	TableColumnModel columns=table.getColumnModel();
	return columns.getColumnCount();
    }

    /** Add a new row to the table, and make sure it is visible. */
    public void addRow() {
	table.addRow();
	Runnable setVb=new vScrollToEnd();
	// The scroll is deferred until after the pending layout, so the scroll bar maximum already
	// includes the new row.
	SwingUtilities.invokeLater(setVb);
    }

    class vScrollToEnd implements Runnable {
	public void run() {
	    JScrollBar vb=tableScrollPane.getVerticalScrollBar();
	    vb.setValue(vb.getMaximum());
	}
    }

    //ListSelectionListener interface
    public void valueChanged(ListSelectionEvent ev) {
	// Intermediate events during a drag are skipped, so listeners hear once per settled selection.
	if (ev.getValueIsAdjusting())
	    return;
	fireChangeEvent();
    }

    //TableModelListener interface
    public void tableChanged(TableModelEvent ev) {
	// A HEADER_ROW event means the columns were rebuilt, which drops their header labels,
	// renderers and editors. They are applied again from the Fields.
	if (ev.getFirstRow()==TableModelEvent.HEADER_ROW) {
	    //The table structure changed, so remap the column headers
	    mapColumns(fields);
	}
    }

    /** Edit the currently selected row.
     * @return	true if an editor was actually started, false if not.
     */
    public boolean editSelected() {
	EditTab source=getResultsSource();
 	String id=getSelectedId();
	if (id==null)
	    return false;
	return top.editId(source,id);
    }

    public boolean isSelectionEmpty() {
	ListSelectionModel selModel=table.getSelectionModel();
	return selModel.isSelectionEmpty();
    }

    public boolean isSelectionMultiple() {
	ListSelectionModel selModel=table.getSelectionModel();
	int row=selModel.getMinSelectionIndex();
	int maxRow=selModel.getMaxSelectionIndex();
	// An empty selection gives -1 for both indexes, so it counts as not multiple.
	return row!=maxRow;
    }

    public int[] getSelectedRows() {
	return table.getSelectedRows();
    }

    public int getSelectedRow() {
	ListSelectionModel selModel=table.getSelectionModel();
	// With nothing selected this is -1, which getRowId turns into null.
	int row=selModel.getMinSelectionIndex();
	if (isSelectionMultiple())
	   throw new UserException("This operation is not available when multiple rows are selected");
	return row;
    }

    public String getSelectedId() {
	int row=getSelectedRow();
	return getRowId(table.getModel(),row);
    }

    /** Extract the value of the column with a column name of "id"
     * from the specified row. If there is no "id" column,
     * return null.
     */
    public String getRowId(int row) {
	return getRowId(table.getModel(),row);
    }

    /** Extract the value of the column with a column name of "id"
     * from the specified row. If there is no "id" column,
     * return null.
     */
    public String getRowId(TableModel tblModel, int row) {
	// Out-of-range rows, including -1 from an empty selection, yield null rather than an
	// exception.
	if (row<0)
	    return null;
	if (row>=tblModel.getRowCount())
	    return null;
	int numCols=tblModel.getColumnCount();
	for (int col=0; col<numCols; col++) {
	    if (tblModel.getColumnName(col).equals("id") ||
	       (resultDataColumnNames!=null && "id".equals(resultDataColumnNames[col]) )) {
		return (String)tblModel.getValueAt(row,col);
	    }
	}
	return null;
    }

    /** Extract whatever column contains the variable "id". */
    public String[] getIdColumn() {
	TableModel tblModel=table.getModel();
	int numCols=tblModel.getColumnCount();
	for (int col=0; col<numCols; col++) {
	    if (tblModel.getColumnName(col).equals("id")) {
		return getStringColumn(tblModel,col);
	    }
	}
	return null;
    }

    /** Return an array of all the values in the specified String column. */
    protected String[] getStringColumn(TableModel tblModel, int col) {
	int numRows=tblModel.getRowCount();
	String[] ss=new String[numRows];
	for (int row=0; row<numRows; row++) {
	    // Values in this column must be Strings or null.
	    ss[row]=(String)tblModel.getValueAt(row,col);
	}
	return ss;
    }

    public Object getValueAt(int row,int viewCol) {
	return table.getValueAt(row,viewCol);
    }

    /** Use the model index for the column. */
    public Object getValueAtMcol(int row, int modelCol) {
	// Model and view indexes differ once columns are moved, so the model index is converted first.
	int viewCol=table.convertColumnIndexToView(modelCol);
	return table.getValueAt(row,viewCol);
    }

    /** Get value for specific field. */
    public Object getValueAt(int row, String colName) {
	int col=getColumnByName(colName);
	if (col<0)
	    throw new IllegalArgumentException("Can't find column "+colName);
	return getValueAtMcol(row,col);
    }

    public void setValueAt(Object value,int row,int viewCol) {
	// The event must carry the model index, so it is converted before the update.
	int modelCol=table.convertColumnIndexToModel(viewCol);
	table.setValueAt(value,row,viewCol);
	TableModelEvent ev = new TableModelEvent(table.getModel(),row,row,modelCol);
	table.tableChanged(ev);
    }

    /** Set value for specific field.
     * Use the model column.
     */
    public void setValueAtMcol(Object value, int row, int modelCol) {
	int viewCol=table.convertColumnIndexToView(modelCol);
	table.setValueAt(value,row,viewCol);
	TableModelEvent ev = new TableModelEvent(table.getModel(),row,row,modelCol);
	table.tableChanged(ev);
    }

    /** Return the model column that corresponds to the column name,
     * or -1 if not found.
     */
    private int getColumnByName(String colName) {
	TableModel tblModel=table.getModel();
	int numCols=tblModel.getColumnCount();
	for (int col=0; col<numCols; col++) {
	    if (tblModel.getColumnName(col).equals(colName) ||
	      (resultDataColumnNames!=null && colName.equals(resultDataColumnNames[col]) )) {
		return col;
	    }
	}
	return -1;
    }

    public void setValueAt(Object value,int row,String colName) {
	int col=getColumnByName(colName);
	if (col<0)
	    throw new IllegalArgumentException("Can't find column "+colName);
	setValueAtMcol(value,row,col);
    }

    /** Hook for subclasses, called when a table cell value is set.
     * The default does nothing.
     */
    public void setTableValueAt(TableModel tableModel, Object value, int row, int col) {
    }

    /** Hook for subclasses, called to check a new table cell value.
     * The default does nothing.
     */
    public void checkNewTableValueAt(TableModel tableModel, Object value, int row, int col) {
    }

    public void setTableCellEditor(int column, TableCellEditor editor) {
	TableColumn tc = table.getColumnModel().getColumn(column);
	tc.setCellEditor(editor);
    }

    /** By default no column is editable. */
    protected boolean isColumnEditable(int col) {
	return false;
    }

    /* Change Event Handling */

    public void addChangeListener(ChangeListener l) {
	changeListeners.add(ChangeListener.class,l);
    }

    public void removeChangeListener(ChangeListener l) {
	changeListeners.remove(ChangeListener.class,l);
    }

    public void fireChangeEvent() {
	ChangeEvent ev = new ChangeEvent(this);
	Object[] ll = changeListeners.getListenerList();
	// EventListenerList stores class/listener pairs, so the listener sits at odd indexes and the
	// walk steps by 2. Walking from the end notifies the most recently added listener first.
	for (int i=ll.length-2; i>=0; i-=2) {
	    ((ChangeListener)ll[i+1]).stateChanged(ev);
	}
    }

}
