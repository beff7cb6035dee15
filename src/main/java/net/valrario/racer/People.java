/*
 * Declares the People table to the edit framework: first and last name, a team and a gender chosen
 * from Teams and Genders, a birthday, and phone and membership details with their expiration.
 */
package net.valrario.racer;

import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;

/** The People table: a person's names, team, gender, birthday, membership and web login. */
public class People extends EditModule {

  public String getTableName() {
    return "People";
  }

  public String getEditTabName() {
    return "People";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    // Entries.personId points at this id, and PersonEntriesModel loads and saves a person's
    // entries by it.
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    addStringField("firstName",20);
    addStringField("lastName",20);
    f=newStringField("teamId",10);
    f.setForeignKey("Teams","id");
    addField(f);
    f=newStringField("genderId",10);
    f.setForeignKey("Genders","id");
    addField(f);
    addField(newDateSpecField("birthday"));
    addStringField("phone",20);
    addStringField("membership",20);
    addField(newDateSpecField("membershipExpiration"));
    // The remaining fields are a teamEdit flag, an email address and a web password.
    addField(newBooleanField("teamEdit"));
    addStringField("email",40);
    addStringField("webPassword",20);
  }
}
