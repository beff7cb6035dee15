/*
 * Declares the Lanes table to the edit framework. Each row ties a race in Races to an entry in
 * Entries, and holds a lane number, a duration result, two places and a float score.
 */
package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The Lanes table: an entry in a race, with its lane, result, places and score. */
public class Lanes extends EditModule {

  public String getTableName() {
    return "Lanes";
  }

  public String getEditTabName() {
    return "Lanes";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    f=newStringField("raceId",10);
    f.setForeignKey("Races","id");
    addField(f);
    f=newStringField("entryId",10);
    f.setForeignKey("Entries","id");
    addField(f);
    addField(newIntegerField("lane"));
    addField(newDurationField("result"));
    addField(newIntegerField("place"));
    addField(newIntegerField("scorePlace"));
    addField(newFloatField("score"));
    // This refers to Exceptions, which records why a lane has no result. Separately,
    // PersonEntriesModel.saveChanges will not delete an entry while any Lanes row still names it.
    f=newStringField("exceptionId",10);
    f.setForeignKey("Exceptions","id");
    addField(f);
  }
}
