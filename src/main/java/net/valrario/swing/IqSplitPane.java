package net.valrario.swing;

import javax.swing.JSplitPane;

/** A JSplitPane made with just its orientation. */
public class IqSplitPane extends JSplitPane {

  /** @param orientation JSplitPane.VERTICAL_SPLIT or HORIZONTAL_SPLIT. */
  public IqSplitPane(int orientation) {
    super(orientation);
  }

}
