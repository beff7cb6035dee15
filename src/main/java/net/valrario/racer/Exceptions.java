package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The Exceptions table: why a lane has no result; the short name SCR is a scratch. */
public class Exceptions extends EditModule {

  public String getTableName() {
    return "Exceptions";
  }

  public String getEditTabName() {
    return "Exceptions";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    addStringField("shortName",10);
  }
}
