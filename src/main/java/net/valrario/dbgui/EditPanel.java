package net.valrario.dbgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.sql.Types;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.QueryPart;
import net.valrario.swing.ButtonAction;
import net.valrario.swing.GridBagger;
import net.valrario.util.Items;
import net.valrario.util.StringUtil;
import net.valrario.util.UserException;

/**
 * The query or edit tab of an EditModule. A query panel runs the query of its fields and shows
 * the rows in the results of Top. An edit panel loads a record by its id, and inserts, updates
 * or deletes it.
 */
public class EditPanel extends EditTab {

  protected EditModule editModule;
  protected Fields fields;
  protected boolean isQuery;
  protected String editId;  //id of the record being edited, null for a new record
  protected String baseTitle;  //the tab title Top gave us

  public EditPanel(EditModule module) {
    super(module);
    editModule=module;
    fields=module.getFields();
  }

  /** Build a panel of query rows. */
  public void init() {
    init(true);
  }

  /** @param isQuery True for a query panel, false for an edit panel. */
  public void init(boolean isQuery) {
    this.isQuery=isQuery;
    initLayout();
    if (!isQuery)
      newRecord();
  }

  /** The field rows, with the buttons below them. */
  public void initLayout() {
    JPanel p=new JPanel(new BorderLayout());
    p.add(createFieldPanel(),BorderLayout.NORTH);
    setLayout(new BorderLayout());
    add(new JScrollPane(p),BorderLayout.CENTER);
    add(createButtonPanel(),BorderLayout.SOUTH);
  }

  protected Component createFieldPanel() {
    JPanel p=new JPanel();
    GridBagger gb=new GridBagger(p);
    gb.gbc.fill=GridBagConstraints.HORIZONTAL;
    createFieldPanel(gb);
    return p;
  }

  /** Add one row per field: query rows on a query panel, edit rows on an edit panel. */
  protected void createFieldPanel(GridBagger gb) {
    if (isQuery) {
      fields.addLabelAndQueryFields(gb);
      return;
    }
    for (int i=0; i<fields.getCount(); i++)
      fields.getField(i).addLabelAndEditField(gb);
  }

  protected JPanel createButtonPanel() {
    App app=module.getApp();
    Top top=module.getTop();
    JPanel p=new JPanel();
    if (isQuery) {
      p.add(new ButtonAction(app,"button.Query",top) {
        public void action() {
          runQuery();
        }
      });
      p.add(new ButtonAction(app,"button.ClearQuery",top) {
        public void action() {
          clearQuery();
        }
      });
      return p;
    }
    p.add(new ButtonAction(app,"button.New",top) {
      public void action() {
        newRecord();
        setTabTitle();
      }
    });
    p.add(new ButtonAction(app,"button.Save",top) {
      public void action() {
        saveRecord();
      }
    });
    p.add(new ButtonAction(app,"button.Delete",top) {
      public void action() {
        deleteRecord();
      }
    });
    return p;
  }

  /** Reload the choices of the foreign key and local choice fields. */
  public void tabSelected() {
    fields.updateForeignKeyChoices();
    for (int i=0; i<fields.getCount(); i++)
      fields.getField(i).updateLocalChoices();
  }

  /** Show in our tab title the id of the record being edited. */
  public void setTabTitle() {
    JTabbedPane tp=(JTabbedPane)getParent();
    int i=tp.indexOfComponent(this);
    if (baseTitle==null)
      baseTitle=tp.getTitleAt(i);
    tp.setTitleAt(i,(editId==null) ? baseTitle
        : module.getResourceFormatted("tab.EditRecord.title",new Object[] {baseTitle,editId}));
  }

  /** Run the query of the query fields and show its rows in the results of Top. */
  public void runQuery() {
    Vector cols=new Vector();
    Vector values=new Vector();
    String fromWhere=getFromWhere(cols,values);
    String sql="SELECT "+StringUtil.toString(cols.toArray(),",")+fromWhere;
    Top top=module.getTop();
    top.browser.doQuery(this,sql,values.toArray(),fields);
    top.setQueryResultsPrintableTitle(editModule.getTableName());
  }

  public void clearQuery() {
    for (int i=0; i<fields.getCount(); i++)
      fields.getField(i).resetQueryValue();
  }

  /**
   * Return " FROM ... [WHERE ...]": the tables and left joins of the query parts of the fields,
   * and a '?' test for each query value.
   * @param cols If not null, gets the result columns of the parts.
   * @param values Gets the values of the '?' parameters.
   */
  protected String getFromWhere(Vector cols, Vector values) {
    StringBuffer sb=new StringBuffer();
    Vector aliases=new Vector();
    for (int i=0; i<fields.getCount(); i++) {
      QueryPart p=fields.getField(i).getQueryPart();
      if (p==null)
        continue;
      // A part whose alias is an earlier join, such as a key part, adds no table.
      if (!aliases.contains(p.getAsTable())) {
        sb.append(aliases.isEmpty() ? " FROM " : ", ").append(p.getTable());
        if (!p.getAsTable().equals(p.getTable()))
          sb.append(" AS ").append(p.getAsTable());
        aliases.addElement(p.getAsTable());
      }
      if (p.getLeftJoinTable()!=null && !aliases.contains(p.getLeftJoinAsTable())) {
        sb.append(" LEFT JOIN ").append(p.getLeftJoinTable()).append(" AS ")
          .append(p.getLeftJoinAsTable()).append(" ON ").append(p.getLeftJoinCondition());
        aliases.addElement(p.getLeftJoinAsTable());
      }
      String[] c=p.getColumns();
      for (int j=0; cols!=null && c!=null && j<c.length; j++)
        cols.addElement(c[j]);
    }
    String and=" WHERE ";
    for (int i=0; i<fields.getCount(); i++) {
      Field f=fields.getField(i);
      if (!f.hasQueryValue())
        continue;
      String op=f.getQueryOp();
      Object v=f.getQueryValue();
      sb.append(and).append((f instanceof FieldFkeyPart) ? f.getQueryName()
          : f.getAsTable()+"."+f.getQueryColumn()).append(' ').append(op);
      and=" AND ";
      if (!op.equalsIgnoreCase("IN")) {
        sb.append(" ?");
        values.addElement(toQueryValue(f,v));
        continue;
      }
      // IN takes values separated by commas and/or spaces: "3, 5,7" gives IN (?,?,?).
      String[] vv=StringUtil.toArray(v.toString().replace(',',' '),' ',true);
      sb.append(" (");
      for (int j=0; j<vv.length; j++) {
        sb.append((j>0) ? ",?" : "?");
        values.addElement(toQueryValue(f,vv[j]));
      }
      sb.append(")");
    }
    return sb.toString();
  }

  /** Multi-value fields give their text: convert it to the column type. */
  protected Object toQueryValue(Field f, Object v) {
    if (!(v instanceof String))
      return v;
    if (f.dataType==Types.INTEGER)
      return Integer.valueOf(((String)v).trim());
    if (f.dataType==Types.FLOAT)
      return Double.valueOf(((String)v).trim());
    return v;
  }

  /** Clear the fields for a new record. */
  public void newRecord() {
    editId=null;
    for (int i=0; i<fields.getCount(); i++)
      fields.getField(i).clearValues();
    fields.setMode(FieldModes.NEW_MODE);
  }

  /** Load the record with the given id for editing. */
  public void editId(String id) {
    Vector cf=fields.getColumnFields();
    Object[] row=editModule.getDatabaseHelper().getRowById(editModule.getTableName(),
        fields.getNames(),id);
    for (int i=0; i<row.length; i++)
      ((Field)cf.elementAt(i)).setValues(row[i]);
    editId=id;
    fields.setMode(FieldModes.EDIT_MODE);
    setTabTitle();
  }

  /**
   * Insert the new record, with the module's defaults and a generated id where blank, or
   * update the changed columns of the loaded record.
   */
  public void saveRecord() {
    DatabaseHelper dbh=editModule.getDatabaseHelper();
    String table=editModule.getTableName();
    if (editId==null) {
      editModule.setEditFields(editModule.generateDefaults(fields.getEditItems()));
      String[] idNames=editModule.getIdFieldNames();
      for (int i=0; i<idNames.length; i++) {
        Field f=fields.getField(idNames[i]);
        if (!f.hasNewValue())
          f.setEditValue(editModule.generateUniqueId(fields.getEditItems()));
      }
    }
    checkValues();
    if (editId==null) {
      dbh.insert(table,getColumnItems(false));
    } else {
      Items items=getColumnItems(true);
      if (items.size()>0)
        dbh.updateById(table,items,editId);
    }
    Vector cf=fields.getColumnFields();
    for (int i=0; i<cf.size(); i++)
      ((Field)cf.elementAt(i)).saveEditValue();
    Field idField=fields.getField("id");
    if (idField!=null)
      editId=(String)idField.getValue();
    fields.setMode((editId==null) ? FieldModes.NEW_MODE : FieldModes.EDIT_MODE);
    setTabTitle();
  }

  /** Throw a UserException for a key that matches no single record, or a blank required field. */
  protected void checkValues() {
    for (int i=0; i<fields.getCount(); i++) {
      Field f=fields.getField(i);
      if (f instanceof FieldFkeyMaster)
        checkKey((FieldFkeyMaster)f);
      if (f.isRequired() && f.editValueIsBlank())
        throw new UserException(f.getResourceFormatted("field.error.Required",f.getLabel()));
    }
  }

  /** A key with some parts filled in must match exactly one record. */
  protected void checkKey(FieldFkeyMaster f) {
    FieldFkeyPart[] parts=f.getPartFields();
    for (int p=0; p<parts.length; p++) {
      if (parts[p]!=null && !parts[p].editValueIsBlank()) {
        if (f.getEditValue()==null)
          throw new UserException(f.getKeyErrorMessage());
        return;
      }
    }
  }

  /**
   * @param changed True for the fields whose value changed, false for those not blank.
   * @return Those edit values, by column.
   */
  protected Items getColumnItems(boolean changed) {
    Vector cf=fields.getColumnFields();
    Items items=new Items();
    for (int i=0; i<cf.size(); i++) {
      Field f=(Field)cf.elementAt(i);
      if (changed ? f.hasEditValue() : f.hasNewValue())
        items.addItem(f.getColumn(),f.getEditValue());
    }
    return items;
  }

  /** After the user confirms, delete the record being edited and start a new one. */
  public void deleteRecord() {
    if (editId==null)
      return;
    if (!module.getTop().confirmDialog(module.getResourceFormatted("query.DeleteRecord",editId)))
      return;
    DatabaseHelper dbh=editModule.getDatabaseHelper();
    dbh.executeUpdate("DELETE FROM "+editModule.getTableName()+" WHERE id=?",
        new Object[] {editId});
    newRecord();
    setTabTitle();
  }

}
