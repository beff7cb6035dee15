package net.valrario.racer;

import java.sql.Types;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.FieldFkeyMaster;
import net.valrario.dbgui.FieldFkeyPart;

/**
 * The eventId key of a module, entered as the meetId and number of the event. The parts are
 * fields of Events, read through the key's join of Events, named Events_eventId.
 */
public class EventIdFields {

  /** The name of the join of Events that the parts are read from. */
  static final String ALIAS="Events_eventId";

  protected EditModule module;
  protected Part meetIdField;
  public FieldFkeyPart numberField;

  public EventIdFields(EditModule module) {
    this.module=module;
  }

  /** Add the eventId key field; call this before adding its parts. */
  public void addIdField() {
    FieldFkeyMaster idField=new FieldFkeyMaster(module.getFields(),module.getTableName(),"eventId",
        Types.VARCHAR,10) {
      protected String[] getPartNames() {
        return new String[] {"meetId","number"};
      }
      protected FieldFkeyPart[] getPartFields() {
        return new FieldFkeyPart[] {meetIdField,numberField};
      }
      protected String getErrorResourcePrefix() {
        return "module.EventIdFields.error.";
      }
    };
    idField.setForeignKey("Events","id");
    module.addField(idField);
  }

  /** Add the meet part, chosen from Meets. */
  public void addMeetIdField() {
    meetIdField=new Part("meetId",Types.VARCHAR,10);
    meetIdField.setForeignKey("Meets","id");
  }

  /** Add the event number part. */
  public void addNumberField() {
    numberField=new Part("number",Types.INTEGER,5);
  }

  /** Reload the meets to choose from. */
  public void updateForeignKeyChoices() {
    meetIdField.updateForeignKeyChoices();
  }

  /** A part of the key: a field of Events, not a column of the module's table. */
  protected class Part extends FieldFkeyPart {
    Part(String name, int dataType, int width) {
      super(module.getFields(),"Events",name,dataType,width);
      setAsTable(ALIAS);
      setColumn(null);
      module.addField(this);
    }
    /** Declared here so that EventIdFields may call it. */
    protected void updateForeignKeyChoices() {
      super.updateForeignKeyChoices();
    }
  }
}
