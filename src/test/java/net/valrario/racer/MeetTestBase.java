/*
 * Shared fixture for the racer tests. Before each test it builds a fresh embedded database in a
 * temporary folder and creates the tables through the racer modules. It then inserts one meet with
 * a sprint event V1 run in two heats and a final, and a relay event V2 with one final, all with
 * lanes and results. Subclasses get the app, its DatabaseHelper, the reports list that
 * showReportsInList fills, and helpers to score a race and read a lane column. The timeout rule
 * fails any test that runs past 120 seconds.
 */
package net.valrario.racer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.DatabaseUpgrade;
import net.valrario.dbgui.Top;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * A new database made by the racer modules, with meet M1 (web reports folder site/), its
 * event V1 of 100 m: heats R1, R2 and final R3, with lanes and results; and relay V2, final R4.
 */
public abstract class MeetTestBase {

  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();
  @Rule
  public Timeout timeout=Timeout.seconds(120);

  protected TestApp app;
  protected DatabaseHelper dbh;
  protected Vector reports=new Vector();  //the HTML shown by Top.showReportHtml
  /**
   * Kept only so closeDatabase can close it after each test.
   */
  private Connection conn;

  /** RacerApp installed in the temp folder, with the table modules. */
  protected class TestApp extends RacerApp {
    /**
     * Points the install directory at the temp folder, so files the app places relative to it stay
     * inside the test's folder.
     */
    public String getInstallDirectory() {
      return tmp.getRoot().getPath();
    }
    void createTables() {
      // Loads only these modules, initialises them, and then runs a DatabaseUpgrade on the open
      // database; its println is overridden to print nothing.
      modules=loadModules(getModuleNames("net.valrario.racer.Meets net.valrario.racer.Challenges"+
        " net.valrario.racer.Teams net.valrario.racer.Genders net.valrario.racer.Levels"+
        " net.valrario.racer.Competitions net.valrario.racer.Areas net.valrario.racer.Stages"+
        " net.valrario.racer.People net.valrario.racer.Events net.valrario.racer.Entries"+
        " net.valrario.racer.Races net.valrario.racer.Exceptions net.valrario.racer.Lanes"+
        " net.valrario.racer.ScoringRules"));
      initModules();
      upgrade(new DatabaseUpgrade(this,dbh,false) {
        public void println(String msg) {}
      });
    }
    /** A main window whose reports go to the list reports. Needs a display. */
    void showReportsInList() {
      top=new Top(this) {
        public void showReportHtml(String html) {
          reports.addElement(html);
        }
      };
    }
  }

  /**
   * Folder site/ under the temp root, stored as M1's webDirectory; web report tests read their
   * files back from it.
   */
  protected File web() {
    return new File(tmp.getRoot(),"site");
  }

  @Before
  public void createMeet() throws Exception {
    app=new TestApp();
    // Resources must be loaded first, because the driver class, the create URL and the login all
    // come from them.
    app.initResources();
    Class.forName(app.getResourceString("database.driver"));
    // The create URL is formatted with a new db folder, so every test starts on its own database.
    String url=app.getResourceFormatted("database.pathCreate",tmp.newFolder("db").getPath());
    app.setupMckoiConfFile(url);
    conn=DriverManager.getConnection(url,app.getResourceString("database.user"),
      app.getResourceString("database.password"));
    app.setDatabase(null,conn);
    dbh=app.getDatabaseHelper();
    app.createTables();
    // Results are in hundredths, so 5123 prints as 51.23. R1 has a tie at 5200, R2's only lane
    // carries exception DQ, and R4 holds relay groups A and B, each with two lanes sharing a lane
    // number and result. Team T2 is non-scoring.
    String[] sql={
      "INSERT INTO Meets (id,name,shortName,startDate,webDirectory) VALUES"+
        " ('M1','Spring Meet','SPR','2026-05-01','"+web().getPath()+"')",
      "INSERT INTO Teams (id,name,shortName,nonScoring) VALUES ('T1','Owls','OWL',false),"+
        " ('T2','Hawks','HWK',true)",
      "INSERT INTO Genders (id,name) VALUES ('F','Girls')",
      "INSERT INTO Levels (id,name) VALUES ('L1','Junior')",
      "INSERT INTO Competitions (id,name,groupSize) VALUES ('C1','100 m',0),('C2','Relay',2)",
      "INSERT INTO Areas (id,name,lanes,extraLanes) VALUES ('A1','Pool',4,0)",
      "INSERT INTO Stages (id,name,isFinal) VALUES ('S1','Heat',false),('S2','Final',true)",
      "INSERT INTO Exceptions (id,shortName) VALUES ('X1','DQ')",
      "INSERT INTO Events (id,meetId,number,competitionId,levelId,genderId,areaId,progressionId)"+
        " VALUES ('V1','M1',1,'C1','L1','F','A1','P'),('V2','M1',2,'C2','L1','F','A1','P')",
      "INSERT INTO People (id,firstName,lastName,teamId) VALUES ('P1','Ann','Lee','T1'),"+
        " ('P2','Bo','Kim','T1'),('P3','Cy','Poe','T2'),('P4','Di','Ray','T1'),"+
        " ('P5','Ed','Fox','T1')",
      "INSERT INTO Entries (id,personId,eventId,group) VALUES ('N1','P1','V1',NULL),"+
        " ('N2','P2','V1',NULL),('N3','P3','V1',NULL),('N4','P4','V1',NULL),('N5','P5','V1',NULL),"+
        " ('G1','P1','V2','A'),('G2','P2','V2','A'),('G3','P4','V2','B'),('G4','P5','V2','B')",
      "INSERT INTO Races (id,eventId,stageId,round,section,number) VALUES"+
        " ('R1','V1','S1',1,1,1),('R2','V1','S1',1,2,2),('R3','V1','S2',2,1,3),"+
        " ('R4','V2','S2',1,1,4)",
      "INSERT INTO Lanes (id,raceId,entryId,lane,result,place,exceptionId) VALUES"+
        " ('L11','R1','N1',1,5123,NULL,NULL),('L12','R1','N2',2,5200,NULL,NULL),"+
        " ('L13','R1','N3',3,5200,NULL,NULL),('L14','R1','N5',4,5300,NULL,NULL),"+
        " ('L21','R2','N4',1,5300,9,'X1'),"+
        " ('L31','R3','N1',1,5000,NULL,NULL),('L32','R3','N3',2,4900,NULL,NULL),"+
        " ('L33','R3','N2',3,5100,NULL,NULL),('L34','R3','N4',4,5100,NULL,NULL),"+
        " ('L41','R4','G1',1,6000,NULL,NULL),('L42','R4','G2',1,6000,NULL,NULL),"+
        " ('L43','R4','G3',2,6100,NULL,NULL),('L44','R4','G4',2,6100,NULL,NULL)",
      "INSERT INTO ScoringRules (id,place,points) VALUES ('1',1,10),('2',2,8),('3',3,6)",
    };
    for (int i=0; i<sql.length; i++)
      dbh.executeUpdate(sql[i]);
  }

  @After
  public void closeDatabase() throws Exception {
    conn.close();
  }

  /** Places, score places and scores of the race, as RaceInfo sets them. */
  protected void score(String raceId) {
    // The three updates run in this order because the later ones build on the earlier: in R3,
    // score place 1 becomes 10.0 points through ScoringRules.
    RaceInfo ri=new RaceInfo(app,raceId);
    ri.updatePlaces();
    ri.updateScorePlaces();
    ri.updateScores();
  }

  /** The lane's column as text. */
  protected String lane(String laneId, String col) {
    // String.valueOf turns a null column into the text null, which the tests compare against.
    return String.valueOf(dbh.getFieldById("Lanes",col,laneId));
  }
}
