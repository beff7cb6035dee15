package net.valrario.racer;

import java.util.EventObject;

/** A change of one event row of a PersonEntriesModel, the source. */
public class PersonEntriesEvent extends EventObject {

  protected int row;

  public PersonEntriesEvent(PersonEntriesModel source, int row) {
    super(source);
    this.row=row;
  }

  public int getRow() {
    return row;
  }

}
