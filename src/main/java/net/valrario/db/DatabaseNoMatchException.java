package net.valrario.db;

/**
 * Thrown by DatabaseHelper when no row matches a read or an update
 * that needs one.
 */
public class DatabaseNoMatchException extends RuntimeException {

  public DatabaseNoMatchException(String message) {
    super(message);
  }

}
