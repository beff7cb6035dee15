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

/** Browse query results. */
public class ResultSetBrowser extends JPanel
	implements ListSelectionListener,TableModelListener {

    protected App app;
    protected Top top;
    protected JsTable table;
    protected ResultSetTableModel rsTableModel;
    protected TableModel ddTableModel;
    protected Fields fields;	//database-defined field descriptions
    protected String[] headerLabels;
    protected JScrollPane tableScrollPane;
    protected EditTab resultsSource;
    protected ResultSet resultSet;	//display from or null if NA
    protected String[] resultDataColumnNames;	//db-defined column names
    protected Object[][] resultData;	//display from or null if NA
    protected EventListenerList changeListeners;
    protected JsDateSpecField dateSpecField;
    protected JsDurationField durationField;
    protected JsTimestampField timestampField;
    protected boolean useFieldWidths;

    public ResultSetBrowser(App app,Top top) {
	// Assigned before initFields because the timestamp field is built with it.
	this.app=app;
	initFields();
	init(app,top);
    }

    protected void initFields() {
	// The column count of 1 only sets a preferred size; the table cell decides the editor's real
	// width.
	dateSpecField=new JsDateSpecField(1); 
	durationField=new JsDurationField(1);
	    durationField.setHorizontalAlignment(JTextField.RIGHT);
	timestampField=
	    new JsTimestampField(app,1);
    }

    /** Initialize the browser, including editing of the selected record.
     */
    public void init(App app,Top top) {
	initNonEditable(app,top);
	setupEditSelected();
    }

    /** Do the non-editable part of the initialization. */
    public void initNonEditable(App app,Top top) {
	this.app=app;
	this.top=top;
	changeListeners=new EventListenerList();
	setLayout(new BorderLayout());
	rsTableModel=newResultSetTableModel();
	rsTableModel.addTableModelListener(this);
	table=new JsTable(rsTableModel) {
	    public void editSelected() {
		ResultSetBrowser.this.editSelected();
	    }
	    public boolean isColumnEditable(int c) {
		return ResultSetBrowser.this.isColumnEditable(c);
	    }
	    protected boolean checkNewValueAt(TableModel tModel,
			    Object v,int r,int c) {
		tModel.getValueAt(r,c);
		try {
		    // The subclass check runs before JsTable's own check; an exception from either is
		    // reported and the value is rejected.
		    checkNewTableValueAt(tModel,v,r,c);
		    return super.checkNewValueAt(tModel,v,r,c);
		} catch(Exception ex) {
		    removeEditor(); //stop editing so we can signal error
		    top.exceptionDialog(ex);
		    return false;
		}
	    }
	    protected void setExtraValueAt(TableModel tModel,
			    Object v,int r,int c) {
		tModel.getValueAt(r,c);
		try {
		    // The subclass hook runs before JsTable's extra handling; an exception skips the rest
		    // and is reported.
		    setTableValueAt(tModel,v,r,c);
		    super.setExtraValueAt(tModel,v,r,c);
		} catch(Exception ex) {
		    removeEditor(); //stop editing so we can signal error
		    top.exceptionDialog(ex);
		}
	    }
	};
	table.setFrame(top);
	ListSelectionModel selModel=table.getSelectionModel();
	// One row by default; enableMultipleIntervalSelection widens this.
	selModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	selModel.addListSelectionListener(this);
	tableScrollPane=new JScrollPane(table);
	tableScrollPane.setPreferredSize(new Dimension(600,100));
	add(tableScrollPane,BorderLayout.CENTER);
    }

    /** Enable editing of the selected record from the table. */
    public void setupEditSelected() {
	// Called from init only; a browser set up with initNonEditable alone never gets this.
	table.enableEditSelected();
    }


    /** Set whether we want to base the column widths on the field widths.
     */
    public void setUseFieldWidths(boolean f) {
	useFieldWidths=f;
    }

    /** Allow the table to have more than one selected interval. */
    public void enableMultipleIntervalSelection() {
	ListSelectionModel selModel=table.getSelectionModel();
	selModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    protected ResultSetTableModel newResultSetTableModel() {
	return new ResultSetTableModel() {
	    public void setValueAt(Object value,int row,int viewCol) {
		// Read before the write so a failed update can put the old value back; the restore goes
		// through the base model, so a restore that fails too ends here, and the first failure
		// is shown either way.
		Object oldValue=getValueAt(row,viewCol);
		try {
		    super.setValueAt(value,row,viewCol);
		} catch(Exception ex) {
		    table.removeEditor(); //so we can display message
		    try {
			super.setValueAt(oldValue,row,viewCol);
		    } finally {
			top.exceptionDialog(ex);
		    }
		}
	    }

	    public boolean isCellEditable(int row,int col) {
		// The same answer for every row of a column; the base class allows no editing.
		return isColumnEditable(col);
	    }
	    public Class getColumnClass(int col) {
		Class cl=getModelColumnClass(col);
		// A field-declared class takes precedence; the result-set model decides only when no field
		// describes the column.
		if(cl!=Object.class)
		    return cl;
		return super.getColumnClass(col);
	    }
	};
    }

    /** Return a class to represent the data in the specified model column
     * based on the definition of the field in the result data set.
     * If the fields are not yet known, return Object.class.
     */
    protected Class getModelColumnClass(int col) {
	// fields is null for data sets and for result sets shown without fields, and may cover fewer
	// columns than the table.
	if(fields!=null && col<fields.getCount()) {
	    Field f=fields.getField(col);
	    return f.getDisplayClass();
	}
	return Object.class;
    }

    /** Return an export object for the table model in this browser. */
    protected TableModelExport getTableModelExport() {
	// Stays "---" when neither the result set nor an EditModule source supplies a name, or when
	// reading metadata throws.
	String tableName="---";
	try {
	    if(resultSet==null) {	//if we do not have the result set
		if(resultsSource!=null) {
		    Module m=resultsSource.getModule();
		    if(m instanceof EditModule) {
			EditModule em=(EditModule)m;
			tableName=em.getTableName();
		    }
		}
	    } else {
		// JDBC column indexes start at 1.
		ResultSetMetaData meta=resultSet.getMetaData();
		meta.getColumnCount();
		//We only look at the first column
		tableName=meta.getTableName(1);
	    }
	} catch(SQLException ex) { }
	return new TableModelExport(tableName,table.getColumnModel(),
	    table.getModel(),app.getDatabaseHelper(),app);
    }

    public void doQuery(EditTab source,String queryString,Fields fields) {
	DatabaseHelper dbh=app.getDatabaseHelper();
	ResultSet resultSet=dbh.executeQuery(queryString);
	showResultSet(source,fields,resultSet);
    }

    public void doQuery(EditTab source,
			String preparedQueryString,
			Object []preparedQueryValues,Fields fields) {
	DatabaseHelper dbh=app.getDatabaseHelper();
	ResultSet resultSet=dbh.executeQuery(
	    preparedQueryString,preparedQueryValues);
	showResultSet(source,fields,resultSet);
    }

    public void showResultSet(ResultSet resultSet) {
	showResultSet(null,null,resultSet);
    }

    public void showResultSet(EditTab source,ResultSet resultSet) {
	showResultSet(source,null,resultSet);
    }

    public void showResultSet(EditTab source,Fields fields,ResultSet resultSet){
	// All data-set state is cleared so hasResults and the getters describe only this result set.
	resultsSource=source;
	this.fields=fields;
	this.resultSet=resultSet;
	resultData=null;
	headerLabels=null;
	resultDataColumnNames=null;
	// The open editor is dropped, not committed, before the model changes so it cannot refer to a
	// row of the old data.
	table.removeEditor();
	// Reinstalled because showResultData may have put a different model on the table.
	table.setModel(rsTableModel);
	// fields is assigned above first, so any header event raised here maps columns with the new
	// fields.
	rsTableModel.updateResultSet(resultSet);
	table.setHeaderRenderers();
	table.repaint();
	fireChangeEvent();
    }

    public boolean hasResults() {
	// True after either show method, even if it has no rows.
	return resultSet!=null || resultData!=null;
    }

    /** The ResultSet shown in this browser, or null if N/A. */
    public ResultSet getResultSet() {
	return resultSet;
    }

    /** The data displayed in the table, if any, or null if N/A. */
    public Object[][] getResultData() {
	return resultData;
    }

    /** The database-defined column names for result data. */
    public String[] getResultDataColumnNames() {
	return resultDataColumnNames;
    }

    /** Show data from a data set instead of a result set.
     * columnNames is database-defined names, columnLabels is user-displayable
     * labels.
     */
    public void showResultData(EditTab source,
	    Object[][] data,String[] columnNames) {
	showResultData(source,data,columnNames,null);
    }

    /** Show data from a data set instead of a result set.
     * columnNames is database-defined names, columnLabels is user-displayable
     * labels.
     */
    public void showResultData(EditTab source,
	    Object[][] data,String[] columnNames,String[] columnLabels) {
	resultsSource=source;
	// Without fields, getModelColumnClass falls back to Object and mapColumns does nothing.
	fields=null;
	resultSet=null;
	resultData=data;
	resultDataColumnNames=columnNames;
	// Each data set gets a fresh model.
	ddTableModel=new ResultDataTableModel(data,columnLabels);
	headerLabels=columnLabels;
	table.removeEditor();
	table.setModel(ddTableModel);
	table.setHeaderRenderers();
	fireChangeEvent();
    }

    public String[] getHeaderLabels() {
	return headerLabels;
    }

    protected void mapColumns(Fields fields) {
	if(fields==null)
	    return;
	TableColumnModel columns=table.getColumnModel();
	int count=columns.getColumnCount();
	int tableWidth=table.getWidth();
	// A table not yet laid out reports width 0; the 10-pixel floor keeps the scaled widths above
	// zero.
	if(tableWidth<10)
	    tableWidth=10;
	int wSum=0;
	if(useFieldWidths) {
	    for(int c=0;c<count;c++) {
		TableColumn col=columns.getColumn(c);
		String id=(String)col.getIdentifier();
		Field f=fields.getField(id);
		if(f!=null)
		    wSum+=f.getWidth();
	    }
	}
	// Rebuilt on every header change, in view order; a column with no matching field uses its
	// identifier as its label.
	headerLabels=new String[count];
	for(int c=0;c<count;c++) {
	    TableColumn col=columns.getColumn(c);
	    String id=(String)col.getIdentifier();
	    Field f=fields.getField(id);
	    if(f!=null) {
		String label=f.getShortLabel();
		headerLabels[c]=label;
		col.setIdentifier(id);
		col.setHeaderValue(label);
		if(useFieldWidths) {
		    int w=f.getWidth();
		    // Each column gets its field's share of the table width; e.g. field widths 10 and 30
		    // in a 400-pixel table give 100 and 300 pixels. Fields with no match are left out of
		    // the sum.
		    w=w*tableWidth/wSum;	//pixel width on screen
		    col.setPreferredWidth(w);
		}
		if(f instanceof FieldDuration)
		    setDurationColumn(col);
		if(f instanceof FieldDateSpec)
		    setDateSpecColumn(col);
		// Date fields share the timestamp renderer and editor.
		if(f instanceof FieldDate)
		    setTimestampColumn(col);
		if(f instanceof FieldTimestamp)
		    setTimestampColumn(col);
	    } else
		headerLabels[c]=id;
	}
    }

    protected void setDateSpecColumn(TableColumn col) {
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

    /** Add a row to the end of the table with empty contents. */
    public void addRow() {
	table.addRow();
	Runnable setVb=new vScrollToEnd();
	// Deferred so the scroll bar maximum already includes the new row when the scroll runs.
	SwingUtilities.invokeLater(setVb);
    }

    public void valueChanged(ListSelectionEvent ev) {
	// Intermediate events during a drag are ignored, so listeners see only the settled selection.
	if(ev.getValueIsAdjusting())
	    return;			//selection still changing
	fireChangeEvent();
    }

    public void tableChanged(TableModelEvent ev) {
	// Only a structure (header-row) event remaps labels, widths and editors; plain data changes
	// leave them as they are.
	if(ev.getFirstRow()==TableModelEvent.HEADER_ROW) {
	    mapColumns(fields);
	}
    }

    /** Switch to edit on the record selected in the table. */
    public boolean editSelected() {
	EditTab source=getResultsSource();
	String id=getSelectedId();
	if(id==null)
	    return false;
	return top.editId(source,id);
    }

    /** Return true if the selection is empty. */
    public boolean isSelectionEmpty() {
	ListSelectionModel selModel=table.getSelectionModel();
	return selModel.isSelectionEmpty();
    }

    /** Return true if the current selection is from more than one row. */
    public boolean isSelectionMultiple() {
	ListSelectionModel selModel=table.getSelectionModel();
	int row=selModel.getMinSelectionIndex();
	int maxRow=selModel.getMaxSelectionIndex();
	// Both indexes are -1 on an empty selection, so empty is not multiple; only the first and last
	// selected rows are compared.
	return row!=maxRow;
    }

    /** Return the selected view rows. */
    public int[] getSelectedRows() {
	return table.getSelectedRows();
    }

    /** Throw if isSelectionMultiple is true. */
    public int getSelectedRow() {
	ListSelectionModel selModel=table.getSelectionModel();
	// -1 when nothing is selected; getRowId turns that into null.
	int row=selModel.getMinSelectionIndex();
	if(isSelectionMultiple())	//if more than one row selected
	    throw new UserException("This operation is not available when multiple rows are selected");
	return row;
    }

    /** Return the id of the currently selected row, or null if none. */
    public String getSelectedId() {
	int row=getSelectedRow();
	return getRowId(table.getModel(),row);
    }

    /** Return the id value for the specified row, or null if not found.
     * This is for the current table model.
     */
    public String getRowId(int row) {
	return getRowId(table.getModel(),row);
    }

    /** Return the id value for the specified row, or null if not found
     * of the specified table model.
     */
    public String getRowId(TableModel tblModel,int row) {
	// No selection (-1) and rows past the end both give null.
	if(row<0)
	    return null;
	if(row>=tblModel.getRowCount())
	    return null;
	int numCols=tblModel.getColumnCount();
	for(int col=0;col<numCols;col++) {
	    // Only a column named exactly "id" counts; its value must be a String.
	    if(tblModel.getColumnName(col).equals("id"))
		return (String)tblModel.getValueAt(row,col);
	    if(resultDataColumnNames!=null && "id".equals(resultDataColumnNames[col]))
		return (String)tblModel.getValueAt(row,col);
	}
	return null;
    }

    /** Return the id values for all rows of the current table,
     * or null if not found.
     */
    public String[] getIdColumn() {
	TableModel tblModel=table.getModel();
	int numCols=tblModel.getColumnCount();
	for(int col=0;col<numCols;col++) {
	    if(tblModel.getColumnName(col).equals("id"))
		return getStringColumn(tblModel,col);
	}
	return null;
    }

    protected String[] getStringColumn(TableModel tblModel,int col) {
	int numRows=tblModel.getRowCount();
	String[] ss=new String[numRows];
	for(int row=0;row<numRows;row++)
	    ss[row]=(String)tblModel.getValueAt(row,col);
	return ss;
    }

    /** Return the cell value at the specified view row and column. */
    public Object getValueAt(int row,int viewCol) {
	return table.getValueAt(row,viewCol);
    }

    /** Return the cell value at the specified model row and column. */
    public Object getValueAtMcol(int row,int modelCol) {
	// Gives -1 when the model column is not shown in the view.
	int viewCol=table.convertColumnIndexToView(modelCol);
	return table.getValueAt(row,viewCol);
    }

    /** Return the cell value at the specified view row and column name. */
    public Object getValueAt(int row,String colName) {
	int col=getColumnByName(colName);
	if(col<0)	//if the column is unknown
	    throw new IllegalArgumentException("Can't find column "+colName);
	return getValueAtMcol(row,col);
    }

    /** Set the cell value at the specified view row and column. */
    public void setValueAt(Object value,int row,int viewCol) {
	// Taken before the write because the event below carries a model column index.
	int modelCol=table.convertColumnIndexToModel(viewCol);
	table.setValueAt(value,row,viewCol);
	//force a table changed event
	TableModelEvent ev=new TableModelEvent(
	    table.getModel(),row,row,modelCol);
	table.tableChanged(ev);
    }

    /** Set the cell value at the specified model row and column. */
    public void setValueAtMcol(Object value,int row,int modelCol) {
	int viewCol=table.convertColumnIndexToView(modelCol);
	table.setValueAt(value,row,viewCol);
	//force a table changed event
	TableModelEvent ev=new TableModelEvent(
	    table.getModel(),row,row,modelCol);
	table.tableChanged(ev);
    }

    /** Return the column number for the given column name, or -1 if none. **/
    private int getColumnByName(String colName) {
	TableModel tblModel=table.getModel();
	int numCols=tblModel.getColumnCount();
	for(int col=0;col<numCols;col++) {
	    if(tblModel.getColumnName(col).equals(colName))
		return col;
	    if(resultDataColumnNames!=null && colName.equals(resultDataColumnNames[col]))
		return col;
	}
	return -1;
    }

    /** Set the cell value at the specified row and column name. */
    public void setValueAt(Object value,int row,String colName) {
	int col=getColumnByName(colName);
	if(col<0)	//if the column is unknown
	    throw new IllegalArgumentException("Can't find column "+colName);
	setValueAtMcol(value,row,col);
    }

    /** Set the value. */
    public void setTableValueAt(TableModel tableModel,Object value,int row,int col) {
	//The default implementation does nothing. Subclasses can override.
    }

    /** Check a new value. */
    public void checkNewTableValueAt(
			TableModel tableModel,Object value,int row,int col) {
	//The default implementation does nothing. Subclasses can override.
    }

    /** Set a cell editor for a column. */
    public void setTableCellEditor(int column,TableCellEditor editor) {
	TableColumn tc=table.getColumnModel().getColumn(column);
	tc.setCellEditor(editor);
    }

    /** Return true iff the specified column is editable. */
    protected boolean isColumnEditable(int col) {
	return false;
    }

    class vScrollToEnd implements Runnable {
	public void run() {
	    //Set the scroll bar to the bottom
	    JScrollBar vb=tableScrollPane.getVerticalScrollBar();
	    // The scroll model caps the value at maximum minus extent, which shows the last rows.
	    vb.setValue(vb.getMaximum());
	}
    }

    //General change events for the whole display
    public void addChangeListener(ChangeListener l) {
	changeListeners.add(ChangeListener.class,l);
    }
    public void removeChangeListener(ChangeListener l) {
	changeListeners.remove(ChangeListener.class,l);
    }
    public void fireChangeEvent() {
	ChangeEvent ev=new ChangeEvent(this);
	Object[] ll=changeListeners.getListenerList();
	// The listener array holds class/listener pairs, hence the step of 2; listeners are called
	// last-added first.
	for(int i=ll.length-2;i>=0;i-=2)
	    ((ChangeListener)ll[i+1]).stateChanged(ev);
    }

    class DateSpecTableCellRenderer extends JsTableDefaultCellRenderer {
	JsDateSpecField dateSpecField=new JsDateSpecField(1);
	public DateSpecTableCellRenderer(JTable table) {
	    super(table);
	}
	public void setValue(Object v) {
	    // The renderer's own field formats the value for display as the editor's does; painting
	    // other cells so leaves the text being edited alone.
	    dateSpecField.setValue(v);
	    String text=dateSpecField.getText();
	    super.setValue(text);
	}
    }

    class DateSpecCellEditor extends DefaultCellEditor {
	public DateSpecCellEditor(final JsDateSpecField dateSpecField) {
	    super(dateSpecField);
	    delegate=new DefaultCellEditor.EditorDelegate() {
		public void setValue(Object value) {
		    dateSpecField.setValue(value);
		}
		public boolean stopCellEditing() {
		    try {
			// getValue validates the text; on an exception the error is shown and editing stays
			// open.
			dateSpecField.getValue();		//check value
			return super.stopCellEditing();
		    } catch(Exception ex) {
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
	    // Right-aligned to match the duration editor field.
	    setHorizontalAlignment(RIGHT);
	}
	public void setValue(Object v) {
	    // null is passed through unconverted because Duration is built from a Number.
	    if(v==null)
		super.setValue(v);
	    else {
		Duration dur=new Duration((Number)v);
		super.setValue(dur.toString());
	    }
	}
    }

    class DurationCellEditor extends DefaultCellEditor {
	public DurationCellEditor(final JsDurationField durationField) {
	    super(durationField);
	    delegate=new DefaultCellEditor.EditorDelegate() {
		public void setValue(Object value) {
		    durationField.setValue(value);
		}
		public boolean stopCellEditing() {
		    try {
			// getValue validates the text; on an exception the error is shown and editing stays
			// open.
			durationField.getValue();		//check value
			return super.stopCellEditing();
		    } catch(Exception ex) {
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
	JsTimestampField timestampField=new JsTimestampField(app,1);	//not the editor's
	public TimestampTableCellRenderer(JTable table) {
	    super(table);
	}
	public void setValue(Object v) {
	    timestampField.setValue(v);
	    super.setValue(timestampField.getText());
	}
    }

    class TimestampCellEditor extends DefaultCellEditor {
	public TimestampCellEditor(final JsTimestampField timestampField) {
	    super(timestampField);
	    delegate=new DefaultCellEditor.EditorDelegate() {
		public void setValue(Object value) {
		    timestampField.setValue(value);
		}
		public boolean stopCellEditing() {
		    try {
			// getValue validates the text; on an exception the error is shown and editing stays
			// open.
			timestampField.getValue();		//check value
			return super.stopCellEditing();
		    } catch(Exception ex) {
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

}
