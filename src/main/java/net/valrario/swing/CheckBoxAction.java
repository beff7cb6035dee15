package net.valrario.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import net.valrario.util.ExceptionHandler;
import net.valrario.util.ResourceSource;

/**
 * A bridge between the JCheckBox and the action that it causes.
 *
 * If an ExceptionHandler is set, its beforeAction will be called just
 * before the action is called and afterAction will be called after it.
 */
public class CheckBoxAction extends JCheckBox
  implements ActionListener {

  protected ExceptionHandler exceptionHandler;

  public CheckBoxAction(ResourceSource resourceSource, String resourcePrefix,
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

  public CheckBoxAction(String label) {
    super(label);
    // Registers itself, so each toggle reaches actionPerformed.
    addActionListener(this);		//activate when the button is pressed
  }

  public void setExceptionHandler(ExceptionHandler exceptionHandler) {
    this.exceptionHandler=exceptionHandler;
  }

  /** Called by the button when the button is pressed. */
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
