package net.valrario.util;

/**
 * An unchecked exception that wraps a cause, optionally adding more
 * information in front of the cause's message.
 */
public class MoreException extends RuntimeException {

  /** The message is that of the cause. */
  public MoreException(Throwable cause) {
    super(causeMessage(cause),cause);
  }

  /** The message is moreInfo, a colon and the cause's message. */
  public MoreException(Throwable cause, String moreInfo) {
    super(moreInfo+": "+causeMessage(cause),cause);
  }

  /** A cause without a message is described by its toString. */
  private static String causeMessage(Throwable cause) {
    String msg=cause.getMessage();
    return (msg==null)?cause.toString():msg;
  }

}
