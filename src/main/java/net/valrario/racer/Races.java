/*
 * Declares the Races module for the edit framework: the table and tab name, a single id key, and
 * the columns built in addFields with their types, sizes and foreign keys.
 */
package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The Races table: a section of a round of an event, with its times and area. */
public class Races extends EditModule {

  public String getTableName() {
    return "Races";
  }

  public String getEditTabName() {
    return "Races";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    // Each foreign key names its table's id column, so eventId, stageId and areaId refer to rows
    // of Events, Stages and Areas.
    f=newStringField("eventId",10);
    f.setForeignKey("Events","id");
    addField(f);
    f=newStringField("stageId",10);
    f.setForeignKey("Stages","id");
    addField(f);
    addField(newIntegerField("round"));
    addField(newIntegerField("section"));
    addField(newIntegerField("number"));
    addField(newTimestampField("scheduledStart"));
    addField(newTimestampField("actualStart"));
    f=newStringField("areaId",10);
    f.setForeignKey("Areas","id");
    addField(f);
    addField(newBooleanField("scratched"));
  }
}
