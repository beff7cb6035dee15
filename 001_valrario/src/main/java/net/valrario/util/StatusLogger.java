package net.valrario.util;

/**
 * Marks a class that prints status lines to a log.
 */
public interface StatusLogger {

  /** Print a status line to the log. */
  public void println(String msg);

}
