package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The Areas table: a place where races run, with its lane counts. */
public class Areas extends EditModule {

  public String getTableName() {
    return "Areas";
  }

  public String getEditTabName() {
    return "Areas";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    addStringField("name",30);
    addField(newIntegerField("lanes"));
    addField(newIntegerField("extraLanes"));
  }
}
