package net.valrario.dbgui;

/** Told when the tab holding it is selected or left. */
public interface TabSelectListener {

  public void tabSelected();

  public void tabDeselected();

}
