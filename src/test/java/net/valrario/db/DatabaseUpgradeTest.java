/*
 * Checks that DatabaseUpgrade in check mode only reports how the database differs from a declared
 * schema, and that in upgrade mode it makes the changes, after which neither mode reports
 * anything. Messages are caught by overriding println, and the schema is declared call by call in
 * upgrade.
 */
package net.valrario.db;

import static org.junit.Assert.*;

import java.sql.Types;
import java.util.Vector;

import org.junit.Test;

public class DatabaseUpgradeTest extends DatabaseTestBase {

  /** Run the schema of two tables, Teams and People with a key to Teams; return the messages. */
  private Vector upgrade(boolean check) {
    // Final so the anonymous subclass below can add to it.
    final Vector msgs=new Vector();
    // check true only reports the differences; false applies them.
    DatabaseUpgrade u=new DatabaseUpgrade(app,dbh,check) {
      public void println(String msg) {
        msgs.addElement(msg);
      }
    };
    u.addTable("Teams");
    u.addColumn("Teams","id",Types.VARCHAR,10,null);
    u.setPrimaryKey("Teams","id");
    u.addColumn("Teams","size",Types.INTEGER,10,new Integer(3));
    u.addTable("People");
    u.addColumn("People","id",Types.VARCHAR,10,null);
    u.setPrimaryKey("People","id");
    u.addColumn("People","teamId",Types.VARCHAR,10,null);
    u.addForeignKey("People","teamId","Teams","id");
    return msgs;
  }

  @Test
  public void checkReportsAndUpgradeCreates() {
    // Teams already exists with a row but without the size column or the primary key, so the
    // upgrade must alter a table that holds data.
    dbh.executeUpdate("CREATE TABLE Teams (id VARCHAR(10))");
    dbh.executeUpdate("INSERT INTO Teams (id) VALUES ('T1')");

    Vector msgs=upgrade(true);
    assertTrue(msgs.toString(),msgs.contains("Missing column Teams.size"));
    assertTrue(msgs.contains("Missing primary key Teams(id)"));
    assertTrue(msgs.contains("Missing table People"));
    assertTrue(msgs.contains("Missing foreign key People(teamId) to Teams(id)"));
    // A fresh check-mode instance confirms the check run did not create People.
    assertFalse(new DatabaseUpgrade(app,dbh,true).tableExists("People"));
    // Vector.equals compares elements in order, so a second check must give exactly the same
    // messages.
    assertEquals(msgs,upgrade(true)); //nothing was changed

    msgs=upgrade(false);
    assertTrue(msgs.toString(),msgs.contains("Adding table People"));
    // After one upgrade, both a check and another upgrade find nothing to report.
    assertEquals(0,upgrade(true).size());
    assertEquals(0,upgrade(false).size());
    // The row that existed before size was added gets its default 3.
    assertEquals(3,dbh.getInt("Teams","size","id='T1'")); //default for old rows
    dbh.executeUpdate("INSERT INTO People (id,teamId) VALUES ('P1','T1')");
    try {
      // T9 is not a Teams id, so the new foreign key must reject this row.
      dbh.executeUpdate("INSERT INTO People (id,teamId) VALUES ('P2','T9')");
      fail("foreign key not enforced");
    } catch (RuntimeException ex) {
    }
    try {
      dbh.executeUpdate("INSERT INTO Teams (id) VALUES ('T1')");
      fail("primary key not enforced");
    } catch (RuntimeException ex) {
    }
  }
}
