package net.valrario.dbgui;

import java.util.Vector;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.DatabaseUpgrade;
import net.valrario.swing.GridBagger;
import net.valrario.util.Items;
import net.valrario.util.ResourceSource;

/** The Fields of one table, with the resources, database and mode they share. */
public class Fields {

  protected App app;
  protected ResourceSource res;
  protected DatabaseHelper dbh;
  protected Vector fields=new Vector();
  protected boolean skipUpgrade;  //true if the table is not a real SQL table
  protected int mode;  //one of the FieldModes

  /** @param table The table of the fields, or null; the fields name their own tables. */
  public Fields(App app, DatabaseHelper dbh, String table) {
    this.app=app;
    res=app;
    this.dbh=dbh;
  }

  public ResourceSource getResourceSource() {
    return res;
  }

  public DatabaseHelper getDatabaseHelper() {
    return dbh;
  }

  public boolean isDebug() {
    return app.isDebug();
  }

  public int getMode() {
    return mode;
  }

  /** Set the mode, and enable the edit widgets of each field for it. */
  public void setMode(int mode) {
    this.mode=mode;
    for (int i=0; i<getCount(); i++)
      getField(i).setMode(mode);
  }

  public boolean isSkipUpgrade() {
    return skipUpgrade;
  }

  public void setSkipUpgrade(boolean skipUpgrade) {
    this.skipUpgrade=skipUpgrade;
  }

  public void upgradePrimary(DatabaseUpgrade upgr) {
    for (int i=0; i<getCount(); i++)
      getField(i).upgradePrimary(upgr);
  }

  public void upgradeForeign(DatabaseUpgrade upgr) {
    if (skipUpgrade)
      return;
    for (int i=0; i<getCount(); i++)
      getField(i).upgradeForeign(upgr);
  }

  public int getCount() {
    return fields.size();
  }

  public Field getField(int n) {
    return (Field)fields.elementAt(n);
  }

  /** @return The field with the given name, or null if there is none. */
  public Field getField(String name) {
    for (int i=0; i<getCount(); i++) {
      if (getField(i).getName().equals(name))
        return getField(i);
    }
    return null;
  }

  public void addField(Field f) {
    fields.addElement(f);
  }

  /** @return The fields that are columns of the table; the parts of a key are not. */
  public Vector getColumnFields() {
    Vector v=new Vector();
    for (int i=0; i<getCount(); i++) {
      Field f=getField(i);
      if (f.getColumn()!=null && !(f instanceof FieldFkeyPart))
        v.addElement(f);
    }
    return v;
  }

  /** @return The column names of getColumnFields, in order. */
  public String[] getNames() {
    Vector v=getColumnFields();
    String[] names=new String[v.size()];
    for (int i=0; i<names.length; i++)
      names[i]=((Field)v.elementAt(i)).getColumn();
    return names;
  }

  /** @return By field name, the edit values of the column fields that are not blank. */
  public Items getEditItems() {
    Vector v=getColumnFields();
    Items items=new Items();
    for (int i=0; i<v.size(); i++) {
      Field f=(Field)v.elementAt(i);
      if (f.hasNewValue())
        items.addItem(f.getName(),f.getEditValue());
    }
    return items;
  }

  /** @return By query name, the query values that are not blank. */
  public Items getQueryItems() {
    Items items=new Items();
    for (int i=0; i<getCount(); i++) {
      Field f=getField(i);
      if (f.hasQueryValue())
        items.addItem(f.getQueryName(),f.getQueryValue());
    }
    return items;
  }

  /** @return By query name, the query operators of the fields in getQueryItems. */
  public Items getQueryOps() {
    Items items=new Items();
    for (int i=0; i<getCount(); i++) {
      Field f=getField(i);
      if (f.hasQueryValue())
        items.addItem(f.getQueryName(),f.getQueryOp());
    }
    return items;
  }

  /** Set the query values by query name; a field that items lacks is cleared. */
  public void setQueryItems(Items items) {
    for (int i=0; i<getCount(); i++) {
      Field f=getField(i);
      f.setQueryValue(items.getValue(f.getQueryName()));
    }
  }

  /** Reload the choices of all foreign key fields from the database. */
  public void updateForeignKeyChoices() {
    for (int i=0; i<getCount(); i++)
      getField(i).updateForeignKeyChoices();
  }

  /** Add one row per field: label, operator and query value. */
  public void addLabelAndQueryFields(GridBagger gb) {
    for (int i=0; i<getCount(); i++)
      getField(i).addLabelAndQueryField(gb);
  }

}
