/*
 * Checks DatabaseHelper's single-value lookups, row reads, updates and import-row status on a
 * table holding one row, L1 with lane 3, which is created again before each test on the fresh
 * database from DatabaseTestBase. The tests cover both the no-match paths and the normal ones.
 */
package net.valrario.db;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import net.valrario.util.Items;

/** DatabaseHelper against an embedded Mckoi database made in a temp folder. */
public class DatabaseHelperTest extends DatabaseTestBase {

  @Before
  public void createTable() {
    dbh.executeUpdate("CREATE TABLE Lanes (id VARCHAR(10), lane INTEGER, PRIMARY KEY (id))");
    dbh.executeUpdate("INSERT INTO Lanes (id,lane) VALUES ('L1',3)");
  }

  @Test
  public void noMatchingRow() {
    String none=dbh.toEq("id","L9");
    // The test expects -1 from getInt when no row matches, but 0 for count(*), because an SQL
    // aggregate still returns one row.
    assertEquals(-1,dbh.getInt("Lanes","lane",none));
    assertEquals(0,dbh.getInt("Lanes","count(*)",none));
    try {
      // Both getRow and update must throw DatabaseNoMatchException when the condition matches
      // nothing.
      dbh.getRow("Lanes",new String[] {"lane"},none);
      fail("getRow matched no row");
    } catch (DatabaseNoMatchException ex) {
    }
    try {
      dbh.update("Lanes","lane",null,none);
      fail("update matched no row");
    } catch (DatabaseNoMatchException ex) {
    }
    dbh.update("Lanes","lane",new Integer(5),dbh.toEq("id","L1"));
    assertEquals(5,dbh.getInt("Lanes","lane",dbh.toEq("id","L1")));
  }

  @Test
  public void getRowsWithNullAndRawColumns() {
    // A null column gives a null cell and a column starting with '+' is used as raw SQL, here two
    // expressions, so one row has 4 cells: "L1", null, 3 and 3+1=4.
    String[] cols={"id",null,"+lane, lane+1"};
    Object[][] rows=dbh.getRows("Lanes",cols,null,"id");
    assertEquals(1,rows.length);
    assertEquals(4,rows[0].length);
    assertEquals("L1",rows[0][0]);
    assertNull(rows[0][1]);
    assertEquals(3,((Number)rows[0][2]).intValue());
    assertEquals(4,((Number)rows[0][3]).intValue());
  }

  @Test
  public void importRowStatus() {
    Items row=new Items();
    row.addItem("id","L2");
    row.addItem("lane",new Integer(1));
    // The codes this test expects: 3 while key L2 is not stored, 1 once the stored row is equal, 2
    // when the key matches but lane differs, 4 once the key column is removed.
    assertEquals(3,dbh.getRowStatus("Lanes",row));
    dbh.insert("Lanes",row);
    assertEquals(1,dbh.getRowStatus("Lanes",row));
    row.setValue("lane",new Integer(2));
    assertEquals(2,dbh.getRowStatus("Lanes",row));
    // The differences list holds the stored value of each differing column, here the old lane 1,
    // not the new 2.
    assertEquals("{lane=1}",dbh.getRowDifferences("Lanes",row).toString());
    dbh.update("Lanes",row);
    assertEquals(1,dbh.getRowStatus("Lanes",row));
    row.removeItem("id");
    assertEquals(4,dbh.getRowStatus("Lanes",row));
  }

}
