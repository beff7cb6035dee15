/*
 * Declares the Challenges table to the edit framework: its name, its edit tab, and a single field,
 * a ten-wide string id that is the primary key.
 */
package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The Challenges table: the challenge a team is in. */
public class Challenges extends EditModule {

  public String getTableName() {
    return "Challenges";
  }

  public String getEditTabName() {
    return "Challenges";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
  }
}
