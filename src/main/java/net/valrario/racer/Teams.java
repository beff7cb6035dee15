/*
 * Declares the Teams module to the edit framework: its table and tab name, a single id key, and
 * columns for the names, team number, nonScoring flag and challenge.
 */
package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The Teams table: a team's names and number, whether it scores, its challenge. */
public class Teams extends EditModule {

  public String getTableName() {
    return "Teams";
  }

  public String getEditTabName() {
    return "Teams";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    addStringField("name",30);
    addStringField("shortName",10);
    addField(newIntegerField("number"));
    addField(newBooleanField("nonScoring"));
    // challengeId refers to a row of Challenges by its id.
    f=newStringField("challengeId",10);
    f.setForeignKey("Challenges","id");
    addField(f);
  }
}
