package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The Stages table: a kind of round, such as heat or final. */
public class Stages extends EditModule {

  public String getTableName() {
    return "Stages";
  }

  public String getEditTabName() {
    return "Stages";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    addStringField("name",30);
    addField(newBooleanField("isFinal"));
  }
}
