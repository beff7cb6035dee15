package net.valrario.racer;

/** Told when a row of a PersonEntriesModel changes. */
public interface PersonEntriesListener {

  public void personEntriesChanged(PersonEntriesEvent ev);

}
