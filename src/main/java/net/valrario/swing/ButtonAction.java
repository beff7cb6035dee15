package net.valrario.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import net.valrario.util.ExceptionHandler;
import net.valrario.util.ResourceSource;

/**
 * A bridge between the JButton and the action that it causes.
 * The JButton knows how to paint itself, and this bridges to
 *    our notion of an "action" with a "method".
 * Both the action and the JButton need to know about each other,
 *    and using a ButtonAction subclass allows this to happen nicely.
 * If an ExceptionHandler is set, its beforeAction will be called just
 * before the action is called and afterAction will be called after it.
 */
public class ButtonAction extends JButton
  implements ActionListener {

  protected ExceptionHandler exceptionHandler;

  public ButtonAction(ResourceSource resourceSource, String resourcePrefix,
			ExceptionHandler exceptionHandler) {
    // The label comes from the resource "<prefix>.label".
    this(resourceSource.getResourceString(resourcePrefix+".label"));
    final String tipName=resourcePrefix+".toolTip";
    String tip=resourceSource.getResourceString(tipName);
    // A tip that is null or equal to its own key name counts as missing, and then no tooltip is
    // set.
    if (tip!=null && !tip.equals(tipName))
      setToolTipText(tip);
    setExceptionHandler(exceptionHandler);
  }

  public ButtonAction(String label) {
    super(label);			//display the label
    // The button listens to itself, so a press reaches actionPerformed and then action().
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
      // afterAction runs only if beforeAction and action both finish normally. Any Exception from
      // the three calls goes to handleException. Errors are not caught.
      try {
	exceptionHandler.beforeAction(this);
	action();
	exceptionHandler.afterAction(this);
      } catch (Exception ex) {
        exceptionHandler.handleException(this,ex);
      }
    }
  }

  /**
   * Subclasses override this to do the work; by default a press does nothing.
   */
  public void action() {}

}
