package net.valrario.dbgui;

import javax.swing.JPanel;

/** A tab of the main window, belonging to a module. */
public class EditTab extends JPanel implements TabSelectListener {

  protected Module module;

  public EditTab(Module module) {
    this.module=module;
  }

  /** Build the contents of the tab; subclasses override this. */
  protected void init() {
  }

  /** Called when the tab is shown. */
  public void tabSelected() {
  }

  /** Called when another tab is shown instead. */
  public void tabDeselected() {
  }

  public Module getModule() {
    return module;
  }

}
