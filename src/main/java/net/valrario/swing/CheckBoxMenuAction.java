package net.valrario.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

import net.valrario.util.ExceptionHandler;
import net.valrario.util.ResourceSource;

/**
 * A bridge between the JCheckBoxMenuItem and the action that it causes.
 *
 * If an ExceptionHandler is set, its beforeAction will be called just
 * before the action is called and afterAction will be called after it.
 */
public class CheckBoxMenuAction extends JCheckBoxMenuItem
  implements ActionListener {

  protected ExceptionHandler exceptionHandler;

  public CheckBoxMenuAction(ResourceSource resourceSource, String resourcePrefix,
			ExceptionHandler exceptionHandler) {
    // The label comes from the resource "<prefix>.label".
    this(resourceSource.getResourceString(resourcePrefix+".label"));
    final String tipName=resourcePrefix+".toolTip";
    String tip=resourceSource.getResourceString(tipName);
    // A tip that is null or equal to its key name counts as missing.
    if (tip!=null && !tip.equals(tipName))
      setToolTipText(tip);
    setExceptionHandler(exceptionHandler);
  }

  public CheckBoxMenuAction(String label) {
    super(label);
    // Registers itself, so each selection reaches actionPerformed.
    addActionListener(this);		//activate when the button is pressed
  }

  public void setExceptionHandler(ExceptionHandler exceptionHandler) {
    this.exceptionHandler=exceptionHandler;
  }

  /** Called when the button is pressed. */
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
