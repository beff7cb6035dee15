/*
 * Declares the Events table to the edit framework: a string id key, a meet chosen from Meets, the
 * event number and name, then its competition, level, gender and area, each chosen by id from its
 * own table, and finally a scratched flag and the progression fields.
 */
package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The Events table: an event of a meet, what it is, where it runs, its progression. */
public class Events extends EditModule {

  public String getTableName() {
    return "Events";
  }

  public String getEditTabName() {
    return "Events";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    f=newStringField("meetId",10);
    f.setForeignKey("Meets","id");
    addField(f);
    addField(newIntegerField("number"));
    addStringField("name",30);
    f=newStringField("competitionId",10);
    f.setForeignKey("Competitions","id");
    addField(f);
    f=newStringField("levelId",10);
    f.setForeignKey("Levels","id");
    addField(f);
    f=newStringField("genderId",10);
    f.setForeignKey("Genders","id");
    addField(f);
    f=newStringField("areaId",10);
    f.setForeignKey("Areas","id");
    addField(f);
    addField(newBooleanField("scratched"));
    // progressionId has no foreign key; Progression.getProgression uses it to look up the resource
    // progression.<id>.class, and returns null when no such resource is named.
    addStringField("progressionId",10);
    addStringField("progressionState",30);
  }
}
