/*
 * Runs App's command-line jobs through doMainProcessing as main would, catching everything printed
 * to standard output and error, and checks the output or error message of each job: help, creating
 * and upgrading the database, SQL from arguments, files and standard input, export, snapshots,
 * backup, server, repair and connection options. The two nested EditModule classes form a small
 * schema with a foreign key, loaded only when a run passes MODULES with -D. Each test gets a db
 * path inside a TemporaryFolder, and the system properties that runs may set are cleared
 * afterwards because they are shared by the whole JVM.
 */
package net.valrario.dbgui;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line jobs of App, run as main runs them, on Mckoi databases in temp folders. */
public class AppCommandLineTest {

  /** A module with a table of its own. */
  public static class Teams extends EditModule {
    public String getTableName() {
      return "Teams";
    }
    protected void addFields() {
      FieldString id=newStringField("id",10);
      // The key is set before the field is added; upgrade reports it as "primary key Teams(id)".
      id.setPrimaryKey();
      addField(id);
      addStringField("name",20);
      FieldInteger size=newIntegerField("size");
      // The default 3 shows up in the export test for a row inserted without a size.
      size.setDefault(new Integer(3));
      addField(size);
    }
  }

  /** A module whose table has a foreign key to Teams. */
  public static class People extends EditModule {
    public String getTableName() {
      return "People";
    }
    protected void addFields() {
      FieldString id=newStringField("id",10);
      id.setPrimaryKey();
      addField(id);
      FieldString teamId=newStringField("teamId",10);
      // This key is why upgrade output ends with the foreign key from People(teamId) to Teams(id).
      teamId.setForeignKey("Teams","id");
      addField(teamId);
    }
  }

  /** The -D value that names both test modules. */
  private static final String MODULES="VALRARIO_MODULES="+Teams.class.getName()+" "+
    People.class.getName();
  /**
   * Expected output of SELECT 1: the count line, the column heading "1", its underline and the
   * value.
   */
  private static final String RESULT_1="Results: count=1\n1\n-\n1\n";

  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  private String db;

  /** Without -D the runs load no module, whatever top.modules names. */
  @Before
  public void setUp() {
    // The db folder does not exist yet; a run with -createDB or -initDB makes it.
    db=new File(tmp.getRoot(),"db").getPath();
    System.setProperty("VALRARIO_MODULES","");
  }

  @After
  public void clearProperties() {
    // The properties would otherwise carry into later tests in the same JVM.
    System.clearProperty("VALRARIO_MODULES");
    System.clearProperty("VALRARIO_PASSWORD");
  }

  /**
   * Run args through app as main does, without the exit, after loading the resource file props
   * if not null. Return what was printed on standard output and error.
   */
  private String run(App app, String props, String[] args) {
    // The real streams are kept to be restored in finally, even when the run throws.
    PrintStream out=System.out;
    PrintStream err=System.err;
    ByteArrayOutputStream buf=new ByteArrayOutputStream();
    // Autoflush, with output and error both going to the one buffer, keeps the printed lines in
    // the order they were written.
    PrintStream ps=new PrintStream(buf,true);
    System.setOut(ps);
    System.setErr(ps);
    try {
      if (props!=null) {
        // Resources are initialized before the file is loaded into them.
        app.initResources();
        app.loadResourceProperties(props);
      }
      // A job that fails throws instead of returning, and error relies on that exception reaching
      // it.
      assertTrue(app.doMainProcessing(args));
    } finally {
      System.setOut(out);
      System.setErr(err);
      // Closing in finally releases the database so the next run in the same test can open it.
      app.closeDatabase();
    }
    return buf.toString();
  }

  private String run(String[] args) {
    return run(new App(),null,args);
  }

  /** Run one option, with its argument if not null, on the test database. */
  private String onDb(String option, String arg) {
    if (arg==null)
      return run(new String[] {"-db",db,option});
    return run(new String[] {"-db",db,option,arg});
  }

  /** The message of the error that ends the run. */
  private String error(String[] args) {
    try {
      run(args);
    } catch (RuntimeException ex) {
      return ex.getMessage();
    }
    // fail always throws; the return is only there for the compiler.
    fail("no error");
    return null;
  }

  private static void write(File f, String text, boolean append) throws IOException {
    FileWriter w=new FileWriter(f,append);
    w.write(text);
    w.close();
  }

  private static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()));
  }

  @Test
  public void helpPrintsEveryOption() {
    App app=new App();
    // The expected lines are one header line, one line per option starting with its name and a
    // space, and one more line, hence names.length+2.
    String[] lines=run(app,null,new String[] {"-help"}).split("\n");
    String[] names=app.optionParser.getOptionNames();
    assertEquals(names.length+2,lines.length);
    for (int i=0; i<names.length; i++)
      assertTrue(lines[i+1],lines[i+1].startsWith(names[i]+" "));
  }

  @Test
  public void createDbThenCheckUpgradeAndUpgrade() throws Exception {
    assertEquals("Creating the database\n",onDb("-createDB",null));
    App app=new App();
    app.initResources();
    // -createDB writes db.conf with exactly the database.confContents resource plus a newline.
    assertEquals(app.getResourceString("database.confContents")+"\n",
      read(new File(db,"db.conf")));
    String check=run(new String[] {"-db",db,"-D",MODULES,"-checkUpgrade"});
    // Options is reported first, before the modules' tables, up to the People foreign key last.
    assertTrue(check,check.startsWith("Missing table Options\n"));
    assertTrue(check,check.contains("Missing table Teams\nMissing column Teams.id\n"));
    assertTrue(check,check.endsWith("Missing foreign key People(teamId) to Teams(id)\n"));
    // The MODULES value from the -D run is still in the system properties, so this run without -D
    // checks the same modules and must print the same lines.
    assertEquals(check,onDb("-checkUpgrade",null));
    // -upgrade prints the same lines with "Adding" in place of "Missing".
    assertEquals(check.replaceAll("Missing ","Adding "),onDb("-upgrade",null));
    assertEquals("",onDb("-checkUpgrade",null));
  }

  @Test
  public void initDbMakesEveryTable() {
    String out=run(new String[] {"-db",db,"-D",MODULES,"-initDB"});
    // -initDB creates the database and adds every table in one run.
    assertTrue(out,out.startsWith("Creating the database\nAdding table Options\n"));
    assertTrue(out,out.contains("\nAdding primary key Teams(id)\nAdding column Teams.name\n"));
    assertTrue(out,out.endsWith("\nAdding foreign key People(teamId) to Teams(id)\n"));
    assertEquals("",onDb("-checkUpgrade",null));
  }

  @Test
  public void upgradeRefusals() {
    // The two options conflict no matter where -db comes in the arguments.
    String both=error(new String[] {"-upgrade","-db",db,"-checkUpgrade"});
    assertEquals("Options -upgrade and -checkUpgrade cannot be used together",both);
    String none=error(new String[] {"-db",db,"-sql","SELECT 1"});
    assertEquals("There is no database at "+db+"/db.conf; use -initDB to create one",none);
    // A job on a missing database must fail without creating the folder.
    assertFalse(new File(db).exists());
  }

  @Test
  public void sqlPrintsResultTable() {
    // Options run in order, so the database exists before the CREATE TABLE runs.
    run(new String[] {"-db",db,"-createDB","-sql","CREATE TABLE T (id VARCHAR(5), n INTEGER)"});
    // An update statement prints nothing.
    assertEquals("",onDb("-sql","INSERT INTO T (id,n) VALUES ('a',1), ('bb',NULL)"));
    // Strings are quoted, each column is padded to its widest entry plus a space, and NULL prints
    // as nothing: "bb" quoted is 4 wide, so "a" quoted gets two spaces.
    assertEquals("Results: count=2\nid   n\n--   -\n\"a\"  1\n\"bb\" \n",
      onDb("-sql","SELECT id,n FROM T ORDER BY id"));
  }

  @Test
  public void sqlFileGoesOnAfterABadStatement() throws Exception {
    File f=tmp.newFile("in.sql");
    // Statements end with ';' and may span lines; the bad SELECT x prints an Exception line and
    // the file goes on to the next statement.
    write(f,"CREATE TABLE T (n INTEGER);\nINSERT INTO T (n)\n  VALUES (1);\n\n"+
      "SELECT x FROM T;\nSELECT n FROM T;\n",false);
    String out=run(new String[] {"-db",db,"-createDB","-sqlfile",f.getPath()});
    assertEquals("Creating the database\nException: SELECT x FROM T: Reference 'x' not found.\n"+
      "Results: count=1\nn\n-\n1\n",out);
  }

  @Test
  public void sqliRunsStatementsUntilQuit() {
    // System.in is saved and restored in finally, like the output streams in run.
    InputStream in=System.in;
    // The input exercises !update, !errorinfo after a failed statement, a statement over two
    // lines, and quit, after which SELECT 1 must not run.
    String input="CREATE TABLE T (n INTEGER);\n!update INSERT INTO T (n) VALUES (7);\n"+
      "SELECT x FROM T;\n!errorinfo;\nSELECT n\nFROM T;\nquit;\nSELECT 1;\n";
    System.setIn(new ByteArrayInputStream(input.getBytes()));
    String out;
    try {
      out=run(new String[] {"-db",db,"-createDB","-sqli"});
    } finally {
      System.setIn(in);
    }
    assertTrue(out,out.startsWith("Creating the database\nEnter SQL statements"));
    assertTrue(out,out.contains("\nSQL> Results: 1\n"));
    assertTrue(out,out.contains("\nSQL> Exception: SELECT x FROM T: Reference 'x' not found.\n"+
      "SQL> net.valrario.util.MoreException: SELECT x FROM T"));
    // The second line of the split statement gets the SQL>> prompt, and the output ends at the
    // prompt where quit was typed.
    assertTrue(out,out.endsWith("\nSQL> SQL>> Results: count=1\nn\n-\n7\nSQL> "));
  }

  @Test
  public void exportSnapshotAndBackup() throws Exception {
    run(new String[] {"-db",db,"-D",MODULES,"-initDB",
      "-sql","INSERT INTO Teams (id,name) VALUES ('T1','Blue')"});
    File props=tmp.newFile("export.properties");
    // The export list names Teams and a name that is no module class; the run must still succeed
    // and export only Teams.
    write(props,"top.modules.export="+Teams.class.getName()+" NoSuchModule\n",false);
    File out=new File(tmp.getRoot(),"out.txt");
    File dir=tmp.newFolder("snap");
    // One run writes both the export file and a snapshot in the folder, with the same text.
    String[] args={"-db",db,"-exportdb",out.getPath(),"-textSnapShot",dir.getPath()};
    App app=new App();
    assertTrue(run(app,props.getPath(),args).contains("Database written to "+out+"\n"));
    String text="!exportVersion 1\n!appInfo "+app.getResourceString("about.ExportAppInfo")+
      "\n!type database\n!table Teams\n!columns id,name,size\n\"T1\",\"Blue\",3\n";
    assertEquals(text,read(out));
    File[] snaps=dir.listFiles();
    assertEquals(1,snaps.length);
    // The snapshot name is four digits, then five groups of a dash and two digits, then .txt.
    assertTrue(snaps[0].getName(),snaps[0].getName().matches("\\d{4}(-\\d\\d){5}\\.txt"));
    assertEquals(text,read(snaps[0]));
    // Running again must refuse to overwrite the existing export file.
    assertEquals("The file "+out+" already exists",error(args));
    assertEquals("No Backup.directory value found in database",
      error(new String[] {"-db",db,"-backup"}));
  }

  @Test(timeout=60000)
  public void runServerServesUntilShutdown() throws Exception {
    onDb("-createDB",null);
    // Binding to port 0 takes a free port; it is closed at once so the server can listen on it.
    ServerSocket free=new ServerSocket(0);
    int port=free.getLocalPort();
    free.close();
    // These lines are appended to db.conf so the server listens on that address and port.
    write(new File(db,"db.conf"),"jdbc_server_address=127.0.0.1\njdbc_server_port="+port+"\n",
      true);
    // An array lets the thread pass out any Throwable for the check at the end.
    final Throwable[] thrown={null};
    Thread server=new Thread() {
      public void run() {
        try {
          new App().doMainProcessing(new String[] {"-db",db,"-runserver"});
        } catch (Throwable th) {
          thrown[0]=th;
        }
      }
    };
    server.start();
    // Poll until the server accepts a connection; if the server thread has died, the assertion
    // stops the loop, and the test timeout bounds it otherwise.
    for (;;) {
      try {
        new Socket("127.0.0.1",port).close();
        break;
      } catch (IOException ex) {
        assertTrue(server.isAlive());
        Thread.sleep(100);
      }
    }
    String host="localhost:"+port;
    assertEquals(RESULT_1,run(new String[] {"-dbhost",host,"-sql","SELECT 1"}));
    // SHUTDOWN over the server connection ends -runserver, so the thread should finish within the
    // 10 second join.
    run(new String[] {"-dbhost",host,"-sql","SHUTDOWN"});
    server.join(10000);
    assertFalse(server.isAlive());
    assertNull(thrown[0]);
  }

  @Test
  public void repairChecksTheDataFolder() {
    onDb("-createDB",null);
    String out=onDb("-repair",null);
    // -repair prints a report on the data folder whose lines start with "+ ".
    assertTrue(out,out.startsWith("+ Found state store: "));
    assertTrue(out,out.contains("\n+ COMMITTED TABLE: "));
  }

  @Test
  public void connectionAndOutputOptions() {
    // With -trace each stage prints a TRACE line and the statement is echoed with "SQL: " before
    // its result.
    assertEquals("TRACE: Init database\nCreating the database\nTRACE: Setup modules\n"+
      "TRACE: Upgrade database\nSQL: SELECT 1\n"+RESULT_1,run(new String[] {"-db",db,"-createDB",
      "-trace","-debug","-tuneProgress","-sql","SELECT 1"}));
    // -database works as -db, and admin/admin are accepted by the database made above.
    assertEquals(RESULT_1,run(new String[] {"-database",db,"-user","admin","-password","admin",
      "-sql","SELECT 1"}));
    String bad=error(new String[] {"-db",db,"-user","admin","-password","wrong","-sql","SELECT 1"});
    assertEquals("User authentication failed for: admin",bad);
    // A password given through -D VALRARIO_PASSWORD fails the same way as a wrong -password.
    assertEquals(bad,error(new String[] {"-db",db,"-D","VALRARIO_PASSWORD=x","-sql","SELECT 1"}));
  }
}
