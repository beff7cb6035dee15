/*
 * Runs the web pages end to end. start builds a fresh database in a temporary folder and seeds it.
 * It then serves the same folder over TCP JDBC on a free port and starts Jetty on the webapp,
 * which learns that port through an override descriptor. Each test drives a Browser through the
 * pages, checks headings, element texts and CSV downloads, and reads stored rows back through dbh,
 * a direct connection to the same database system. All tests share the one database, so a change
 * made by one test stays visible to the others.
 */
package net.valrario.racer.web;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import net.valrario.db.DatabaseHelper;
import net.valrario.dbgui.App;
import net.valrario.racer.RacerApp;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mckoi.database.control.DBController;
import com.mckoi.database.control.DBSystem;
import com.mckoi.database.control.DefaultDBConfig;
import com.mckoi.database.control.TCPJDBCServer;

/**
 * The web jobs, run through the pages in an embedded Jetty with MyFaces,
 * against a Mckoi server on a meet M1. Each test has a team of its own:
 * T1 checkout, T2 team editing, T3 files, T4 person editing.
 */
public class WebRegistrationTest {

  /**
   * As a class rule, the folder is made before start runs and deleted after stop.
   */
  @ClassRule
  public static TemporaryFolder tmp=new TemporaryFolder();

  private static DBSystem dbSystem;
  private static TCPJDBCServer dbServer;
  private static Server server;
  private static String base;
  private static DatabaseHelper dbh;

  /**
   * start runs these statements in order. The Options row makes M1 the meet the pages show, so
   * rows on M2 (event E9, entry N4, registration G9) must stay out of every result.
   */
  private static final String[] SEED={
    "INSERT INTO Options (name,value) VALUES ('WebRegistration.MeetId','M1')",
    "INSERT INTO Meets (id,name,shortName,startDate,endDate) VALUES"+
      " ('M1','Spring meet','SPR','2030-05-01','2030-05-02'),('M2','Fall meet','FAL',NULL,NULL)",
    "INSERT INTO Genders (id,name) VALUES ('M','Men'),('F','Women'),('X','Mixed')",
    "INSERT INTO Teams (id,name,shortName) VALUES ('T1','Owls','OWL'),('T2','Hawks','HAW'),"+
      "('T3','Crows','CRO'),('T4','Larks','LAR'),('T9','Others','OTH')",
    "INSERT INTO Competitions (id,name,groupSize) VALUES ('C1','Sprint',0),('C2','Relay',4)",
    "INSERT INTO Levels (id,name) VALUES ('L1','Open')",
    "INSERT INTO Events (id,meetId,number,name,competitionId,levelId,genderId) VALUES"+
      " ('E1','M1',1,'Dash','C1','L1','F'),('E2','M1',2,'Relay','C2','L1','X'),"+
      "('E9','M2',1,'Dash','C1','L1','F')",
    "INSERT INTO People (id,firstName,lastName,teamId,genderId,birthday,membership,"+
      "membershipExpiration,teamEdit,email) VALUES"+
      " ('P1','Ann','Lee','T1','F','2000-03-05','A1','2031-01-01',true,'ann@x'),"+
      "('P2','Bo','Kim','T1','M','2001-01-01',NULL,NULL,false,NULL),"+
      "('P3','Cy','Ray','T1','M','2002-01-01','C3','2029-01-01',false,NULL),"+
      "('Q1','Dee','Fox','T2','F','1999-01-01',NULL,NULL,true,NULL),"+
      "('Q2','Eli','Fox','T2','M',NULL,NULL,NULL,false,NULL),"+
      "('Q3','Flo','Fox','T2','F',NULL,NULL,NULL,false,NULL),"+
      "('Q4','Gus','Fox','T2','M',NULL,NULL,NULL,false,NULL),"+
      "('R1','Hal','Orr','T3','M',NULL,NULL,NULL,true,NULL),"+
      "('R2','Ida','Orr','T3','F',NULL,NULL,NULL,false,NULL),"+
      "('S1','Jo','Ash','T4','F','1990-07-09',NULL,NULL,false,NULL),"+
      "('Z1','Kit','Oak','T9','F',NULL,NULL,NULL,false,NULL)",
    "INSERT INTO Registrations (id,personId,meetId,amountCharged,amountPaid,discount,"+
      "surcharge,waiverSigned) VALUES ('G1','P1','M1',30,10,5,2,true),"+
      "('G2','P2','M1',20,20,0,0,false),('G3','P3','M1',15,0,0,0,true),"+
      "('G9','P1','M2',99,0,0,0,false)",
    "INSERT INTO Entries (id,personId,eventId,group,alternate,scratched) VALUES"+
      " ('N1','P1','E1',NULL,false,false),('N2','P1','E2','A',true,false),"+
      "('N3','P2','E2','A',false,false),('N4','P1','E9',NULL,false,false),"+
      "('N5','Q2','E1',NULL,false,false),('N6','R2','E1',NULL,false,false),"+
      "('N7','R2','E2','B',false,false)"
  };

  @BeforeClass
  public static void start() throws Exception {
    File db=tmp.newFolder("db");
    RacerApp racerApp=new RacerApp();
    // -initDB creates the database in the folder. The connection is closed after seeding so the
    // folder can be opened again as a served database.
    racerApp.doMainProcessing(new String[] {"-db",db.getPath(),"-initDB"});
    for (int i=0; i<SEED.length; i++)
      racerApp.getDatabaseHelper().executeUpdate(SEED[i]);
    racerApp.closeDatabase();

    DefaultDBConfig config=new DefaultDBConfig(db);
    config.loadFromFile(new File(db,"db.conf"));
    dbSystem=DBController.getDefault().startDatabase(config);
    // Binding port 0 lets the system pick a free port. The socket is then closed so the JDBC
    // server can bind that port.
    ServerSocket socket=new ServerSocket(0);
    int dbPort=socket.getLocalPort();
    socket.close();
    dbServer=new TCPJDBCServer(dbSystem,InetAddress.getByName("127.0.0.1"),dbPort);
    dbServer.start();
    App app=new App();
    app.initResources();
    // dbh uses an admin connection straight to the running system, beside the web app's TCP
    // connection, so tests see what the pages stored.
    app.setDatabase(dbSystem,dbSystem.getConnection("admin","admin"));
    dbh=app.getDatabaseHelper();

    File override=tmp.newFile("override-web.xml");
    FileWriter w=new FileWriter(override);
    // The dbHost context parameter tells the webapp where the JDBC server listens, as host:port.
    w.write("<web-app><context-param><param-name>dbHost</param-name><param-value>"+
      "127.0.0.1:"+dbPort+"</param-value></context-param></web-app>");
    w.close();
    // Port 0 lets Jetty choose a free port. The real port is read from the first connector once
    // the server has started.
    server=new Server(0);
    WebAppContext context=new WebAppContext("src/main/webapp","/");
    // With parent loader priority, classes on the test class path load before the webapp's own, so
    // both sides use the same library classes.
    context.setParentLoaderPriority(true);
    context.addOverrideDescriptor(override.getPath());
    server.setHandler(context);
    server.start();
    base="http://localhost:"+((ServerConnector)server.getConnectors()[0]).getLocalPort()+"/";
  }

  @AfterClass
  public static void stop() throws Exception {
    // Stops in reverse order of start: web server, then JDBC server, then the database system.
    server.stop();
    dbServer.stop();
    dbSystem.close();
  }

  /** A new session signed in as the person. */
  private static Browser signIn(String personId) throws Exception {
    Browser b=new Browser(base);
    b.get("login.xhtml");
    // Posts the login form with only the person id changed. The session cookie set here stays in b
    // for every later press.
    b.press("f:login",new String[] {"f:personId",personId});
    return b;
  }

  /**
   * Returns null once the row is gone, which the delete checks rely on.
   */
  private String person(String id, String col) {
    return dbh.getStringById("People",col,id);
  }

  private static String[] v(String a, String b) {
    return new String[] {a,b};
  }

  @Test
  public void newUserSubmitsPerson() throws Exception {
    Browser b=new Browser(base);
    b.get("login.xhtml");
    b.press("f:newUser",new String[0]);
    // The birthday comes in three fields and is stored joined and padded: year 2005, month 2 and
    // day 9 give "2005-02-09".
    b.press("f:submit",new String[] {"f:firstName","Lu","f:lastName","New","f:gender","F",
      "f:teamId","T4","f:birthdayYear","2005","f:birthdayMonth","2","f:birthdayDay","9"});
    assertEquals("Lu New",b.heading());
    String id=dbh.getString("People","id","firstName='Lu'");
    assertEquals("Lu|New|T4|F|2005-02-09",person(id,"firstName")+"|"+person(id,"lastName")+"|"+
      person(id,"teamId")+"|"+person(id,"genderId")+"|"+person(id,"birthday"));

    // After sign-out the next new user starts on an empty form; a blank team stores NULL.
    b.press("f:logout",new String[0]);
    b.press("f:login",new String[0]);
    b.press("f:newUser",new String[0]);
    assertNull(b.heading());
    b.press("f:submit",new String[] {"f:firstName","Vi","f:lastName","Two","f:gender","M",
      "f:teamId",""});
    assertEquals("Vi Two",b.heading());
    String id2=dbh.getString("People","id","firstName='Vi'");
    assertFalse(id.equals(id2));
    assertNull(person(id2,"teamId"));
    assertEquals("Lu|T4",person(id,"firstName")+"|"+person(id,"teamId"));
  }

  @Test
  public void personEditSubmitAndCancel() throws Exception {
    Browser b=signIn("S1");
    assertEquals("Jo Ash",b.heading());
    b.press("f:edit",new String[0]);
    // Only the last name and phone change. The birthday, posted back from the form's own fields,
    // stays as it was.
    b.press("f:submit",new String[] {"f:lastName","Ashe","f:phone","555"});
    assertEquals("Jo Ashe",b.heading());
    assertEquals("Ashe|555|1990-07-09",person("S1","lastName")+"|"+person("S1","phone")+"|"+
      person("S1","birthday"));
    b.press("f:edit",new String[0]);
    // Cancel discards the changed first name, both on the page and in the table.
    b.press("f:cancel",new String[] {"f:firstName","Joe"});
    assertEquals("Jo Ashe",b.heading());
    assertEquals("Jo",person("S1","firstName"));
  }

  @Test
  public void nameOrderToggles() throws Exception {
    Browser b=signIn("P1");
    // Each press switches the heading between "first last" and "last, first".
    b.press("f:nameOrder",new String[0]);
    assertEquals("Lee, Ann",b.heading());
    b.press("f:nameOrder",new String[0]);
    assertEquals("Ann Lee",b.heading());
  }

  @Test
  public void teamEditorManagesMembers() throws Exception {
    Browser b=signIn("Q1");
    b.press("f:team",new String[0]);
    assertEquals("Team Hawks: 4 members",b.heading());
    b.press("f:add",new String[0]);
    b.press("f:edit",new String[0]);
    b.press("f:submit",new String[] {"f:firstName","Hy","f:lastName","Zed"});
    assertEquals("Hy Zed",b.heading());
    b.press("f:doneMember",new String[0]);
    assertEquals("Team Hawks: 5 members",b.heading());
    // Member rows are numbered from 0. Row 1 is Eli Fox (Q2), and row 3, deleted below, is Gus
    // (Q4).
    b.press("f:members:1:edit",new String[0]);
    assertEquals("Eli Fox",b.heading());
    b.press("f:doneMember",new String[0]);
    b.press("f:members:3:delete1",new String[0]);
    assertNull(person("Q4","id"));
    assertEquals("Team Hawks: 4 members",b.heading());
    b.press("f:deleteChecked",new String[] {"f:members:1:delete","on","f:members:2:delete","on"});
    assertEquals("Team Hawks: 2 members",b.heading());
    assertNull(person("Q2","id"));
    // Deleting a person also removes that person's entries; N5 belonged to Q2.
    assertNull(dbh.getStringById("Entries","id","N5"));
    b.press("f:done",new String[0]);
    assertEquals("Dee Fox",b.heading());
  }

  @Test
  public void teamFilesDownload() throws Exception {
    Browser b=signIn("P1");
    b.press("f:importExport",new String[0]);
    // Team T1 has P1, P2 and P3, so the roster holds a header and three rows, four lines in all.
    // The empty columns are P2's NULL fields.
    String roster=b.press("f:roster",new String[0]);
    assertTrue(b.contentType.startsWith("text/csv"));
    assertTrue(roster.startsWith("\"id\",\"firstName\",\"lastName\",\"teamId\""));
    assertTrue(roster.indexOf("\"P2\",\"Bo\",\"Kim\",\"T1\",\"M\",\"2001-01-01\",,,,\n")>0);
    assertEquals(4,roster.split("\n").length);
    // This press works because the CSV response did not replace page. Only T1's entries in M1 come
    // back, so N4 on M2 is left out.
    String entries=b.press("f:entries",new String[0]);
    assertEquals("\"id\",\"personId\",\"eventId\",\"group\",\"alternate\",\"scratched\"\n"+
      "\"N3\",\"P2\",\"E2\",\"A\",\"false\",\"false\"\n"+
      "\"N1\",\"P1\",\"E1\",,\"false\",\"false\"\n"+
      "\"N2\",\"P1\",\"E2\",\"A\",\"true\",\"false\"\n",entries);
  }

  @Test
  public void teamChecksDownload() throws Exception {
    Browser b=signIn("P1");
    b.press("f:importExport",new String[0]);
    String checks=b.press("f:checks",new String[0]);
    assertTrue(b.contentType.startsWith("text/csv"));
    assertTrue(checks,checks.startsWith("\"Check: "));
  }

  @Test
  public void teamFilesUpload() throws Exception {
    Browser b=signIn("R1");
    b.press("f:importExport",new String[0]);
    b.upload("f:uploadRoster","\"id\",\"firstName\",\"lastName\",\"teamId\",\"genderId\",\"email\"\n"+
      "\"R1\",\"Hal\",\"Orr\",\"T3\",\"M\",\n"+
      "\"R2\",\"Ida\",\"Orr\",\"\",\"F\",\"ida@x\"\n"+
      ",\"Max\",\"New\",,\"M\",\n"+
      "\"Z1\",\"Kit\",\"Oak\",\"T3\",\"F\",\n");
    assertEquals("File up.csv, line 5: Z1 is not of your team",b.text("f:rosterErrors"));
    assertEquals("Error uploading file",b.text("f:rosterStatus"));
    assertEquals("Deleted: 0 Inserted: 1 Updated: 1 Unchanged: 1 Total rows: 3",b.text("f:rosterInfo"));
    assertEquals("ida@x|T3",person("R2","email")+"|"+person("R2","teamId"));
    assertEquals(1,dbh.getInt("People","count(*)","firstName='Max' AND teamId='T3'"));
    assertEquals("T9",person("Z1","teamId"));

    // A null csv posts an empty file part, which changes nothing: R2 keeps N6 and N7.
    b.upload("f:uploadEntries",null);
    assertEquals("No file was chosen",b.text("f:entriesErrors"));
    assertEquals(2,dbh.getInt("Entries","count(*)","personId='R2'"));

    // N6 matches and is unchanged, the row without an id is inserted for R1, and N7, absent from
    // the file, is deleted: 1+1+1 = 3 rows. Unquoted CSV is read as well.
    b.upload("f:uploadEntries","id,personId,eventId,group,alternate,scratched\n"+
      "N6,R2,E1,,false,false\n"+
      ",R1,E2,C,true,false\n");
    assertEquals("Upload complete",b.text("f:entriesStatus"));
    assertEquals("Deleted: 1 Inserted: 1 Updated: 0 Unchanged: 1 Total rows: 3",b.text("f:entriesInfo"));
    assertNull(dbh.getStringById("Entries","id","N7"));
    assertEquals("E2|C|true",dbh.getString("Entries","CONCAT(eventId,'|',group,'|',alternate)",
      "personId='R1'"));
  }

  @Test
  public void checkoutShowsAmountsWaiversAndEntries() throws Exception {
    Browser b=signIn("P1");
    b.press("f:checkout",new String[0]);
    String entries=b.text("f:entries");
    // Only P1's two entries in M1 appear: E1, and E2 as alternate in group A. N4 on M2 does not.
    assertTrue(entries,entries.matches("1 [^,]+ 2 [^,]+, group A \\(alternate\\)"));
    b.press("f:summary",new String[0]);
    // From G1: charged 30 plus surcharge 2 gives 32, paid 10 plus discount 5 gives 15, and due is
    // 32 - 15 = 17. G9 on M2 is not counted.
    assertEquals("32|15|17|true|true",b.text("f:charged")+"|"+b.text("f:paid")+"|"+
      b.text("f:due")+"|"+b.text("f:waiver")+"|"+b.text("f:membership"));
    b.press("f:checkout",new String[0]);
    b.press("f:teamSummary",new String[0]);
    // The team sums G1 to G3 without surcharge or discount: charged 30+20+15 = 65, paid 10+20+0 =
    // 30, due 35. The waiver shows false because G2 is unsigned.
    assertEquals("3|65|30|35|false|false",b.text("f:members")+"|"+b.text("f:charged")+"|"+
      b.text("f:paid")+"|"+b.text("f:due")+"|"+b.text("f:waiver")+"|"+b.text("f:membership"));
  }

  @Test
  public void logoutEndsTheSignIn() throws Exception {
    Browser b=signIn("P1");
    b.press("f:logout",new String[0]);
    assertEquals("You are signed out",b.heading());
    assertTrue(b.page.indexOf("(not signed in)")>0);
  }

  @Test
  public void formPostedAgainAfterBackIsRefused() throws Exception {
    Browser b=signIn("P3");
    b.press("f:edit",new String[0]);
    String editPage=b.page;
    b.press("f:submit",v("f:phone","1"));
    // Setting page back to the saved edit page acts as a browser's back button, so the stale form
    // is posted a second time.
    b.page=editPage;
    b.press("f:submit",v("f:phone","2"));
    assertEquals("This page was out of date",b.heading());
    assertEquals("1",person("P3","phone"));
  }
}
