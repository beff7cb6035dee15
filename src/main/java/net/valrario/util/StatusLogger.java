package net.valrario.util;

/**
 * Something that prints status lines to a log.
 */
public interface StatusLogger {

  /** Print a status line to the log. */
  public void println(String msg);

}
