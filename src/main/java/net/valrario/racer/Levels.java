package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The Levels table: an age class, with its entry ages and its ages for sorting. */
public class Levels extends EditModule {

  public String getTableName() {
    return "Levels";
  }

  public String getEditTabName() {
    return "Levels";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    addStringField("name",30);
    addField(newIntegerField("minEntryAge"));
    addField(newIntegerField("maxEntryAge"));
    addField(newBooleanField("useGroupAverage"));
    addField(newIntegerField("minAge"));
    addField(newIntegerField("maxAge"));
  }
}
