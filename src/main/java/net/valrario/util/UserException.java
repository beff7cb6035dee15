package net.valrario.util;

/**
 * An error to show to the user as a plain message, without a stack trace.
 */
public class UserException extends RuntimeException {

  public UserException(String msg) {
    super(msg);
  }

}
