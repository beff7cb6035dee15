/*
 * Defines the test table Things: a primary-key string id whose new values start from the root "T",
 * a required name, and an integer size.
 */
package net.valrario.dbgui;

/** A small EditModule for the tests: table Things (id, name, size). */
public class ThingsModule extends EditModule {

  public String getTableName() {
    return "Things";
  }

  public String getEditTabName() {
    return "Things";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  public String getIdRoot() {
    return "T";
  }

  protected void addFields() {
    FieldString id=newStringField("id",10);
    id.setPrimaryKey();
    addField(id);
    FieldString name=newStringField("name",30);
    name.setRequired(true);
    addField(name);
    addField(newIntegerField("size"));
  }
}
