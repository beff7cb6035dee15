package net.valrario.util;

/**
 * Thrown when recursive processing goes too deep. The message can be
 * changed so each level can add its part of the chain.
 */
public class RecursionLimitException extends RuntimeException {

  private String message;

  public RecursionLimitException(String message) {
    this.message=message;
  }

  public void setMessage(String message) {
    this.message=message;
  }

  public String getMessage() {
    return message;
  }

}
