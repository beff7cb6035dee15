/*
 * Tests the per-person entries editor on a small hand-made schema. The model lists the events of
 * meet M1 for person P1 and saves its differences against a clone. The dialog is driven from the
 * test thread: runDialog shows it later on the event thread, polls until a JDialog is showing,
 * then clicks buttons found by text prefix or fires the option pane's ESCAPE action. It then waits
 * for the result of show. entriesOfP1 renders P1's entries as event:group:alternate strings sorted
 * by event, so each step's database state compares as one string.
 */
package net.valrario.racer;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.valrario.db.DatabaseTestBase;
import net.valrario.dbgui.Top;

import org.junit.Before;
import org.junit.Test;

/** PersonEntriesModel and PersonEntriesDialog on a meet M1 with events 1-3 and person P1. */
public class PersonEntriesTest extends DatabaseTestBase {

  @Before
  public void createMeet() {
    // V9 belongs to M2 and must not appear among M1's three rows. P2's relay entry ID1 shows that
    // saving P1 leaves other people's entries alone, and P1 starts entered only in V3.
    String[] sql={
      "CREATE TABLE Meets (id VARCHAR(10), name VARCHAR(30), PRIMARY KEY (id))",
      "CREATE TABLE Teams (id VARCHAR(10), shortName VARCHAR(10), PRIMARY KEY (id))",
      "CREATE TABLE People (id VARCHAR(10), firstName VARCHAR(20), lastName VARCHAR(20),"+
        " teamId VARCHAR(10), PRIMARY KEY (id))",
      "CREATE TABLE Competitions (id VARCHAR(10), name VARCHAR(20), groupSize INTEGER,"+
        " PRIMARY KEY (id))",
      "CREATE TABLE Levels (id VARCHAR(10), name VARCHAR(20), PRIMARY KEY (id))",
      "CREATE TABLE Genders (id VARCHAR(10), name VARCHAR(20), PRIMARY KEY (id))",
      "CREATE TABLE Events (id VARCHAR(10), meetId VARCHAR(10), number INTEGER,"+
        " name VARCHAR(30), competitionId VARCHAR(10), levelId VARCHAR(10),"+
        " genderId VARCHAR(10), PRIMARY KEY (id))",
      "CREATE TABLE Entries (id VARCHAR(10), personId VARCHAR(10), eventId VARCHAR(10),"+
        " group VARCHAR(10), alternate BOOLEAN, scratched BOOLEAN, PRIMARY KEY (id))",
      "CREATE TABLE Lanes (id VARCHAR(10), entryId VARCHAR(10), PRIMARY KEY (id))",
      "INSERT INTO Meets VALUES ('M1','Spring meet'),('M2','Fall meet')",
      "INSERT INTO Teams VALUES ('T1','Owls')",
      "INSERT INTO People VALUES ('P1','Ann','Lee','T1'),('P2','Bo','Kim','T1')",
      "INSERT INTO Competitions VALUES ('C1','Sprint',0),('C2','Relay',4)",
      "INSERT INTO Levels VALUES ('L1','Junior')",
      "INSERT INTO Genders VALUES ('F','Girls'),('M','Boys')",
      "INSERT INTO Events VALUES ('V1','M1',1,NULL,'C1','L1','F'),"+
        "('V2','M1',2,NULL,'C2','L1','F'),('V3','M1',3,'Dash','C1','L1','M'),"+
        "('V9','M2',1,NULL,'C1','L1','F')",
      "INSERT INTO Entries VALUES ('ID1','P2','V2','A',false,NULL),('X1','P1','V3',NULL,false,NULL)"
    };
    for (int i=0; i<sql.length; i++)
      dbh.executeUpdate(sql[i]);
  }

  private String entriesOfP1() {
    // COALESCE shows a null group as a dash; rows are sorted by eventId.
    String[] s=dbh.getStrings("Entries","CONCAT(eventId,':',COALESCE(group,'-'),':',alternate)",
        dbh.toEq("personId","P1"),"eventId");
    StringBuffer sb=new StringBuffer();
    for (int i=0; i<s.length; i++)
      sb.append(s[i]).append(' ');
    // Trim drops the trailing space, so no entries give an empty string.
    return sb.toString().trim();
  }

  @Test
  public void saveChangesWritesTheDifferencesFromTheClone() {
    // Going by the checks below, rows 0, 1 and 2 are V1, V2 and V3, and row 2 starts entered.
    PersonEntriesModel m=new PersonEntriesModel(app,"M1","P1");
    assertEquals(3,m.getRowCount());
    // The clone keeps the loaded state; edits to m leave it unchanged, and saveChanges diffs
    // against it.
    PersonEntriesModel orig=m.cloneModel();
    m.setEntered(0,true);
    m.setEntered(1,true);
    // Saved trimmed, as the stored A shows.
    m.setGroup(1," A ");
    m.setAlternate(1,true);
    m.setEntered(2,false);
    assertFalse(orig.isEntered(0) || orig.isAlternate(1) || orig.getGroup(1)!=null);
    assertTrue(orig.isEntered(2));
    // With V1 entered and V2 entered as an alternate, the counts come out 1 and 1, so the
    // alternate row is not counted as entered.
    assertEquals(1,m.getEnteredCount());
    assertEquals(1,m.getAlternateCount());
    // V1 and V2 are added and V3's entry is deleted.
    assertEquals("Entries saved: 2 added, 1 removed, 0 changed",m.saveChanges(orig));
    assertEquals("V1:-:false V2:A:true",entriesOfP1());
    assertEquals(2,dbh.getInt("Entries","count(*)",dbh.toEq("personId","P1")));

    m=new PersonEntriesModel(app,"M1","P1");
    orig=m.cloneModel();
    m.setAlternate(1,false);
    // The empty group is saved as null, which shows as a dash, and the edit counts as one change
    // to the existing V2 entry.
    m.setGroup(1,"");
    assertEquals("Entries saved: 0 added, 0 removed, 1 changed",m.saveChanges(orig));
    assertEquals("V1:-:false V2:-:false",entriesOfP1());
    // P2's entry keeps its id after P1's saves.
    assertEquals("ID1",dbh.getString("Entries","id",dbh.toEq("personId","P2")));
  }

  @Test
  public void dialogOkSavesToggledEventsAndCancelKeepsEntries() throws Exception {
    // Top is built on the event thread; the array lets the Runnable hand it back.
    final Top[] top={null};
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        top[0]=new Top(app);
      }
    });
    // OK and Cancel texts are read from UIManager, so findButton matches the option pane's own
    // labels.
    String ok=UIManager.getString("OptionPane.okButtonText");
    String cancel=UIManager.getString("OptionPane.cancelButtonText");
    // Buttons #1 and #2 toggle V1 and V2 on, P1 already being in V3, so OK adds two entries.
    assertEquals("Entries saved: 2 added, 0 removed, 0 changed",
        runDialog(top[0],new String[] {"#1","#2",ok}));
    assertEquals("V1:-:false V2:-:false V3:-:false",entriesOfP1());
    // Cancel and ESCAPE both return an empty string and change nothing.
    assertEquals("",runDialog(top[0],new String[] {"#1","#3",cancel}));
    assertEquals("V1:-:false V2:-:false V3:-:false",entriesOfP1());
    assertEquals("",runDialog(top[0],new String[] {"#1","#3","ESCAPE"}));
    assertEquals("V1:-:false V2:-:false V3:-:false",entriesOfP1());
    // A lane holding P1's V3 entry X1 blocks removing it: OK saves nothing and names the event,
    // and the entries stay.
    dbh.executeUpdate("INSERT INTO Lanes VALUES ('L1','X1')");
    assertEquals("Nothing saved: lanes hold the entries of events 3 Dash",
        runDialog(top[0],new String[] {"#1","#3",ok}));
    assertEquals("V1:-:false V2:-:false V3:-:false",entriesOfP1());
  }

  /**
   * Show the dialog, click the buttons whose text starts with the labels, or press the key
   * ESCAPE, return show's result.
   */
  private String runDialog(final Top top, String[] labels) throws Exception {
    // Null until show returns on the event thread.
    final String[] result={null};
    // invokeLater, because show keeps the dialog open until a button closes it, and the test
    // thread must stay free to press one.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        result[0]=new PersonEntriesDialog(top,"M1","P1").show();
      }
    });
    JDialog dlg=null;
    // Polls every 50 ms until a JDialog shows; this loop has no limit of its own.
    while (dlg==null) {
      Thread.sleep(50);
      Window[] w=Window.getWindows();
      for (int i=0; i<w.length; i++) {
        if (w[i] instanceof JDialog && w[i].isShowing())
          dlg=(JDialog)w[i];
      }
    }
    for (int i=0; i<labels.length; i++) {
      final AbstractButton b=findButton(dlg.getContentPane(),labels[i]);
      // Component 0 of the content pane is taken as the option pane whose ESCAPE binding is used.
      final JComponent op=(JComponent)dlg.getContentPane().getComponent(0);
      // Each click runs and finishes on the event thread before the next button is looked up.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          if (b!=null)
            b.doClick();
          else  //ESCAPE: what the key's binding in the option pane does
            op.getActionMap().get(op.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .get(KeyStroke.getKeyStroke("ESCAPE")))
                .actionPerformed(new ActionEvent(op,ActionEvent.ACTION_PERFORMED,null));
        }
      });
    }
    // Waits for show to return after the last click, then checks the dialog was disposed.
    while (result[0]==null)
      Thread.sleep(50);
    assertFalse(dlg.isDisplayable());
    return result[0];
  }

  /**
   * Depth-first search by text prefix; it returns the first match, or null, which runDialog treats
   * as ESCAPE.
   */
  private AbstractButton findButton(Container c, String label) {
    Component[] cs=c.getComponents();
    for (int i=0; i<cs.length; i++) {
      if (cs[i] instanceof AbstractButton && ((AbstractButton)cs[i]).getText().startsWith(label))
        return (AbstractButton)cs[i];
      if (cs[i] instanceof Container) {
        AbstractButton b=findButton((Container)cs[i],label);
        if (b!=null)
          return b;
      }
    }
    return null;
  }

}
