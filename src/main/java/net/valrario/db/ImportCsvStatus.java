package net.valrario.db;

/**
 * The outcome of a CSV upload: the row counts, and the error text
 * (null when the upload succeeded).
 */
public class ImportCsvStatus {

  public String errors;
  public int deleteCount;
  public int insertCount;
  public int updateCount;
  public int unchangedCount;

}
