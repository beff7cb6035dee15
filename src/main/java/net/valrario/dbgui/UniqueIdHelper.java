package net.valrario.dbgui;

import net.valrario.db.DatabaseHelper;

/**
 * Makes ids unique in a table by raising their numeric suffix until no row has the id,
 * e.g. "ID1" becomes "ID2" if that is free; an id without digits gets "2" appended.
 */
public class UniqueIdHelper {

  protected DatabaseHelper dbh;
  protected String table;

  public UniqueIdHelper(DatabaseHelper dbh, String table) {
    this.dbh=dbh;
    this.table=table;
  }

  /** Return an id made from id that no row of the table has. */
  public String uniqueId(String id) {
    int i=id.length();
    while (i>0 && Character.isDigit(id.charAt(i-1)))
      i--;
    String root=id.substring(0,i);
    int n=(i<id.length())?Integer.parseInt(id.substring(i)):1;
    String newId;
    do {
      n++;
      newId=root+n;
    } while (dbh.rowExistsById(table,newId));
    return newId;
  }
}
