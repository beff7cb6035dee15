package net.valrario.dbgui;

/**
 * The modes of the fields of a table, as passed to Field.setMode and Fields.setMode. Mode 0, the
 * start mode, edits no record.
 */
public interface FieldModes {

  /** Editing a new record, not yet in the database. */
  public static final int NEW_MODE=1;

  /** Editing a record loaded from the database. */
  public static final int EDIT_MODE=2;

}
