package net.valrario.util;

/**
 * Marks a class that prints status lines to a log.
 */
public interface StatusLogger {
}
