/*
 * Declares the Registrations module: its table and tab name, a single id key, and its columns.
 * Registration reads and writes these same columns, and gets the id of a new row from this
 * module's generateUniqueId.
 */
package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The Registrations table: a person in a meet, with the amounts and the waiver. */
public class Registrations extends EditModule {

  public String getTableName() {
    return "Registrations";
  }

  public String getEditTabName() {
    return "Registrations";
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
    f=newStringField("meetId",10);
    f.setForeignKey("Meets","id");
    addField(f);
    // The four amounts are integers; Registration adds the surcharge to the charge and the
    // discount to the amount paid.
    addField(newIntegerField("amountCharged"));
    addField(newIntegerField("amountPaid"));
    addField(newIntegerField("discount"));
    addField(newIntegerField("surcharge"));
    addField(newBooleanField("waiverSigned"));
  }
}
