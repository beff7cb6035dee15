package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/**
 * The Entries table: a person in an event, the event given by its meet and number; group
 * names a group within the event, blank for an individual entry.
 */
public class Entries extends EditModule {

  public String getTableName() {
    return "Entries";
  }

  public String getEditTabName() {
    return "Entries";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    f=newStringField("personId",10);
    f.setForeignKey("People","id");
    addField(f);
    EventIdFields eventIdFields=new EventIdFields(this);
    eventIdFields.addIdField();
    eventIdFields.addMeetIdField();
    eventIdFields.addNumberField();
    addStringField("group",10);
    addField(newBooleanField("alternate"));
    addField(newBooleanField("scratched"));
  }
}
