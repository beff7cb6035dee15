package net.valrario.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import net.valrario.util.ExceptionHandler;
import net.valrario.util.ResourceSource;

/**
 * A bridge between the JMenuItem and the action that it causes.
 *
 * If an ExceptionHandler is set, its beforeAction will be called just
 * before the action is called and afterAction will be called after it.
 */
public class MenuAction extends JMenuItem
  implements ActionListener {

  protected ExceptionHandler exceptionHandler;

  public MenuAction(ResourceSource resourceSource, String resourcePrefix,
			ExceptionHandler exceptionHandler) {
    // The label comes from the resource "<prefix>.label".
    super(resourceSource.getResourceString(resourcePrefix+".label"));
    final String tipName=resourcePrefix+".toolTip";
    String tip=resourceSource.getResourceString(tipName);
    // A tip that is null or equal to its key name counts as missing.
    if (tip!=null && !tip.equals(tipName))
      setToolTipText(tip);
    this.exceptionHandler=exceptionHandler;
    addActionListener(this);		//activate when the item is chosen
  }

  /** Called when the menu item is chosen. */
  public void actionPerformed(ActionEvent ev) {
    if (exceptionHandler==null) {
	action();
    } else {
      // afterAction is skipped if beforeAction or action throws. The Exception goes to
      // handleException instead.
      try {
	exceptionHandler.beforeAction(this);
	action();
	exceptionHandler.afterAction(this);
      } catch (Exception ex) {
        exceptionHandler.handleException(this,ex);
      }
    }
  }

  /** You may OVERRIDE this method. */
  public void action() {}

}
