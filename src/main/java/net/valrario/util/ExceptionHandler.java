package net.valrario.util;

/**
 * Receives the calls around an action, and the Exception that an action throws.
 *
 * beforeAction is called just before the action and afterAction just after it;
 * afterAction is skipped if beforeAction or the action throws, and the Exception
 * goes to handleException instead.
 */
public interface ExceptionHandler {

  public void beforeAction(Object source);

  public void afterAction(Object source);

  public void handleException(Object source, Exception ex);

}
