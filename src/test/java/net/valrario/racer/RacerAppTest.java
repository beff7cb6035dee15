/*
 * Tests the program's command-line jobs on a database it creates itself. Before each test, run
 * starts the program with -db and -initDB in a temp folder; it can start the program again with
 * other arguments, first closing the previous app's database. The tests check the created tables,
 * a backup export, options read from the Options table, and saving an entry through the Entries
 * edit panel.
 */
package net.valrario.racer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JTabbedPane;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.DatabaseUpgrade;
import net.valrario.dbgui.EditPanel;
import net.valrario.dbgui.Fields;
import net.valrario.util.UserException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** The meet program's jobs on a database made by -initDB in a temp folder. */
public class RacerAppTest {

  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  protected String db;
  protected RacerApp app;

  @Before
  public void initDb() {
    db=new File(tmp.getRoot(),"db").getPath();
    run(new String[] {"-db",db,"-initDB"});
  }

  @After
  public void close() {
    app.closeDatabase();
  }

  /** Run the program with args, leaving its database open in app. */
  protected void run(String[] args) {
    // Closes the previous instance first, since the new one opens the same database path.
    if (app!=null)
      app.closeDatabase();
    app=new RacerApp();
    // The app stays open for the test's checks until the next run or close.
    assertTrue(app.doMainProcessing(args));
  }

  @Test
  public void initDbCreatesEveryTable() {
    String[] tables={"Options","Meets","Challenges","Teams","Genders","Levels","Competitions",
      "Areas","LaneOrder","Stages","People","Events","Registrations","Entries","Races",
      "Exceptions","Lanes","ScoringRules"};
    DatabaseUpgrade check=new DatabaseUpgrade(app,app.getDatabaseHelper(),true);
    for (int i=0; i<tables.length; i++)
      assertTrue(tables[i],check.tableExists(tables[i]));
  }

  @Test
  public void backupWritesDatedExportToOptionDirectory() throws Exception {
    File dir=tmp.newFolder("backups");
    DatabaseHelper dbh=app.getDatabaseHelper();
    // The backup folder comes from option Backup.directory; toSql quotes the path.
    dbh.executeUpdate("INSERT INTO Options (name,value) VALUES ('Backup.directory',"+
      dbh.toSql(dir.getPath())+")");
    dbh.executeUpdate("INSERT INTO Meets (id,name) VALUES ('M1','Spring')");
    run(new String[] {"-db",db,"-backup"});
    String[] files=dir.list();
    assertEquals(Arrays.asList(files).toString(),1,files.length);
    // The name is a timestamp: a four-digit field, then five two-digit fields joined by dashes,
    // ending in .txt.
    assertTrue(files[0],files[0].matches("\\d{4}(-\\d\\d){5}\\.txt"));
    String dump=new String(Files.readAllBytes(new File(dir,files[0]).toPath()),"UTF-8");
    assertTrue(dump,dump.indexOf("!table Meets")>=0 && dump.indexOf("\"M1\",\"Spring\"")>0);
    assertTrue(dump,dump.indexOf("!table ScoringRules")>0);
  }

  @Test
  public void optionsComeFromTheOptionsTable() {
    DatabaseHelper dbh=app.getDatabaseHelper();
    dbh.executeUpdate("INSERT INTO Options (name,value) VALUES ('Checks.maxEntryCount','5')");
    dbh.executeUpdate("INSERT INTO Options (name,value) VALUES "+
      "('Meet.M1.Reports.ShowProgressionDescriptions','true')");
    assertEquals("5",app.getOption("Checks.maxEntryCount"));
    // An option missing from the table reads as null.
    assertNull(app.getOption("Checks.maxAltEntryCount"));
    // Meet options are stored under Meet, the meet id and the name, and read by meet id and name.
    assertEquals("true",app.getMeetOption("M1","Reports.ShowProgressionDescriptions"));
  }

  @Test
  public void entriesPanelSavesTheEventOfMeetAndNumber() {
    DatabaseHelper dbh=app.getDatabaseHelper();
    dbh.executeUpdate("INSERT INTO Meets (id,name) VALUES ('M1','Spring')");
    dbh.executeUpdate("INSERT INTO Events (id,meetId,number) VALUES ('E1','M1',3)");
    dbh.executeUpdate("INSERT INTO Events (id,meetId,number) VALUES ('E2','M1',5)");
    dbh.executeUpdate("INSERT INTO People (id,lastName) VALUES ('P1','Lee')");
    Entries entries=(Entries)app.getModule(Entries.class);
    EditPanel panel=new EditPanel(entries);
    panel.init(false);
    new JTabbedPane().addTab("Entries",panel);
    Fields f=entries.getFields();
    // The event is given by meet and number: number 5 of M1 resolves to E2.
    f.getField("personId").getEditField().setValue("P1");
    f.getField("meetId").getEditField().setValue("M1");
    f.getField("number").getEditField().setValue(new Integer(5));
    panel.saveRecord();
    String id=(String)f.getField("id").getValue();
    assertNotNull(id);
    assertEquals("E2",dbh.getStringById("Entries","eventId",id));
    panel.newRecord();
    f.getField("meetId").getEditField().setValue("M1");
    f.getField("number").getEditField().setValue(new Integer(4));
    // M1 has no event 4, so saving must throw UserException.
    try {
      panel.saveRecord();
      fail("no event 4");
    } catch (UserException ex) {
    }
  }
}
