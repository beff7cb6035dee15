/*
 * Tests the Checks tab of RacerApp on a database made with -initDB and filled with one meet. Each
 * test changes rows with SQL, then presses check buttons and reads what the results browser shows.
 * Setup opens the app on a side thread, waits for doMainProcessing, and selects the Checks tab.
 * Results are compared as sorted sets of "value: reason" strings, so row order never matters.
 * Reason texts come from the resources, so the expected strings are built the same way. Menu
 * items, the file chooser and the help window are reached by walking the Swing tree with find.
 */
package net.valrario.racer;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.TreeSet;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import net.valrario.db.DatabaseHelper;
import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.GuiTestBase;
import net.valrario.dbgui.ResultSetBrowser;
import net.valrario.swing.ButtonAction;
import net.valrario.swing.MenuAction;

import org.junit.Before;
import org.junit.Test;

/**
 * The Checks tab of RacerApp, on a database made by -initDB and filled with a meet that passes
 * every check; each test plants faults. Needs a display.
 */
public class ChecksTest extends GuiTestBase {

  /**
   * V1 is a single 100 m for girls in level L1 (ages 8 to 12). V2 is a mixed relay in L2 with
   * group size 2, one alternate, and the group's average age. P1 and P3 form group A and P2 and P4
   * form group B, and each group shares one lane. The two races start at different times. P5 has
   * no birthday, entry or registration.
   */
  private static final String[] MEET={
    "INSERT INTO Meets (id,name,shortName,startDate,endDate,ageDate) VALUES"+
      " ('M1','Spring Meet','SPR','2026-05-01','2026-05-02','2026-01-01')",
    "INSERT INTO Teams (id,name,shortName) VALUES ('T1','Owls','OWL'),('T2','Hawks','HWK')",
    "INSERT INTO Genders (id,name) VALUES ('F','Girls'),('M','Boys'),('X','Mixed')",
    "INSERT INTO Levels (id,name,minEntryAge,maxEntryAge,useGroupAverage) VALUES"+
      " ('L1','Junior',8,12,false),('L2','Relay',8,12,true)",
    "INSERT INTO Competitions (id,name,groupSize,maxAlternates) VALUES ('C1','100 m',NULL,NULL),"+
      " ('C2','Relay',2,1)",
    "INSERT INTO Areas (id,name) VALUES ('A1','Pool')",
    "INSERT INTO Stages (id,name) VALUES ('S1','Heat')",
    "INSERT INTO Events (id,meetId,number,competitionId,levelId,genderId,areaId) VALUES"+
      " ('V1','M1',1,'C1','L1','F','A1'),('V2','M1',2,'C2','L2','X','A1')",
    "INSERT INTO People (id,firstName,lastName,teamId,genderId,birthday,membership,"+
      "membershipExpiration) VALUES ('P1','Ann','Lee','T1','F','2015-03-01','A1','2027-01-01'),"+
      " ('P2','Bo','Kim','T2','F','2014-06-01','A2','2027-01-01'),"+
      " ('P3','Cy','Poe','T1','F','2016-01-05','A3','2027-01-01'),"+
      " ('P4','Di','Ray','T2','F','2013-07-07','A4','2027-01-01'),"+
      " ('P5','Ed','Fox','T1','F',NULL,'A5','2027-01-01')",
    "INSERT INTO Registrations (id,personId,meetId,amountCharged,amountPaid,discount,surcharge,"+
      "waiverSigned) VALUES ('R1','P1','M1',40,40,0,0,true),('R2','P2','M1',40,40,0,0,true),"+
      " ('R3','P3','M1',40,40,0,0,true),('R4','P4','M1',40,40,0,0,true)",
    "INSERT INTO Entries (id,personId,eventId,group) VALUES ('N1','P1','V1',NULL),"+
      " ('N2','P2','V1',NULL),('G1','P1','V2','A'),('G2','P3','V2','A'),('G3','P2','V2','B'),"+
      " ('G4','P4','V2','B')",
    "INSERT INTO Races (id,eventId,stageId,round,section,number,scheduledStart,areaId) VALUES"+
      " ('RA1','V1','S1',1,1,1,TIMESTAMP '2026-05-01 09:00:00','A1'),"+
      " ('RA2','V2','S1',1,1,2,TIMESTAMP '2026-05-01 09:30:00','A1')",
    "INSERT INTO Lanes (id,raceId,entryId,lane) VALUES ('L1','RA1','N1',1),('L2','RA1','N2',2),"+
      " ('L3','RA2','G1',1),('L4','RA2','G2',1),('L5','RA2','G3',2),('L6','RA2','G4',2)",
  };

  private RacerApp racer;
  private Checks checks;
  private DatabaseHelper dbh;

  @Before
  public void openChecksTab() throws Throwable {
    // -initDB returns true without asking anything, so this run needs no side thread.
    RacerApp init=new RacerApp();
    assertTrue(init.doMainProcessing(new String[] {"-db",dbDir(),"-initDB"}));
    for (int i=0; i<MEET.length; i++)
      init.getDatabaseHelper().executeUpdate(MEET[i]);
    init.closeDatabase();
    // The install directory is the temp root, where the help test places web/index.html.
    racer=new RacerApp() {
      public String getInstallDirectory() {
        return tmp.getRoot().getPath();
      }
    };
    app=racer;
    apps.addElement(racer);
    run(new Runnable() {
      public void run() {
        racer.doMainProcessing(new String[] {"-db",dbDir()});
      }
    });
    assertFalse(finish());
    dbh=racer.getDatabaseHelper();
    checks=(Checks)racer.getModule(Checks.class);
    select(checks.getEditTab());
  }

  private void sql(String s) {
    dbh.executeUpdate(s);
  }

  /** Show the tab, as a click on its tab does. */
  private void select(final Component tab) {
    onEdt(new Runnable() {
      public void run() {
        // A module tab sits in an inner tabbed pane, which may itself sit in the top one, so the
        // outer pane is selected first.
        JTabbedPane inner=(JTabbedPane)tab.getParent();
        if (inner.getParent() instanceof JTabbedPane)
          ((JTabbedPane)inner.getParent()).setSelectedComponent(inner);
        inner.setSelectedComponent(tab);
      }
    });
  }

  private ResultSetBrowser browser() {
    // The check buttons show their rows in the first ResultSetBrowser of the main window.
    return (ResultSetBrowser)find(racer.getTop().getContentPane(),ResultSetBrowser.class,null);
  }

  /** Press the check button with the label of resource module.Checks.button.(name). */
  private void press(String name) {
    String label=racer.getResourceString("module.Checks.button."+name+".label");
    // The button is found by its resource label, and its action runs on the event thread directly,
    // so the results are in place when press returns.
    final ButtonAction b=(ButtonAction)find(checks.getEditTab(),ButtonAction.class,label);
    onEdt(new Runnable() {
      public void run() {
        b.action();
      }
    });
  }

  /** Press the button. @return The rows shown, as "(column col): (reason)", sorted, once each. */
  private String rows(String name, int col) {
    press(name);
    Object[][] data=browser().getResultData();
    TreeSet set=new TreeSet();
    for (int i=0; i<data.length; i++)
      set.add(data[i][col]+": "+data[i][data[i].length-1]);
    return set.toString();
  }

  /** @return The rows as rows() gives them, for pairs (column value, reason tag). */
  private String expect(String[] pairs) {
    TreeSet set=new TreeSet();
    for (int i=0; i<pairs.length; i+=2)
      set.add(pairs[i]+": "+racer.getResourceString("module.Checks.reason."+pairs[i+1]));
    return set.toString();
  }

  private void setSelector(final String name, final String op, final String value) {
    onEdt(new Runnable() {
      public void run() {
        checks.getFields().getField(name).setQueryOp(op);
        checks.getFields().getField(name).setQueryValue(value);
      }
    });
  }

  private void setMax(final String field, final String value) {
    onEdt(new Runnable() {
      public void run() {
        (field.equals("EntryCounts") ? checks.maxCountField : checks.maxAltCountField)
          .setText(value);
      }
    });
  }

  /** Select the first row of the results and open its record, as the Enter key does. */
  private void openFirstRow() {
    onEdt(new Runnable() {
      public void run() {
        ((JTable)find(browser(),JTable.class,null)).setRowSelectionInterval(0,0);
        assertTrue(browser().editSelected());
      }
    });
  }

  /**
   * On the unchanged meet, every one of these eight buttons shows no rows.
   */
  private static final String[] BUTTONS={"Registrations","Genders","Levels","Groups",
    "EntriesLanes","ConcurrentRaceLanes","EntryCounts","AltEntryCounts"};

  @Test
  public void buttonsShowOffendingRowsUnderTheSelectorsAndOpenTheirRecords() {
    for (int i=0; i<BUTTONS.length; i++)
      assertEquals(BUTTONS[i],"[]",rows(BUTTONS[i],0));
    // Boys P1 and P2 in the girls event V1 flag entries N1 and N2; V2 is mixed, so their group
    // entries pass. Paying 30 of 40 flags R2.
    sql("UPDATE People SET genderId='M' WHERE id IN ('P1','P2')");
    sql("UPDATE Registrations SET amountPaid=30 WHERE id='R2'");
    String reason=racer.getResourceString("module.Checks.Genders.reason");
    assertEquals("[N1: "+reason+", N2: "+reason+"]",rows("Genders",0));
    // The team T2 selector keeps only P2's entry N2, so the first row opens N2 in the Entries tab.
    setSelector("teamId","=","T2");
    assertEquals("[N2: "+reason+"]",rows("Genders",0));
    openFirstRow();
    EditModule entries=(EditModule)racer.getModule(Entries.class);
    assertTrue(entries.getEditTab().isShowing());
    assertEquals("N2",entries.getFields().getField("id").getValue());
    select(checks.getEditTab());
    assertEquals(expect(new String[] {"R2","NotFullyPaid"}),rows("Registrations",0));
    openFirstRow();
    EditModule regs=(EditModule)racer.getModule(Registrations.class);
    assertTrue(regs.getEditTab().isShowing());
    assertEquals("R2",regs.getFields().getField("id").getValue());
  }

  @Test
  public void checksMenuShowsOnlyOnItsTab() {
    JMenu menu=(JMenu)racer.getTop().getJMenuBar().getMenu(0);
    assertEquals("Checks",menu.getText());
    assertTrue(menu.isVisible());
    select(racer.getModule(Meets.class).getEditTab());
    assertFalse(menu.isVisible());
    select(checks.getEditTab());
    assertTrue(menu.isVisible());
  }

  @Test
  public void selectorsMakeTheWhereClause() {
    setSelector("meetId","=","M1");
    // The list "1, 2 3" is split on commas and spaces and becomes IN (1,2,3).
    setSelector("number","IN","1, 2 3");
    setSelector("teamId","=","T1");
    assertEquals("Meets.id = 'M1' AND Events.number IN (1,2,3) AND Teams.id = 'T1'",
      checks.getFieldsWhere("t","Entries JOIN Events JOIN Meets JOIN Teams"));
    // Selectors whose tables are not in the joined list are left out, so Events.number is dropped
    // here.
    assertEquals("Meets.id = 'M1' AND Teams.id = 'T1'",
      checks.getFieldsWhere("t","Registrations JOIN Meets JOIN Teams"));
    setSelector("number","=","2");
    assertEquals("Events.number = 2",checks.getFieldsWhere("t","Events"));
    // A list item that is not a number throws NumberFormatException.
    setSelector("number","IN","2, x");
    try {
      checks.getFieldsWhere("t","Events");
      fail("not a number");
    } catch (NumberFormatException ex) {
    }
  }

  @Test
  public void registrationRules() {
    // P5 is entered (N5) but not registered, which gives a row with a null first column. P6 is
    // registered but not entered and has no membership and no expiration. R7 is a second
    // registration of P4, so both R4 and R7 are duplicates with no membership.
    sql("INSERT INTO People (id,lastName,firstName,teamId) VALUES ('P6','Orr','Flo','T2')");
    sql("INSERT INTO Entries (id,personId,eventId) VALUES ('N5','P5','V1')");
    sql("INSERT INTO Registrations (id,personId,meetId,amountCharged,amountPaid,waiverSigned)"+
      " VALUES ('R6','P6','M1',40,40,true),('R7','P4','M1',0,0,true)");
    // R1 pays 30 of 40. R2 pays 40 against 40 less a discount of 10, so it is overpaid. R3 has no
    // signed waiver, and P3's membership expires on the meet's first day, which counts as expired.
    sql("UPDATE Registrations SET amountPaid=30 WHERE id='R1'");
    sql("UPDATE Registrations SET discount=10 WHERE id='R2'");
    sql("UPDATE Registrations SET waiverSigned=false WHERE id='R3'");
    sql("UPDATE People SET membershipExpiration='2026-05-01' WHERE id='P3'");
    sql("UPDATE People SET membership=NULL WHERE id='P4'");
    assertEquals(expect(new String[] {"null","EnteredButNotRegistered",
      "R6","RegisteredButNotEntered","R1","NotFullyPaid","R2","Overpaid","R3","WaiverNotSigned",
      "R3","MembershipExpired","R4","NoMembership","R7","NoMembership","R6","NoMembership",
      "R6","NoMembershipExpiration","R4","DuplicateRegistration","R7","DuplicateRegistration"}),
      rows("Registrations",0));
  }

  @Test
  public void entryRules() {
    sql("UPDATE People SET birthday='2020-01-01' WHERE id='P1'");  //5 on the age date
    sql("UPDATE People SET birthday='2000-01-01' WHERE id='P2'");  //25
    sql("INSERT INTO Entries (id,personId,eventId) VALUES ('N5','P5','V1')");
    // P3 is 9 and P4 is 12 on the age date. Group A averages (5+9)/2=7, under 8, and group B
    // averages (25+12)/2=18.5, over 12. N5 has no birthday.
    assertEquals(expect(new String[] {"N1","TooYoung","N2","TooOld","G1","TooYoungAvg",
      "G2","TooYoungAvg","G3","TooOldAvg","G4","TooOldAvg","null","NoBirthday"}),
      rows("Levels",0));
    sql("UPDATE Meets SET ageDate=NULL");
    sql("UPDATE People SET birthday='2018-04-30' WHERE id='P1'");  //8 on the start date
    // With no age date, P3 is 10 on the start date, so group A averages (8+10)/2=9 and passes,
    // while P2 and group B still fail.
    assertEquals(expect(new String[] {"N2","TooOld","G3","TooOldAvg","G4","TooOldAvg",
      "null","NoBirthday"}),rows("Levels",0));
    sql("UPDATE Entries SET group='Z' WHERE id='N1'");
    sql("UPDATE Entries SET group=NULL, alternate=true WHERE id='G3'");
    sql("INSERT INTO Entries (id,personId,eventId,group) VALUES ('G5','P5','V2','A')");
    // N1 has a group in the single event V1. G3 is an alternate with no group. Group B is left
    // with only G4, and group A now holds G1, G2 and G5, three entries against a size of 2.
    assertEquals(expect(new String[] {"N1","GroupNotAllowed","G3","GroupRequired",
      "G3","AltWithNoGroup","G4","TooFewGroupEntries","G1","TooManyGroupEntries",
      "G2","TooManyGroupEntries","G5","TooManyGroupEntries"}),rows("Groups",0));
    // "B " with a trailing space must be flagged as untrimmed. G6 and G7 are two alternates in
    // group A against a maximum of 1; only G7 is asserted.
    sql("UPDATE Entries SET group='B ' WHERE id='G4'");
    sql("INSERT INTO Entries (id,personId,eventId,group,alternate) VALUES"+
      " ('G6','P3','V2','A',true),('G7','P4','V2','A',true)");
    String groups=rows("Groups",0);
    assertTrue(groups,groups.indexOf("G4: "+
      racer.getResourceString("module.Checks.reason.GroupNotTrimmed"))>0);
    assertTrue(groups,groups.indexOf("G7: "+
      racer.getResourceString("module.Checks.reason.TooManyGroupAlternates"))>0);
  }

  @Test
  public void laneRules() {
    sql("UPDATE Races SET scheduledStart=TIMESTAMP '2026-05-01 09:00:00' WHERE id='RA2'");
    // Both races now start at the same time in area A1 and use lanes 1 and 2, so the rows are
    // keyed by lane number.
    assertEquals(expect(new String[] {"1","LaneInConcurrentRaces","2","LaneInConcurrentRaces"}),
      rows("ConcurrentRaceLanes",0));
    sql("UPDATE Lanes SET lane=NULL WHERE id='L2'");
    sql("UPDATE Entries SET alternate=true WHERE id='G4'");
    sql("UPDATE Lanes SET lane=3 WHERE id='L4'");
    sql("INSERT INTO Lanes (id,raceId,entryId,lane) VALUES ('L7','RA1','G3',3)");
    // N2 loses its lane, alternate G4 keeps one, and G2 moves to lane 3 so group A spans two
    // lanes. G3 is placed in RA1, whose event is V1, not V2.
    assertEquals(expect(new String[] {"N2","NoLaneAssignment","G4","AltLaneAssigned",
      "G1","GroupMultiLanes","G2","GroupMultiLanes","G3","EventIdMismatch"}),
      rows("EntriesLanes",0));
    sql("UPDATE Lanes SET result=5000 WHERE id='L3'");
    sql("UPDATE Lanes SET place=1 WHERE id='L4'");
    // The Lane results button uses a different resource key, and its rows come in lane id order
    // with the reason in column 8, the ninth column.
    String label=racer.getResourceString("module.Checks.check.LaneResults.button.label");
    final ButtonAction b=(ButtonAction)find(checks.getEditTab(),ButtonAction.class,label);
    onEdt(new Runnable() {
      public void run() {
        b.action();
      }
    });
    Object[][] data=browser().getResultData();
    assertEquals(2,data.length);
    assertEquals("L3",data[0][0]);
    assertEquals(racer.getResourceString("module.Checks.reason.ResultNoPlace"),data[0][8]);
    assertEquals("L4",data[1][0]);
    assertEquals(racer.getResourceString("module.Checks.reason.PlaceNoResult"),data[1][8]);
    sql("DELETE FROM Lanes WHERE id='L4'");
    // With L4 gone, G2 has no lane and group A is back to one lane, so GroupMultiLanes disappears.
    assertEquals(expect(new String[] {"N2","NoLaneAssignment","G4","AltLaneAssigned",
      "G2","NoLaneAssignment","G3","EventIdMismatch"}),rows("EntriesLanes",0));
  }

  @Test
  public void entryCountLimitsComeFromTheFieldThenTheOption() {
    sql("INSERT INTO Options (name,value) VALUES ('Checks.maxEntryCount','1'),"+
      "('Checks.maxAltEntryCount','0')");
    // With a maximum of 1, P1 (N1, G1) and P2 (N2, G3) each have two entries. Rows are compared by
    // the person name in column 2.
    assertEquals(expect(new String[] {"Kim, Bo","TooManyEntries","Lee, Ann","TooManyEntries"}),
      rows("EntryCounts",2));
    // A value in the field overrides the option.
    setMax("EntryCounts","2");
    assertEquals("[]",rows("EntryCounts",2));
    assertEquals("[]",rows("AltEntryCounts",2));
    sql("UPDATE Entries SET alternate=true WHERE id='G1'");
    // Marking G1 as an alternate gives P1 one alternate against the option's 0, until the field
    // raises that limit to 1.
    assertEquals(expect(new String[] {"Lee, Ann","TooManyAltEntries"}),
      rows("AltEntryCounts",2));
    setMax("AltEntryCounts","1");
    assertEquals("[]",rows("AltEntryCounts",2));
    sql("DELETE FROM Options WHERE name='Checks.maxEntryCount'");
    setMax("EntryCounts","");
    assertEquals("[]",rows("EntryCounts",2));  //default 8
  }

  /** Wait for a dialog that holds a component of class cl. */
  private JDialog dialogWith(Class cl) throws Exception {
    // This loops until such a dialog shows; only the test timeout ends it if none ever does.
    while (true) {
      Thread.sleep(50);
      Window[] w=Window.getWindows();
      for (int i=0; i<w.length; i++) {
        if (w[i] instanceof JDialog && w[i].isShowing() && find((JDialog)w[i],cl,null)!=null)
          return (JDialog)w[i];
      }
    }
  }

  /** Choose Checks > All checks to CSV and the file f in its file dialog. */
  private void allChecksCsvTo(final File f) throws Exception {
    final MenuAction item=(MenuAction)((JMenu)racer.getTop().getJMenuBar().getMenu(0)).getItem(0);
    onEdt(new Runnable() {
      public void run() {
        item.doClick();
      }
    });
    final JFileChooser fc=(JFileChooser)find(dialogWith(JFileChooser.class),JFileChooser.class,null);
    onEdt(new Runnable() {
      public void run() {
        fc.setSelectedFile(f);
        fc.approveSelection();
      }
    });
  }

  @Test
  public void allChecksToCsvWritesEveryCheckToTheChosenFile() throws Exception {
    sql("UPDATE People SET genderId='M' WHERE id='P2'");
    File f=new File(tmp.getRoot(),"checks.csv");
    allChecksCsvTo(f);
    // The test polls until the Lane results header, the last section, is in the file.
    String last="\"Lane id\",";
    String csv="";
    while (csv.indexOf(last)<0) {
      Thread.sleep(50);
      if (f.exists())
        csv=new String(Files.readAllBytes(f.toPath()),"UTF-8");
    }
    for (int i=0; i<BUTTONS.length; i++) {
      String label=racer.getResourceString("module.Checks.button."+BUTTONS[i]+".label");
      // Each section follows an empty quoted line and a "Check: label" line.
      assertTrue(label,csv.indexOf("\"\"\n\"Check: "+label+"\"\n")>=0);
    }
    assertTrue(csv,csv.indexOf("\"Check: Lane results\"\n\"Lane id\",")>0);
    // The Genders row holds the meet's short name, the event as number, gender, level and
    // competition, the team's short name, "last, first", then the person's and the event's genders
    // and the reason.
    assertTrue(csv,csv.indexOf("\n\"N2\",\"SPR\",\"1 Girls Junior 100 m\",\"HWK\",\"Kim, Bo\","+
      "\"Boys\",\"Girls\",\""+racer.getResourceString("module.Checks.Genders.reason")+"\"\n")>0);
    // Writes to this Linux device fail, so the export must report an error on closing the output.
    allChecksCsvTo(new File("/dev/full"));
    JDialog error=dialogWith(JOptionPane.class);
    assertEquals("Error closing output file /dev/full",
      ((JOptionPane)find(error,JOptionPane.class,null)).getMessage());
    click(error,"OK");
  }

  @Test
  public void teamChecksCsvWritesTheChecksOfOneTeam() {
    sql("UPDATE People SET genderId='M' WHERE id IN ('P1','P2')");
    StringWriter sw=new StringWriter();
    PrintWriter pw=new PrintWriter(sw);
    // Called directly on a new Checks and written to a string. The team T1 output starts with the
    // Registrations section, ends with a headers-only Lane results section, and leaves out the
    // other team's person.
    new Checks(racer,null,null).teamChecksCsv("T1",pw);
    pw.close();
    String csv=sw.toString();
    assertTrue(csv,csv.startsWith("\"Check: Registrations\"\n\"Registration\","));
    String[] names={"Genders","Levels","Groups","EntryCounts","AltEntryCounts"};
    for (int i=0; i<names.length; i++) {
      String label=racer.getResourceString("module.Checks.button."+names[i]+".label");
      assertTrue(label,csv.indexOf("\"\"\n\"Check: "+label+"\"\n")>0);
    }
    assertTrue(csv,csv.endsWith("\"\"\n\"Check: Lane results\"\n\"Lane id\",\"Meet\",\"Event\","+
      "\"Lane\",\"Person\",\"Team\",\"Result\",\"Place\",\"Reason\"\n"));
    assertTrue(csv,csv.indexOf("\"N1\",\"SPR\",\"1 Girls Junior 100 m\",\"OWL\",\"Lee, Ann\"")>0);
    assertTrue(csv,csv.indexOf("Kim, Bo")<0);
  }

  /** Help &gt; Help for this tab on the tab. @return The URL of the help page shown. */
  private String help(final Component tab) {
    JMenuBar bar=racer.getTop().getJMenuBar();
    // The last menu is taken as Help, and its first item as "Help for this tab".
    final MenuAction item=(MenuAction)bar.getMenu(bar.getMenuCount()-1).getItem(0);
    if (tab!=null)
      select(tab);
    onEdt(new Runnable() {
      public void run() {
        // With no tab, the intro page is selected, and the help opens at the index page with no
        // anchor.
        if (tab==null)
          racer.getTop().selectIntro();
        item.action();
      }
    });
    // The help window is taken as any showing window other than the main window.
    Window[] w=Window.getWindows();
    for (int i=0; i<w.length; i++) {
      if (w[i]!=racer.getTop() && w[i].isShowing())
        return ((JEditorPane)find(w[i],JEditorPane.class,null)).getPage().toString();
    }
    return null;
  }

  @Test
  public void helpForThisTabShowsTheHelpPageOfTheTab() throws Exception {
    File web=tmp.newFolder("web");
    // The page goes under web in the install directory (the temp root); a module's tab adds "#"
    // and its name.
    Files.copy(new File("target/web/index.html").toPath(),new File(web,"index.html").toPath());
    String page=web.toURI()+"index.html";
    assertEquals(page,help(null));
    assertEquals(page+"#Meets",help(racer.getModule(Meets.class).getEditTab()));
  }
}
