package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The Competitions table: a kind of event, with its group size and alternates. */
public class Competitions extends EditModule {

  public String getTableName() {
    return "Competitions";
  }

  public String getEditTabName() {
    return "Competitions";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    addStringField("name",30);
    addField(newIntegerField("groupSize"));
    addField(newIntegerField("maxAlternates"));
  }
}
