/*
 * Round-trips a database through text: rows covering every column type are inserted, written by
 * Export, the tables emptied, and the text read back by Import. The restored rows must equal the
 * originals and a second export must give the same text. Teams is written before People so that on
 * import each referenced team exists before the rows pointing at it.
 */
package net.valrario.db;

import static org.junit.Assert.*;

import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;

import net.valrario.util.Items;

import org.junit.Test;

public class ExportTest extends DatabaseTestBase {

  /**
   * ORDER BY id makes the row order, and so the exported text, the same every time, which the
   * final text comparison needs.
   */
  private static final String TEAMS="SELECT id,name,size,score,active,begins,clock,since FROM Teams ORDER BY id";
  private static final String PEOPLE="SELECT id,teamId FROM People ORDER BY id";

  /**
   * Export is driven in order: open, app info, type, then one table per query, then close; each
   * ResultSet is closed after its table is written.
   */
  private String export() {
    StringWriter sw=new StringWriter();
    Export export=new Export();
    export.open(new PrintWriter(sw));
    export.writeAppInfo("Test");
    export.writeType("database");
    String[] sqls={TEAMS,PEOPLE};
    String[] tables={"Teams","People"};
    for (int i=0; i<sqls.length; i++) {
      ResultSet rs=dbh.executeQuery(sqls[i]);
      export.export(tables[i],rs);
      dbh.closeResultSet(rs);
    }
    export.close();
    return sw.toString();
  }

  @Test
  public void exportThenImportRestoresRows() throws Exception {
    dbh.executeUpdate("CREATE TABLE Teams (id VARCHAR(10) PRIMARY KEY, name VARCHAR(40),"+
      " size INTEGER, score FLOAT, active BOOLEAN, begins TIMESTAMP, clock TIME, since DATE)");
    dbh.executeUpdate("CREATE TABLE People (id VARCHAR(10) PRIMARY KEY, teamId VARCHAR(10),"+
      " FOREIGN KEY (teamId) REFERENCES Teams (id))");
    String[] names={"id","name","size","score","active","begins","clock","since"};
    // T1's name holds a quote, comma, braces, backslash, apostrophe and newline to test escaping;
    // T2's name is the word "null", which must stay apart from SQL NULL; T3's score and T1's
    // half-second timestamp test that numbers and times keep their precision.
    Object[][] teams={
      {"T1","Say \"hi\", {x} \\ it's\nnew",new Integer(7),new Double(2.5),Boolean.TRUE,
        Timestamp.valueOf("2024-02-03 10:11:12.5"),Time.valueOf("09:08:07"),
        java.sql.Date.valueOf("2024-05-06")},
      {"T2","null",null,null,Boolean.FALSE,null,null,null},
      {"T3","Fine",null,new Double(1234.56789),null,null,null,null},
    };
    for (int i=0; i<teams.length; i++) {
      Items items=new Items();
      for (int c=0; c<names.length; c++)
        items.addItem(names[c],teams[i][c]);
      dbh.insert("Teams",items);
    }
    dbh.executeUpdate("INSERT INTO People (id,teamId) VALUES ('P1','T1')");
    dbh.executeUpdate("INSERT INTO People (id,teamId) VALUES ('P2',NULL)");
    // The rows as stored are read before exporting, to compare with the rows after import.
    Object[][] teamRows=dbh.getRows(TEAMS);
    Object[][] peopleRows=dbh.getRows(PEOPLE);

    String text=export();
    // The text opens with the version, app info and type lines, then each table's name and column
    // list.
    assertTrue(text,text.startsWith("!exportVersion 1\n!appInfo Test\n!type database\n"+
      "!table Teams\n!columns id,name,size,score,active,begins,clock,since\n"));
    // People is emptied first because its rows refer to Teams.
    dbh.executeUpdate("DELETE FROM People");
    dbh.executeUpdate("DELETE FROM Teams");
    Import imp=new Import(dbh,app);
    imp.open(new LineNumberReader(new StringReader(text)));
    imp.importData();
    imp.close();

    assertArrayEquals(teamRows,dbh.getRows(TEAMS));
    assertArrayEquals(peopleRows,dbh.getRows(PEOPLE));
    // Exporting the restored data must reproduce the first text exactly.
    assertEquals(text,export());
  }
}
