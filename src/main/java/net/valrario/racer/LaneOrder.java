package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The LaneOrder table: the order in which the lanes of an area are used. */
public class LaneOrder extends EditModule {

  public String getTableName() {
    return "LaneOrder";
  }

  public String getEditTabName() {
    return "LaneOrder";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    f=newStringField("areaId",10);
    f.setForeignKey("Areas","id");
    addField(f);
    addField(newIntegerField("lane"));
    addField(newIntegerField("order"));
  }
}
