package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The Genders table; the id X marks events open to any gender. */
public class Genders extends EditModule {

  public String getTableName() {
    return "Genders";
  }

  public String getEditTabName() {
    return "Genders";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    addStringField("name",30);
  }
}
