package net.valrario.dbgui;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import com.mckoi.database.Database;
import com.mckoi.database.control.DBController;
import com.mckoi.database.control.DBSystem;
import com.mckoi.database.control.DefaultDBConfig;
import com.mckoi.database.control.TCPJDBCServer;
import com.mckoi.database.jdbc.SQLLoginException;
import com.mckoi.tools.DBConglomerateRepairTool;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.DatabaseUpgrade;
import net.valrario.db.Export;
import net.valrario.jshortcut.JShellLink;
import net.valrario.swing.ButtonAction;
import net.valrario.swing.GridBagger;
import net.valrario.swing.HtmlPanel;
import net.valrario.swing.JsFrame;
import net.valrario.swing.JsTextField;
import net.valrario.util.ClassUtil;
import net.valrario.util.DateSpec;
import net.valrario.util.Items;
import net.valrario.util.MoreException;
import net.valrario.util.Option;
import net.valrario.util.OptionParser;
import net.valrario.util.PropertiesUtil;
import net.valrario.util.RecursionLimitException;
import net.valrario.util.ResourceSource;
import net.valrario.util.StringUtil;
import net.valrario.util.UserException;

/** Database editing application */
public class App implements ResourceSource {

  /**
   * Used as the exact exception message that makes doMain exit with status 1 without a dialog,
   * printout or saved traceback.
   */
  static final String SILENT_EXIT_MESSAGE = "SilentExit";

  /** Whether to use a JFrame or a JWindow for the splash screen. */
  boolean useFrame=true;

  /** The default maximum recursion in resource processing. */
  public static final int DEFAULT_MAX_RESOURCE_RECURSE=20;

  protected Top top;
  protected ResourceBundle resources;
  private Properties resourceProperties; //user-specified resources
  protected Window splash;
  protected JLabel splashStatus;
  protected JProgressBar splashProgress;
  protected long progressStartTime; //time of first setSplashProgressPoint call
  protected Module modules[]; // from the <PREFIX>_MODULES property or resource string top.modules
  protected String databasePath;
  protected DBSystem dbSystem;
  protected Connection connection;
  protected DatabaseHelper dbh;
  protected boolean guiMode;

  protected boolean flagHelp;
  protected boolean flagCreateDb;
  protected boolean flagUpgrade;
  protected String userName; //for user connection
  protected String userPassword;
  protected boolean flagBackup;
  protected boolean flagCheckUpgrade;
  protected String flagExportDb;
  protected boolean flagRepair;
  protected boolean flagRunServer;
  protected String flagSql;
  protected boolean flagSqli;
  protected String flagSqlfile;
  protected String flagTextSnapShot;
  protected boolean flagTrace;
  protected boolean flagTuneProgress;
  protected boolean debug;

  protected OptionParser optionParser;

  protected boolean autoCreateDb; //do initDb instead of asking for confirmation

  public static void main(String[] args) {
    (new App()).doMain(args);
  }

  /**
   * doMainProcessing returns true when the run is finished and the program should exit, and false
   * when the GUI stays up. Any Throwable ends the program with status 1.
   */
  public void doMain(String[] args) {
    try {
      if (doMainProcessing(args))
        normalExit();
    } catch(Throwable th) {
      String msg=th.getMessage();
      if (msg!=null && msg.equals(SILENT_EXIT_MESSAGE)) {
        closeDatabase();
        System.exit(1);
      }
      String prefix="Error on startup: ";
      if (debug) {
        System.out.print(prefix);
        th.printStackTrace();
      } else {
        if (top!=null)
          top.exceptionDialog(th);
        else {
          if (msg==null) {
            msg="(null)";
          }
          // Short messages get the exception class name in front so the startup line still says
          // what failed.
          if (msg.length()<20) {
            msg=th.getClass().getName()+": "+msg;
          }
          System.out.println(prefix+msg);
        }
      }
      // The traceback is written only when the application's dot directory exists in the user's
      // home.
      saveTraceback(th);
      closeDatabase();
      System.exit(1);
    }
  }
    
  /**
   * Resources load first because option parsing, help and errors all format resource strings. top
   * is created before parsing so -debug can configure it. top stays null in a headless
   * environment.
   */
  public boolean doMainProcessing(String[] args) {
    initResources();
    DateSpec.initResources(this);
    if (!GraphicsEnvironment.isHeadless()) {
      top=newTop();
    }
    parseArgs(args);
    if (debug) {
      if (top!=null)
        top.setDebugUserExceptions(true);
    }
    // Help text is already printed by the -help option action during parsing.
    if (flagHelp)
      return true;
    if (flagRepair) {
      runRepair();
      return true;
    }
    if (flagRunServer) {
      runServer(); //This does not return until the database is shut down.
      return true;
    }
    // The GUI runs only when no command-line action was requested. -repair and -runserver have
    // already returned above.
    if (flagSql==null && flagSqlfile==null && !flagSqli &&  //TODO disable sqli
        !flagUpgrade && !flagCheckUpgrade && !flagCreateDb &&
        flagExportDb==null && flagTextSnapShot==null &&
        !flagBackup)
      guiMode=true;
    else
      guiMode=false;
    if (guiMode) {
      if (top==null)
        throw new IllegalArgumentException(
          "Can't run gui commands in headless mode");
      splashScreenOpen();
    }
    // Progress and status calls do nothing when there is no splash, so they are safe in
    // command-line modes.
    setSplashProgressPoint(0,1);
    setSplashStatus(getResourceString("startup.InitDatabase"));
    if (flagTrace)
      trace("Init database");
    if (!initDatabase())
      return true; //TODO someone canceled an operation, should shut down somehow
    setSplashProgressPoint(0,3);
    setSplashStatus(getResourceString("startup.InitModules"));
    if (flagTrace)
      trace("Setup modules");
    setupModules();
    if (flagUpgrade) {
      setSplashProgressPoint(0,4);
      setSplashStatus(getResourceString("startup.InitDatabaseUpgrade"));
    }
    if (flagTrace)
      trace("Upgrade database");
    // Runs in every mode, but does nothing unless -upgrade or -checkUpgrade was given or
    // checkMckoiDbPath set flagUpgrade.
    initDatabaseUpgrade();
    if (guiMode) {  //TODO do some of this stuff for -sqli
      SchemaVersion sv=newSchemaVersion();
      if (!sv.upgradeIfOld())
        return true;
    }
    // Export, backup and snapshot can all run in one invocation before any SQL option. Of -sql,
    // -sqlfile and -sqli only the first one present runs.
    if (flagExportDb!=null)
      exportDatabase(flagExportDb);
    if (flagBackup) {
      String backupDir=getOption("Backup.directory");
      if (backupDir==null || backupDir.length()==0)
        throw new IllegalArgumentException("No Backup.directory value found in database");
      textSnapShot(backupDir);
    }
    if (flagTextSnapShot!=null)
      textSnapShot(flagTextSnapShot);
    if (flagSql!=null) {
      executeSql(flagSql,false);
      return true;
    }
    if (flagSqlfile!=null) {
      readSqlFile(flagSqlfile);
      return true;
    }
    if (flagSqli) {
      sqliMode();  //TODO return a new flag on normal exit, set flag on exception in subclass
      return true;
    }
    if (!guiMode)
      return true;
    setSplashProgressPoint(3,0);
    setSplashStatus(getResourceString("startup.InitTabs"));
    if (flagTrace)
      trace("Init module tabs");
    initModuleTabs(); //calls setSplashProgressPoint(4,n) after each module tab n
    setSplashProgressPoint(5,0);
    setSplashStatus(getResourceString("startup.InitTop"));
    if (flagTrace)
      trace("Pack/select/show top");
    top.postModuleTabsInit();
    top.pack();
    top.selectIntro();
    // The fixed size set after pack overrides the packed size, and the frame is centered on the
    // screen.
    int width=800,height=600;
    top.setSize(width,height);
    Dimension screenSize=top.getToolkit().getScreenSize();
    top.setLocation((screenSize.width-width)/2,(screenSize.height-height)/2);
    top.show();
    top.setDividerLocation(0.5);
    setSplashProgressPoint(6,0);
    splashScreenClose();
    // Runs after top is shown. postInitModules may hand its work to a Worker.
    postInitModules(); //after top is shown
    if (flagTrace)
      trace("doMain done");
    return false;
  }

  /** Initialize the web version of the application.
   * @param dbhost The database host.
   * @return True if the init was successful. */
  public boolean initWeb(String dbhost) {
    // The web version skips argument parsing, splash and GUI mode. A login failure therefore
    // throws instead of prompting.
    databasePath="jdbc:mckoi://"+dbhost;
    initResources();
    DateSpec.initResources(this);
    if (!initDatabase())
      return false;
    setupModules();
    return true;
  }

  /** Release resources held by the Web version. */
  public void releaseWeb() {
    // Needs a successful initWeb, since dbh is set only when initDatabase succeeds.
    dbh.close();
  }

  /** Create the application's top control. */
  protected Top newTop() {
    return new Top(this);
  }

  /** Open a splash screen. */
  protected void splashScreenOpen() {
    String splashTitle=getResourceString("about.splashTitle");
    Container contentPane;
    if (useFrame) {
      // Closing the splash frame ends the whole program with status 0.
      class AppSplash extends JsFrame {
        public AppSplash(String title) {
          super(title);
          addWindowListener(); //so that processClose gets called
        }
        protected void processClose() {
          System.exit(0); //TODO if someone is canceling the progress bar,
                          //then we need to exit silently like SILENT_EXIT_MESSAGE
        }
      }
      JsFrame f=new AppSplash(splashTitle);
      f.setResourceSource(this);
      contentPane=f.getContentPane();
      splash=f;
    } else {
      JWindow w=new JWindow();
      contentPane=w.getContentPane();
      splash=w;
    }
    Dimension screenSize=splash.getToolkit().getScreenSize();
    String splashText=getResourceString("about.info"); //TODO add run options to splash text
    JPanel pane=new JPanel();
    pane.setBorder(BorderFactory.createMatteBorder(2,2,2,2,Color.black));
    pane.setLayout(new BoxLayout(pane,BoxLayout.Y_AXIS));
    contentPane.add(pane);
    HtmlPanel splashPanel=new HtmlPanel(this);
    splashPanel.setBaseDirectory(getHtmlBaseDirectory());
    splashPanel.setBackground(Color.lightGray);
    splashPanel.showHtml(splashText);
    pane.add(splashPanel);
    // The maximum reflects the flags known now. It is raised later if checkMckoiDbPath or upgrade
    // turns on create or upgrade.
    splashProgress=new JProgressBar(0,getSplashProgressMax());
    setSplashProgressPoint(0,0);
    pane.add(splashProgress);
    splashStatus=new JLabel();
    splashStatus.setHorizontalAlignment(SwingConstants.CENTER);
    pane.add(splashStatus);
    splash.pack();
    int width=400,height=200;
    splash.setSize(width,height);
    splash.setLocation((screenSize.width-width)/2,
      (screenSize.height-height)/2);
    splash.show();
  }

  /** Close the splash screen. */
  protected void splashScreenClose() {
    splashStatus=null;
    splash.hide();
    splash.dispose();
    splash=null;
  }

  /** An array showing the milliseconds for each of the progress sequences. */
  protected int[] getSeqTimes() {
    return new int[] {
      1000,
      2000,
      3000,
      1000,
      3000,
      500,
      500,
    };
  }
    
  /** An array showing the values for each of the progress steps of sequence 0. */
  protected int[] getSeq0Values() {
    return new int[] {
      1,
      100,
      200,
      500,
      800,
    };
  }

  /** Set the value for one of the progress points in sequence.
    * A mark of 0 in a sequence after sequence 0 starts that sequence.
    * In sequences 1, 2 and 4 the mark is the number of the module,
    * and the sequence's time is divided evenly among the modules.
    */
  protected void setSplashProgressPoint(int sequence, int mark) {
    if (splashProgress==null)
      return;
    if (flagTuneProgress) {
      long now=System.currentTimeMillis();
      if (progressStartTime==0)
        progressStartTime=now;
      long delta=now-progressStartTime;
      System.out.println("progress point "+sequence+
        "."+mark+" at "+delta);
    }
    // Mark 0 of any sequence after 0 restarts the bar. The base then advances by the span of the
    // sequence that was running before. With times {1000,2000,3000}, starting sequence 1 moves the
    // base from 0 to 1000, and starting sequence 2 then moves it to 3000.
    if (mark==0 && sequence>0) { //We are restarting one of the sequences
      seqBase+=getSeqTimes()[seqLast];
      seqLast=sequence;
    }
    int value=seqBase;
    switch (sequence) {
    case 0:
      value+=getSeq0Values()[mark];
      break;
    case 1: //fall through
    case 2: //fall through
    case 4: {
      int numModules=modules.length;
      int modRange=getSeqTimes()[sequence];
      // Multiplies before dividing so integer division keeps the module share. Example: sequence 1
      // with 4 modules and mark 2 adds 2*2000/4=1000. Modules must already be loaded when
      // sequences 1, 2 or 4 are reported.
      value+=mark*modRange/numModules;
      break;
    }
    }
    splashProgress.setValue(value);
  }
  /**
   * Running state for setSplashProgressPoint: the bar value where the current sequence starts, and
   * the number of that sequence.
   */
  int seqBase=0;
  int seqLast=0;

  /** Get the max number for the progress bar. */
  private int getSplashProgressMax() {
    int sum=getSeqTimes()[0];
    int seqTimes[]=getSeqTimes();
    for (int i=3; i<seqTimes.length; i++)
      sum+=seqTimes[i];
    if (flagCreateDb || flagUpgrade)
      sum+=seqTimes[1]+seqTimes[2]; //Do the init and upgrade again
    return sum;
  }

  /** Show the status under the splash window progress bar. */
  protected void setSplashStatus(String msg) {
    if (splashStatus==null)
      return;
    splashStatus.setText(msg);
  }

  /** Bring up an OK/Cancel dialog for a splash screen question. */
  protected boolean splashConfirmDialog(String prompt) {
    String title=getResourceString("query.Confirm.title");
    int n=JOptionPane.showConfirmDialog(splash,prompt,title,
      JOptionPane.OK_CANCEL_OPTION);
    // OK in an OK/Cancel dialog returns the same value as YES_OPTION. Cancel or closing the dialog
    // gives false.
    return (n==JOptionPane.YES_OPTION);
  }

  /** Bring up a nice dialog for specifying the database root directory.
   * @param dbRootDirectory A default for the initial text in the dialog.
   * @return The database root directory specified, or null if none was found. */
  public File dbRootDialog(String dbRootDirectory) {

    String fmt=getResourceString("query.DbRoot.prompt");
    Object[] args={dbRootDirectory};
    String msg=MessageFormat.format(fmt,args);
    Box panel=Box.createVerticalBox();
    JTextArea introLabel=new JTextArea(msg);
    introLabel.setEditable(false);
    introLabel.setBackground(panel.getBackground());
    panel.add(introLabel);

    //The database root directory field with a browse button.
    final Box dbRootDirBox=Box.createHorizontalBox();
    String locationLabel=getResourceString("query.DbRoot.location");
    dbRootDirBox.add(new JLabel(locationLabel));
    final JTextField dbRootDirField=new JTextField(30);
    dbRootDirField.setText(dbRootDirectory);
    dbRootDirBox.add(dbRootDirField);
    String browseLabel=getResourceString("query.DbRoot.browse");
    ButtonAction browseButton=new ButtonAction(browseLabel) {
      public void action() {
        String title=getResourceString("query.DbRoot.title");
        String approveButtonText=getResourceString("query.DbRoot.approve");
        JsFrame tempFrame=new JsFrame();
        String newDbRootDir=tempFrame.
          selectDirectory(dbRootDirField.getText(),title,approveButtonText);
        if (newDbRootDir!=null)
          dbRootDirField.setText(newDbRootDir);
      }
    };
    dbRootDirBox.add(browseButton);
    panel.add(dbRootDirBox);
    String title=getResourceString("query.DbRoot.title");

    String approveButtonText=
      getResourceString("query.DbRoot.approve");
    String cancelButtonText=
      getResourceString("query.DbRoot.cancel");
    final Object[] options={approveButtonText,cancelButtonText};
    int answer = JOptionPane.showOptionDialog(
      splash,
      panel, title,
      JOptionPane.DEFAULT_OPTION,
      JOptionPane.QUESTION_MESSAGE,
      null,
      options,
      options[0]);
    // 0 is the first option, the approve button. Cancel and closing the dialog both return null.
    if(answer!=0) {
      return null;
    }
    dbRootDirectory=dbRootDirField.getText();
    // Blank text counts as no choice.
    if(dbRootDirectory==null || dbRootDirectory.equals("")) {
      return null;
    }
    return new File(dbRootDirectory);
  }

  /** Parse the program's command-line arguments. */
  protected void parseArgs(String[] args) {
    optionParser=new OptionParser(this);
    Option opt;

    opt=new Option("-backup") {
      public void action(String[] args) {
        flagBackup=true;
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-checkUpgrade") {
      public void action(String[] args) {
        flagCheckUpgrade=true;
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-createDB") {
      public void action(String[] args) {
        flagCreateDb=true;
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-database",1) {
      public void action(String[] args) {
        databasePath=args[0];
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-db",1) {
      public void action(String[] args) {
        databasePath=args[0];
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-dbhost",1) {
      public void action(String[] args) {
        databasePath="jdbc:mckoi://"+args[0];
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-debug") {
      public void action(String[] args) {
        debug=true;
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-exportdb",1) {
      public void action(String[] args) {
        flagExportDb=args[0];
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-help") {
      public void action(String[] args) {
        flagHelp=true;
        giveHelp();
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-initDB") {
      public void action(String[] args) {
        flagCreateDb=true;
        flagUpgrade=true;
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-password",1) {
      public void action(String[] args) {
        userPassword=args[0];
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-repair") {
      public void action(String[] args) {
        flagRepair=true;
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-runserver") {
      public void action(String[] args) {
        flagRunServer=true;
      }
    };
    optionParser.addOption(opt);

    // Only registered on Windows, so elsewhere -setDefaultDB is not a known option.
    if (isWindows()) {
      opt=new Option("-setDefaultDB",1) {
        public void action(String[] args) {
          File dbRoot=dbRootDialog(args[0]);
          if(dbRoot!=null) {
             setDbRootWindowsRegistry(dbRoot.toString());
          }
        }
      };
      optionParser.addOption(opt);
    }

    opt=new Option("-sql",1) {
      public void action(String[] args) {
        flagSql=args[0];
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-sqli") {
      public void action(String[] args) {
        flagSqli=true;
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-sqlfile",1) {
      public void action(String[] args) {
        flagSqlfile=args[0];
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-testDbRootDialog",1) {
      public void action(String[] args) {
        File testDbRoot=dbRootDialog(args[0]);
        System.out.println("dbRoot="+testDbRoot);
        System.exit(0);
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-textSnapShot",1) {
      public void action(String[] args) {
        flagTextSnapShot=args[0];
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-trace") {
      public void action(String[] args) {
        flagTrace=true;
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-tuneProgress") {
      public void action(String[] args) {
        flagTuneProgress=true;
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-upgrade") {
      public void action(String[] args) {
        flagUpgrade=true;
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-user",1) {
      public void action(String[] args) {
        userName=args[0];
      }
    };
    optionParser.addOption(opt);

    opt=new Option("-D",1) {
      public void action(String[] args) {
        PropertiesUtil.setSystemProperty(args[0]);
      }
    };
    optionParser.addOption(opt);

    optionParser.parseOptions(args);

    // Checked after all options are parsed, so the order of these two on the command line does not
    // matter.
    if (flagUpgrade && flagCheckUpgrade) {
      Object eArgs[]={"-upgrade","-checkUpgrade"};
      String msg=getResourceFormatted("error.InvalidOptionCombination",eArgs);
      throw new RuntimeException(msg);
    }
  }

  /** Display command-line help. */
  protected void giveHelp() {
    String msg=getResourceString("help.CLI.header");
    System.out.println(msg);
    String optionNames[]=optionParser.getOptionNames();
    for (int i=0; i<optionNames.length; i++) {
      String name=optionNames[i];
      if (name.startsWith("-"))
        name=name.substring(1);
        // This and the following lines run for every option, not only for names with a leading
        // dash. Example: -createDB looks up help.CLI.option.createdb, and a missing resource
        // prints the key itself.
        name=name.toLowerCase();
        String resStr="help.CLI.option."+name;
        msg=getResourceString(resStr);
        System.out.println(msg);
    }
    msg=getResourceString("help.CLI.footer");
    System.out.println(msg);
  }


  /** Write out the database to the named file, which must not exist yet. */
  protected void exportDatabase(String filename) {
    File outFile=new File(filename);
    if (outFile.exists()) {
      String msg=getResourceFormatted("error.OutputFileExists",filename);
      throw new UserException(msg);
    }
    PrintWriter outw;
    try {
      outw=new PrintWriter(new FileWriter(outFile));
    } catch(IOException ex) {
      throw new MoreException(ex);
    }
    try {
      exportDatabase(outw);
    } finally {
      outw.close();
    }
    String msg=getResourceFormatted("info.Results.ExportedToFile",filename);
    System.out.println(msg);
  }

  /** Write out the database in a text file in the given directory. */
  protected void textSnapShot(String dir) {
    Date now=new Date();
    String dateStr=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(now);
    String fn=dateStr+".txt";
    exportDatabase(dir+File.separator+fn);
  }

  /** Write out the main part of the database.
   * @param outw The stream on which to write the database output.
   */
  public void exportDatabase(PrintWriter outw) {
    Export export=newExport();
    export.open(outw);
    export.writeAppInfo(getResourceString("about.ExportAppInfo"));
    export.writeType("database");

    // Modules are exported in the order of the top.modules.export resource. Names not among the
    // loaded modules, and modules that are not EditModules, are skipped.
    Module xmods[]=getModules(getResourceString("top.modules.export"));
    for (int i=0; i<xmods.length; i++) {
      if (xmods[i]==null)
        continue;   //TODO notify someone that a module was not found
      if (!(xmods[i] instanceof EditModule))
        continue;   //TODO also notify
      EditModule rmod=(EditModule) xmods[i];
      rmod.exportTable(export,null);
    }

    export.close();
  }

  /** Get the named option.
   * Subclasses may override this to look up options in the database.
   * @return null If there is no such option.
   */
  public String getOption(String name) {
    return null;
  }

  /** Return a new Export object.
   * Subclasses may choose to override this to provide their own Export subclass.
   */
  protected Export newExport() {
    return new Export();
  }

  /** Get a new SchemaVersion object.
   * Subclasses may choose to override this to provide their own
   * SchemaVersion subclass.
   */
  protected SchemaVersion newSchemaVersion() {
    return new SchemaVersion(this,top,dbh);
  }

  /** Get the prefix for system property names, with no trailing _. */
  protected String getAppPrefix() {
    return "VALRARIO";
  }

  /** Get the tail end of the default database root directory name.
   * @return The tail end of the default database root directory name.
   */
  protected String getDefaultDbRootTail() {
    return "jdb";
  }

  /** Get the name of the default windows registry path.
   * @return The name of the default windows registry path.
   */
  protected String getDefaultRegistryName() {
    return "Software\\Valrario";
  }

  protected String getAppJarBaseName() {
    return "valrario";
  }

  /** Run the Mckoi repair tool on the database data directory. */
  protected void runRepair() {
    String path=getDbRoot()+File.separator+"data";
    String args[]={"-path",path};
    DBConglomerateRepairTool.main(args);
  }

  protected void runServer() {
    if (flagTrace)
      trace("Mckoi DB server will be started");
    String dbRoot=getDbRoot();
    String pathPropertyName=getAppPrefix()+"_DB_PATH";
    String dbPath=System.getProperty(pathPropertyName);
    if (dbPath==null) {
      dbPath=getResourceFormatted("database.path",dbRoot);
    }
    checkMckoiDbPath(dbPath);
    String dir=getMckoiDir(dbPath);
    if (flagTrace)
      trace("Mckoi DB config file is "+dir);
    runMckoiServer(new File(dir));
    if (flagTrace)
      trace("Mckoi DB server has shut down");
  }

  /** Run Mckoi DB in "server mode".
   * @param configFile The database config file.
   */
  protected void runMckoiServer(File configFile) {
    // The config file's directory is the database root that the config is loaded against.
    File dbRootDir=configFile.getParentFile();

    DBController controller = DBController.getDefault();
    DefaultDBConfig config = new DefaultDBConfig(dbRootDir);
    try {
      config.loadFromFile(configFile);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }

    if (!controller.databaseExists(config)) {
      String emsg=getResourceFormatted("error.DatabaseNotValid",configFile);
      throw new RuntimeException(emsg);
    }
    dbSystem = controller.startDatabase(config);

    // Starts the JDBC TCP interface
    TCPJDBCServer server = new TCPJDBCServer(dbSystem);
    server.start();
    if (flagTrace)
      trace("Mckoi DB server started, waiting for shutdown");

    // Wait until the database has shut down.
    Database database = dbSystem.getDatabase();
    // Polls every two seconds until the database reports shutdown. Interrupts are only traced, and
    // polling goes on.
    while (!database.hasShutDown()) {
      try {
        Thread.sleep(2000);
      } catch (InterruptedException ex) {
        if (flagTrace)
          trace("Sleep interrupted");
      }
    }
    database.waitUntilShutdown();
  }

  /** Execute the given SQL against the database and display the results. */
  protected void executeSql(String sql,boolean interact) {
    boolean doPrint=true;
    ResultSet results=dbh.executeQuery(sql);
    if (!interact) {
      String lowerSql=sql.trim().toLowerCase();
      if (lowerSql.startsWith("insert") ||
          lowerSql.startsWith("update") ||
          lowerSql.startsWith("upsert") ||
          lowerSql.startsWith("alter") ||
          lowerSql.startsWith("create"))
        doPrint=false;
    }
    if (doPrint)
      printResults(results);
    dbh.closeResultSet(results);
  }

  /** Read a file and execute the SQL from it. */
  protected void readSqlFile(String filename) {
    try {
      BufferedReader in=new BufferedReader(new FileReader(filename));
      try {
        processSqlCommands(in,false);
      } finally {
        in.close();
      }
    } catch (IOException ex) {
      throw new MoreException(ex);
    }
  }

  /** Let the user enter SQL commands in an interactive mode */
  protected void sqliMode() {
    BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
    System.out.println(getResourceString("about.SqliIntro"));
    processSqlCommands(in,true);
  }

  /**
   * Lines accumulate, joined by newlines, until one ends with ';' or input ends, and the ';' is
   * dropped. Blank lines are skipped. "quit" ends the loop, "!errorinfo" prints the last statement
   * error's stack trace, and "!update <sql>" runs an update. A statement error is printed and the
   * loop goes on; an IOException ends it.
   */
  protected void processSqlCommands(BufferedReader in,boolean interact) {
    Exception lastException=null;
    String firstPrompt="SQL> ";
    String continuePrompt="SQL>> ";
    String prompt=firstPrompt;
    for (;;) {
      String line=null;
      try {
        boolean lineEndsWithSemi=false;
        for (;;) {
          if (interact) {
            if (line!=null && line.length()>0)
              prompt=continuePrompt;
            System.out.print(prompt);
            System.out.flush();
          }
          String oneLine=in.readLine();
          if (oneLine==null) break;
          oneLine=oneLine.trim();
          if (oneLine.equals("")) continue;
          if (oneLine.endsWith(";")) {
            lineEndsWithSemi=true;
            oneLine=oneLine.substring(0,oneLine.length()-1);
          }
          if (line==null)
            line=oneLine;
          else if (oneLine.length()>0)
            line=line+"\n"+oneLine;
          if (lineEndsWithSemi) break;
        }
        if (line==null) break;	//EOF with no current line
        line=line.trim();
        if (line.equalsIgnoreCase("quit")) break;
        try {
          if (line.startsWith("!errorinfo")) {
            if (lastException==null)
              System.out.println("No exceptions");
            else
              lastException.printStackTrace();
          } else if (line.startsWith("!update ")) {
            // 8 is the length of "!update ".
            String sql=line.substring(8);
            int r=dbh.executeUpdate(sql);
            if (interact)
              System.out.println("Results: "+r);
          } else {
            executeSql(line,interact);
          }
        } catch (Exception ex) {
          System.out.print("Exception: ");
          System.out.println(ex.getMessage());
          lastException=ex;
        }
        line=null;
        prompt=firstPrompt;
      } catch (IOException ex) {
        throw new MoreException(ex);
      }
    }
  }

  protected void printResults(ResultSet results) {
    String[] headers=dbh.resultSetToHeaders(results);
    Object[][] rows=dbh.resultSetToArray(results);
    System.out.print("Results: ");
    if (rows==null) {
      System.out.println("null");
      return;
    } else {
      System.out.println("count="+rows.length);
    }
    printResultsTable(headers,rows);
  }

  private void printResultsTable(String[] headers, Object[][] rows) {
    int[] widths=getColumnWidths(headers,rows);
    int numColumns=headers.length;
    // Caps each column at 160 divided by the column count. Example: 4 columns allow 40 each, while
    // 10 columns give 16, which is raised to 40. headers must not be empty.
    int maxColumnWidth=160/numColumns;
    if (maxColumnWidth<20)
      maxColumnWidth=40;
    for (int c=0; c<widths.length; c++) {
      if (widths[c]>maxColumnWidth)
        widths[c]=maxColumnWidth;
    }
    printHeaders(headers,widths);
    for (int r=0; r<rows.length; r++) {
      // Repeats the header block, after a blank line, every 20 rows.
      if (r>0 && r%20==0) {
        println();
        printHeaders(headers,widths);
      }
      Object[] row=rows[r];
      for (int c=0; c<headers.length; c++) {
        int w=widths[c];
        if (c>0) print(" ");
        printField(row[c],w,true,c==headers.length-1);
      }
      println();
    }
  }

  private void printHeaders(String[] headers, int[] widths) {
    for (int c=0; c<headers.length; c++) {
      int w=widths[c];
      if (c>0) print(" ");
      printField(headers[c],w,false,c==headers.length-1);
    }
    println();
    for (int c=0; c<headers.length; c++) {
      int h=headers[c].length();
      String hDashes=DASHES.substring(0,h);
      int w=widths[c];
      if (c>0) print(" ");
      printField(hDashes,w,false,c==headers.length-1);
    }
    println();
  }

  /**
   * null prints as empty, numbers and booleans unquoted, other values quoted when quote is set.
   * Truncation to w counts the quotes, so a long value loses its closing quote. The last field is
   * not padded, to avoid trailing spaces.
   */
  private void printField(Object obj,int w, boolean quote,boolean lastField) {
    String s;
    if (obj==null)
      s="";
    else if (obj instanceof Number ||
	obj instanceof Boolean || !quote)
      s=obj.toString();
    else
      s='"'+obj.toString()+'"';
    if (s.length()>w)
      s=s.substring(0,w);
    print(s);
    if (s.length()<w && !lastField)
      print(SPACES.substring(0,w-s.length()));
  }
  private void print(String s) {
    System.out.print(s);
  }
  private void println() {
    System.out.println();
  }

  private int[] getColumnWidths(String[] headers, Object[][] rows) {
    int widths[]=new int[headers.length];
    updateMaxWidths(widths,headers,false);
    for (int r=0; r<rows.length; r++)
      updateMaxWidths(widths,rows[r],true);
    return widths;
  }

  private void updateMaxWidths(int widths[], Object data[], boolean quote) {
    int numCols=widths.length;
    for (int c=0; c<numCols; c++) {
      int dataWidth=fieldWidth(data[c],quote);
      if (dataWidth>widths[c])
        widths[c]=dataWidth;
    }
  }

  /**
   * Must follow the same quoting rule as printField: quoted values take 2 extra characters.
   */
  private int fieldWidth(Object data, boolean quote) {
    if (data==null)
      return 0;
    String s=data.toString();
    if (data instanceof Number ||
	data instanceof Boolean ||
	!quote) {
      return s.length();
    } else {
      return s.length()+2;
    }
  }

  private static final String DASHES="----------------------------------------------------------------------------------------------------------------------------------------------------------------";
  private static final String SPACES="                                                                                                                                                                ";

  private void printResultRowFields(Object[][] rows) {
    for (int r=0; r<rows.length; r++) {
      Object row[]=rows[r];
      if (r>0 && row.length>1) System.out.println();
      for (int c=0; c<row.length; c++) {
        Object v=row[c];
        String tStr;
        String vStr;
        if (v==null) {
          tStr="null";
          vStr="null";
        } else {
          tStr=v.getClass().getName();
          vStr=v.toString();
        }
        System.out.print("["+r+"."+c+" "+tStr+"]: ");
        System.out.println(vStr);
      }
    }
  }

  /**
   * All modules are constructed before any init, so init can look up other modules with getModule.
   */
  protected void setupModules() {
    loadModules();
    initModules();
  }

  protected void loadModules() {
    String moduleNames[]=getModuleNames();
    modules=loadModules(moduleNames);
  }

  /** Get the list of module names.
   * This method builds the source as follows:
   * <ol>
   * <li>If the &lt;PREFIX&gt;_MODULES command-line system property is set, use
   *    that value.
   * <li>Else, return the value of the top.modules resource string.
   * </ol>
   */
  protected String[] getModuleNames() {
    String propName=getAppPrefix()+"_MODULES";
    String modstr=System.getProperty(propName);
    if (modstr==null) {
      modstr=getResourceString("top.modules");
    }
    return getModuleNames(modstr);
  }

  /** Parse a list of module names, given as a string, into an array. */
  protected String[] getModuleNames(String modstr) {
    StringTokenizer st=new StringTokenizer(modstr);
    int count=st.countTokens();
    String names[]=new String[count];
    int n=0;
    while (st.hasMoreTokens())
      names[n++]=st.nextToken();
    return names;
  }

  protected Module[] loadModules(String[] moduleNames) {
    Module mm[]=new Module[moduleNames.length];
    for (int n=0; n<moduleNames.length; n++)
      mm[n]=(Module)ClassUtil.newInstance(moduleNames[n],Module.class);
    return mm;
  }

  /** Get the Module for a given class. */
  public Module getModule(Class moduleClass) {
    for (int i=0; i<modules.length; i++) {
      if (modules[i].getClass()==moduleClass)
        return modules[i];
    }
    return null;
  }

  /** Get the Module for a given class name. */
  public Module getModule(String moduleClassName) {
    for (int i=0; i<modules.length; i++) {
      if (modules[i].getClass().getName().equals(moduleClassName))
        return modules[i];
    }
    return null;
  }

  /** Get the Modules for a given list of class names. */
  public Module[] getModules(String[] moduleClassNames) {
    Module rmods[]=new Module[moduleClassNames.length];
    for (int i=0; i<rmods.length; i++) {
      rmods[i]=getModule(moduleClassNames[i]);
    }
    return rmods;
  }

  /** Get the Modules for a given string listing the class names. */
  public Module[] getModules(String moduleClassNamesStr) {
    String[] moduleNames=getModuleNames(moduleClassNamesStr);
    return getModules(moduleNames);
  }

  protected void initModules() {
    for (int n=0; n<modules.length; n++) {
      modules[n].init(this);
    }
  }

  protected void initModuleTabs() {
    for (int n=0; n<modules.length; n++) {
      modules[n].initTab(top);
      // Reported after tab n is built, so mark 0 after the first tab starts sequence 4.
      setSplashProgressPoint(4,n);
    }
  }

  /** Init the modules after top is packed and raised. */
  protected void postInitModules() {
    Worker w=new Worker(this) {
      public void run(Object[] args) {
        postInitModules();
      }
    };
    // If the worker takes the call, this invocation returns; otherwise the modules are
    // post-initialized here.
    if (w.runOutsideEventThread())
      return;

    for (int n=0; n<modules.length; n++) {
      modules[n].postInit();
    }
  }

  /** Get the names of all fields in all tables of a given type. */
  public String[] getTypedFieldNames(Class cl) {
    Vector v=new Vector();
    for (int n=0; n<modules.length; n++) {
      if (modules[n] instanceof EditModule) //TODO instead, call getVisualModule()
        ((EditModule)modules[n]).addTypedFieldNames(v,cl);
    }
    String ss[]=new String[v.size()];
    v.copyInto(ss);
    return ss;
  }

  /** Get the name of the directory containing the database. */
  public String getDbRoot() {
    if (databasePath!=null) {
      return databasePath;
    }
    if (isWindows()) {
      return getDbRootWindows();
    }
    return System.getProperty("user.home")+File.separator+
      getDefaultDbRootTail();
  }

  /** Get the user's home directory. */
  public String getUserHome() {
    return System.getProperty("user.home");
  }

  /**
   * On first use there is no registry value. The user is asked, starting from the personal folder
   * plus the default tail, and the choice is stored. autoCreateDb is set so the missing database
   * is then created without a second question.
   */
  protected String getDbRootWindows() {
    String dbRoot=getDbRootWindowsRegistry();
    if (dbRoot!=null) {
      return dbRoot;
    }
    dbRoot=JShellLink.getDirectory("personal")+"\\"+getDefaultDbRootTail();
    File f=dbRootDialog(dbRoot);
    if(f==null) {
      String emsg=getResourceString("error.NoDatabaseLocation");
      throw new UserException(emsg);
    }
    dbRoot=f.toString();
    setDbRootWindowsRegistry(dbRoot);
    autoCreateDb=true;
    return dbRoot;
  }

  /** Get the database root from the Windows registry, or null if not set. */
  protected String getDbRootWindowsRegistry() {
    RegistryKey r=new RegistryKey(RootKey.HKEY_CURRENT_USER,
      getDefaultRegistryName());
    if (r.exists() && r.hasValue("DatabaseRoot")) {
      RegistryValue v=r.getValue("DatabaseRoot");
      return v.getData().toString();
    }
    return null;
  }

  protected void setDbRootWindowsRegistry(String dbRoot) {
    RegistryKey r=new RegistryKey(RootKey.HKEY_CURRENT_USER,
      getDefaultRegistryName());
    if (!r.exists()) {
      r.create();
    }
    RegistryValue v=new RegistryValue("DatabaseRoot",ValueType.REG_SZ,dbRoot);
    r.setValue(v);
  }

  /** Init the database */
  protected boolean initDatabase() {
    //Locate the class for our database.
    String propName=getAppPrefix()+"_DB_DRIVER";
    String dbClass=System.getProperty(propName);
    if (dbClass==null)
      dbClass=getResourceString("database.driver");
    String clName=null;
    try {
      String[] dbClasses=StringUtil.toArray(dbClass,File.pathSeparatorChar);
      for (int i=0; i<dbClasses.length; i++) {
        clName=dbClasses[i].trim();
        if (!clName.equals(""))
        Class.forName(clName);
      }
    } catch (ClassNotFoundException ex) {
      throw new MoreException(ex,clName);
    }

    String dbRoot=getDbRoot();
    propName=getAppPrefix()+"_DB_PATH";
    String dbPath=System.getProperty(propName);
    String dbDisplay;
    if (dbPath==null) {
      dbDisplay=dbRoot;
      // A databasePath that is already a JDBC URL, such as one built by -dbhost, is used
      // unchanged. Anything else is treated as a directory and formatted into the database.path
      // resource.
      if (dbRoot.toLowerCase().startsWith("jdbc:")) {
        dbPath=dbRoot;
      } else {
        dbPath=getResourceFormatted("database.path",dbRoot);
      }
    } else {
      dbDisplay=dbPath;
    }
    setSplashProgressPoint(0,2);
    setSplashStatus(getResourceFormatted("startup.InitDatabaseAt",dbDisplay));
    // checkMckoiDbPath may set flagCreateDb when the user agrees to create the database. The flag
    // is read again right after the call so the progress bar can widen for the create and upgrade
    // steps.
    if (!flagCreateDb) {
      checkMckoiDbPath(dbPath);
      if (flagCreateDb && splashProgress!=null) //if changed by checkMckoiDbPath
        splashProgress.setMaximum(getSplashProgressMax());
    }

    // The creation URL is always built from dbRoot through database.pathCreate. It replaces dbPath
    // even when dbPath came from the _DB_PATH property.
    if (flagCreateDb) {
      //TODO if we get here early in the case of initDb from not installed
      // then the initDb is done twice, once for the user dialog and once here
      dbPath=getResourceFormatted("database.pathCreate",dbRoot);
      //Write a default mckoi.conf file to the database directory if not exists.
      setupMckoiConfFile(dbPath);
    }

    try {
      Driver dr=DriverManager.getDriver(dbPath);
      Properties p=makeConnectionProperties(dr,dbPath);
      if (flagCreateDb) {
        //TODO supress this notification if !guiMode
        //  However, if we popped up the user dialog, we did that before
        //  we got this far, and we still put this up.  Maybe take it out.
        String cMsg=getResourceString("info.CreatingDatabase");
        startupMessage(cMsg);
      }
      // A null connection means the user canceled the login dialog. initDatabase then reports
      // false.
      connection=getConnectionWithUserRetry(dbPath,p);
      if (connection==null)
        return false;
      dbh=newDatabaseHelper(connection);
      dbh.setDebug(debug);
    } catch (SQLException ex) {
      throw new MoreException(ex);
    }
    return true;
  }

  /** Set the database access from an existing system and connection. */
  public void setDatabase(DBSystem dbsys, Connection conn) {
    dbSystem=dbsys;
    connection=conn;
    dbh=newDatabaseHelper(connection);
    dbh.setDebug(debug);
  }

  /** Create a DatabaseHelper.
    * @param c The connection.
    * @return The new DatabaseHelper.
    */
  protected DatabaseHelper newDatabaseHelper(Connection c) {
    return new DatabaseHelper(this,c);
  }

  /** Get a new connection to the database at dbPath, retrying if the user
    * input is needed.  Inspect the returned exception and prompt for new user
    * name and password if login is disabled or a password is needed.
    */
  protected Connection getConnectionWithUserRetry(String dbPath, Properties p)
      throws SQLException {
    for (;;) {
      String msg;
      try {
        connection=DriverManager.getConnection(dbPath,p);
        return connection;
      } catch (SQLLoginException ex) {
        msg=ex.getMessage();
        // fall through to the retry dialog
      } catch (SQLException ex) {
        msg=ex.getMessage();
        if (!msg.startsWith("User authentication failed") &&
            !msg.equals("username or password have not been set."))
          throw ex;
        if (!guiMode)   // command line, can't prompt interactively
          throw ex;
        // fall through to the retry dialog
      }
      // Popup a dialog telling the user what is wrong, and prompt for updated
      // username and password.
      String title=getResourceString("query.DbUser.title");
      JPanel panel=new JPanel();
      GridBagger gb=new GridBagger(panel);
      JTextArea infoLabel=new JTextArea(msg);
      infoLabel.setEditable(false);
      infoLabel.setBackground(panel.getBackground());
      gb.gbc.gridwidth=2;
      gb.add(infoLabel);
      String labelText;
      JLabel label;
      labelText=getResourceString("query.DbUser.User.label");
      label=new JLabel(labelText);
      gb.gbc.gridwidth=1;
      gb.nextRow();
      gb.add(label);
      JsTextField userField=new JsTextField(20);
      userField.setText(p.getProperty("user"));
      JPasswordField passwordField=new JPasswordField(20);
      gb.add(userField);
      labelText=getResourceString("query.DbUser.Password.label");
      label=new JLabel(labelText);
      gb.nextRow();
      gb.add(label);
      gb.add(passwordField);
      String okButtonText=getResourceString("query.DbUser.ok");
      String cancelButtonText=getResourceString("query.DbUser.cancel");
      Object[] options={okButtonText,cancelButtonText};
      int answer=JOptionPane.showOptionDialog(splash,panel,title,
        JOptionPane.DEFAULT_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null,options,options[0]);
      if (answer!=0)        // canceled
        return null;        //TODO - maybe throw SilentExit?
      String user=userField.getText();
      String password=passwordField.getText();
      // The edited properties are reused by the next connection attempt in the loop.
      p.setProperty("user",user);
      p.setProperty("password",password);
    }
  }

  /** Close the database connections. */
  public void closeDatabase() {
    if (dbh!=null) {
      try {
        dbh.close();
      } catch (Exception ex) {
        System.out.println("Error closing database: "+ex.getMessage());
      }
    }
  }

  /** Init the database upgrade */
  protected void initDatabaseUpgrade() {
    if (flagUpgrade) {
      upgrade(newDatabaseUpgrade(false));
    } else if(flagCheckUpgrade) {
      upgrade(newDatabaseUpgrade(true));
    }
  }

  /** Return the DatabaseUpgrade object to be used for normal upgrades.
   * @param check  If true, don't do the upgrade, just make sure it's not needed.
   */
  public DatabaseUpgrade newDatabaseUpgrade(boolean check) {
    return new DatabaseUpgrade(this,dbh,check) {
      public void println(String msg) {
        App.this.startupMessage(msg);
      }
    };
  }

  /** Return the DatabaseUpgrade object for use with a progress monitor. */
  public DatabaseUpgrade newDatabaseUpgrade(boolean check,
      final ProgressMonitor pm) {
    return new DatabaseUpgradeMonitored(this,dbh,check,pm) {
      public void println(String msg) {
        App.this.startupMessage(msg);
      }
    };
  }

  /** Check if the database directory exists.
   * If we are running a gui interface, ask the user what we should do.
   * If we are not running a gui interface, emit a message and quit.
   * @param path The jdbc path to the database.
   */
  protected void checkMckoiDbPath(String path) {
    String dir=getMckoiDir(path);
    if (dir==null)
      return;
    if (File.separatorChar!='/') {
      dir=dir.replace('/',File.separatorChar);
    }
    File f=new File(dir);
    if (f.exists())
      return;
    if (guiMode) {
      // splashProgress exists here because GUI mode always opens the splash before initDatabase
      // runs.
      splashProgress.setValue(0);
      String msg=getResourceFormatted("query.CreateDatabase",dir);
      if (autoCreateDb || splashConfirmDialog(msg)) {
        flagCreateDb=true;
        flagUpgrade=true;
        return;
      }
      throw new RuntimeException(SILENT_EXIT_MESSAGE);
    }
    String msg=getResourceFormatted("error.NoDatabaseDirectory",dir);
    throw new RuntimeException(msg);
  }

  /** Create a mckoi.conf file at the given path.
   * @param path The jdbc path to the database where we wish to create a mckoi.conf.
   */
  public void setupMckoiConfFile(String path) {
    String dir=getMckoiDir(path);
    if (dir==null)
      return;
    File f=new File(dir);
    if (f.exists())
      return;   //the conf file exists
    
    File parent=f.getParentFile();
    if (parent==null)
      return;
    if (!parent.exists() && !parent.mkdirs()) {
      String msg=getResourceFormatted("error.CantCreateDirectory",parent);
      throw new RuntimeException(msg);
    }
    PrintWriter pw;
    try {
      pw=new PrintWriter(new FileWriter(f));
    } catch(IOException ex) {
      throw new MoreException(ex);
    }
    String confContents=getResourceString("database.confContents");
    pw.println(confContents);
    pw.close();
  }

  /** Get the directory specification from a mckoi database path.
   * If the path does not start with "jdbc:mckoi:local://", return null.
   * Strip off the trailing "?" portion, if any.
   */
  protected String getMckoiDir(String path) {
    String mckoiPrefix="jdbc:mckoi:local://";
    if (!path.toLowerCase().startsWith(mckoiPrefix))
      return null;
    String dir=path.substring(mckoiPrefix.length());
    int qPos=dir.indexOf('?');
    if (qPos>0)
      dir=dir.substring(0,qPos);
    return dir;
  }

  /** Upgrade the database.
   */
  protected void upgrade(DatabaseUpgrade upgr) {
    if (upgr.isCanceled())
      return;
    flagUpgrade=true;
    if (splashProgress!=null)
      splashProgress.setMaximum(getSplashProgressMax());

    // Progress counts 9 for the Options step, 9 for each module's primary step and 1 for each
    // module's foreign step. The monitor maximum is 9*(modules+1)+1, for example 37 with 3
    // modules.
    final int PRIMARY_WEIGHT=9; //relative weight of each upgradePrimary step
    if (upgr instanceof DatabaseUpgradeMonitored) {
      ((DatabaseUpgradeMonitored)upgr).setMaximum(PRIMARY_WEIGHT*(modules.length+1)+1);
      ((DatabaseUpgradeMonitored)upgr).setNote("Options");
    }
    int progress=0;
    upgradeOptionsTable(upgr);

    progress+=PRIMARY_WEIGHT;
    if (upgr instanceof DatabaseUpgradeMonitored)
      ((DatabaseUpgradeMonitored)upgr).setProgress(progress);

    int m;
    for (m=0; m<modules.length; m++) {
      if (upgr.isCanceled())
        return;
      if (upgr instanceof DatabaseUpgradeMonitored) {
        String tabName=modules[m].getEditTabName();
        ((DatabaseUpgradeMonitored)upgr).setNote(tabName);
      }
      modules[m].upgradePrimary(upgr);
      setSplashProgressPoint(1,m);
      progress+=PRIMARY_WEIGHT;
      if (upgr instanceof DatabaseUpgradeMonitored)
        ((DatabaseUpgradeMonitored)upgr).setProgress(progress);
    }
    // Every module's upgradePrimary has run before any module's upgradeForeign. The second pass
    // can therefore rely on first-pass changes made by all modules.
    for (m=0; m<modules.length; m++) {
      if (upgr.isCanceled())
        return;
      if (upgr instanceof DatabaseUpgradeMonitored) {
        String tabName=modules[m].getEditTabName();
        ((DatabaseUpgradeMonitored)upgr).setNote(tabName+" 2");
      }
      modules[m].upgradeForeign(upgr);
      setSplashProgressPoint(2,m);
      progress+=1;
      if (upgr instanceof DatabaseUpgradeMonitored)
        ((DatabaseUpgradeMonitored)upgr).setProgress(progress);
    }
  }

  /** Upgrade the Options table. */
  protected void upgradeOptionsTable(DatabaseUpgrade upgr) {
    // name is VARCHAR(30) and the primary key, value is VARCHAR(100).
    String table="Options";
    upgr.addTable(table);
    upgr.addColumn(table,"name",Types.VARCHAR,30,null);
    upgr.setPrimaryKey(table,"name");
    upgr.addColumn(table,"value",Types.VARCHAR,100,null);
  }

  /** Create properties including user name and password for connecting
    * to the database
    */
  protected Properties makeConnectionProperties(Driver dr,String dbPath) {
    Properties p=new Properties();
    String user=userName;
    if (user==null) {
      String propName=getAppPrefix()+"_USER";
      user=System.getProperty(propName);
    }
    if (user==null)
      user=getResourceString("database.user");
    p.setProperty("user",user);
    String password=userPassword;
    if (userName==null && password==null) {
      String propName=getAppPrefix()+"_PASSWORD";
      password=System.getProperty(propName);
      if (password==null)
        password=getResourceString("database.password");
    }
    if (password==null)
      password="";
    p.setProperty("password",password);
    return p;
  }

  public DBSystem getSession() {
    return dbSystem;
  }
  
  public Connection getConnection() {
    return connection;
  }

  public DatabaseHelper getDatabaseHelper() {
    return dbh;
  }

  /** Get the directory where the application is installed. */
  public String getInstallDirectory() {
    String cp=System.getProperty("java.class.path");
    String jarName=getAppJarBaseName()+".jar";
    if (cp.toLowerCase().indexOf(jarName)<0) { //If we can't find our jar
      String clp=System.getProperty("CLASSPATH");
      if (clp!=null)    //Try the CLASSPATH instead
        cp=clp;
    }
    String[] cc=StringUtil.toArray(cp,File.pathSeparatorChar);
    String jarPath=null;
    for (int i=0; i<cc.length; i++) {
      if (cc[i].toLowerCase().endsWith(jarName)) {
        jarPath=cc[i];
        break;
      }
    }
    if (jarPath==null)
      throw new RuntimeException("Can't find "+jarName+" in classpath");
    File jarFile=new File(jarPath);
    if (!jarFile.isAbsolute()) { //Resolve relative to current directory
      String cwd=System.getProperty("user.dir");
      File f=new File(cwd);
      jarFile=new File(f,jarPath);
    }
    return jarFile.getParent();
  }

  /** Get the directory where HTML pages may be found.
   * This usually corresponds to the "web" subdirectory of the application
   * directory containing the jar file.
   */
  public String getHtmlBaseDirectory() {
    String installDir=getInstallDirectory();
    //Strip a trailing separator and "." from the install directory
    if (installDir.endsWith(File.separator+"."))
      installDir=installDir.substring(0,installDir.length()-2);
    return installDir+File.separator+"web";
  }

  public Top getTop() {
    return top;
  }

  public boolean isDebug() {
    return debug;
  }

  /**
   * Goes to the splash status while the splash is open, then to the main window once it is
   * visible, else to standard output.
   */
  public void startupMessage(String msg) {
    if (splashStatus!=null) {
      setSplashStatus(msg);
    } else if (top!=null && top.isVisible()) {
      top.message("Top",msg);
    } else {
      System.out.println(msg);
    }
  }

  /** Indicate a normal exit. */
  public void normalExit() {
    closeDatabase();
    System.exit(0);
  }

  /** Emit an error message and exit. */
  public void errorExit(String msg) {
    System.out.println(msg);
    closeDatabase();
    System.exit(1);
  }

  /** Save a traceback to the exception log. */
  public void saveTraceback(Throwable th) {
    try {
      String userHome=getUserHome();
      File jrHome=new File(userHome,"."+getAppJarBaseName());
      if (!jrHome.exists())
        return;
      File traceFile=new File(jrHome,"error.txt");
      FileWriter w=new FileWriter(traceFile);
      PrintWriter pw=new PrintWriter(w);
      th.printStackTrace(pw);
      pw.close();
      w.close();
    } catch(Exception ex) {
      return; //don't let this cause additional problems
    }
  }

  /** Given a user's annotation string, return a URL to the
   * image file for that annotation, if any.
   */
  public String getAnnotationImageUrl(String annotation) {
    if (annotation==null || annotation.length()==0)
      return null;
    //lookup the resource and return it, or null
    String jrBase=getInstallDirectory()+File.separator;
    String resName="info.AnnotationImage."+annotation;
    String imageUrl=getResourceFormatted(resName,jrBase);
    if (imageUrl==null || resName.equals(imageUrl))
      return null;
    else
      return imageUrl;
  }

  /** Init our ResourceBundle. */
  public void initResources() {
    resources=ResourceBundle.getBundle("net.valrario.dbgui.Resources");
  }

  /** Load user-defined resource values from a given file. */
  public void loadResourceProperties(String filename) {
    if (resourceProperties==null) {
      resourceProperties=new Properties();
    }
    try {
      FileInputStream ifile=new FileInputStream(filename);
      try {
        resourceProperties.load(ifile);
      } finally {
        ifile.close();
      }
      String msg=getResourceFormatted("info.LoadedResourceProperties",filename);
      startupMessage(msg);
    } catch (Exception ex) {
      String msg=getResourceFormatted("error.LoadingResourceProperties",filename);
      throw new RuntimeException(msg,ex);
    }
  }

  private String getResourceValue(String name) throws MissingResourceException {
    if (resourceProperties!=null) {
      String v=resourceProperties.getProperty(name);
      if (v!=null)
        return v;
    }
    return resources.getString(name);
  }
  
  /**
   * A missing resource returns its own key, never null.
   */
  public String getResourceString(String name) {
    try {
      return getResourceValue(name);
    }  catch (MissingResourceException ex) {
      return name;
    }
  }
  /** Get a resource string, or return null. */
  public String getResourceStringOrNull(String name) {
    try {
      return getResourceValue(name);
    }  catch (MissingResourceException ex) {
      return null;
    }
  }
  public String getResourceFormatted(String name, Object[] args) {
    String fmt=getResourceString(name);
    return MessageFormat.format(fmt,args);
  }
  public String getResourceFormatted(String name, Object arg) {
    String fmt=getResourceString(name);
    Object[] args={arg};
    return MessageFormat.format(fmt,args);
  }
  public String getResourceFormatted(String name,Object[] args,String[] fieldNames) {
    String fmt=getResourceFormat(name,fieldNames);
    return MessageFormat.format(fmt,args);
  }
  public String getResourceFormattedRecurse(String name,Object[] args,
      String[] fieldNames, Items ctx, int maxRecurse) {
    String fmt=getResourceString(name);
    if (maxRecurse>0) {
      fmt=replaceResourceRecurse(fmt,ctx,maxRecurse);
    }
    if (fieldNames!=null) {
      fmt=mapFieldNamesToNumbers(fmt,fieldNames);
    }
    return MessageFormat.format(fmt,args);
  }
  public String getResourceFormat(String name,String[] fieldNames) {
    String fmt=getResourceString(name);
    return mapFieldNamesToNumbers(fmt,fieldNames);
  }
  /** Like getResourceFormat, after replacing any nested {@<resourcename>} resource names. */
  public String getResourceFormatRecurse(String name,String[] fieldNames) {
    String fmt=replaceResourceRecurse(getResourceString(name));
    return mapFieldNamesToNumbers(fmt,fieldNames);
  }

  /** Map field names in a MessageFormat string, like {fieldName, ...} to
   * field numbers, like {0, ...}.
   * @param s The MessageFormat string to process.
   * @param fieldNames The names of fields to map to field numbers.
   * @return Modified string.
   */
  protected String mapFieldNamesToNumbers(String s, String[] fieldNames) {
    return StringUtil.mapFieldNamesToNumbers(s,fieldNames);
  }

  /** Get the named resource, processing any nested
   * {@<resourcename>} resource names.
   */
  public String getResourceStringRecurse(String name) {
    String value=getResourceStringOrNull(name);
    if (value==null) {
      return name;
    }
    return replaceResourceRecurse(value);
  }

  /** Recursively replace resources in the given string. */
  public String replaceResourceRecurse(String s) {
    return replaceResourceRecurse(s,null,DEFAULT_MAX_RESOURCE_RECURSE);
  }

  /** Recursively replace resources in the given string.
   * @param s The string to process.
   * @param ctx An optional extra Items context defining additional items for
   * resource replacement before looking in the application resources.
   * @param maxRecurse The recursion limit.
   * @return The replaced string.
   */
  public String replaceResourceRecurse(String s,
      Items ctx, int maxRecurse) {
    // This is not the most efficient way to do this, but it will do for now.
    if (s==null) {
      return s;
    }
    int openPos=s.indexOf("{@");
    if (openPos<0) {
      return s;
    }
    StringBuffer sb=new StringBuffer();
    int start=0;
    while (openPos>=0 && openPos<s.length()) {
      sb.append(s.substring(start,openPos));
      int closePos=s.indexOf("}",openPos);
      // An opening "{@" with no later "}" always throws rather than passing the text through.
      if (closePos<0) {
        String eMsg="Missing close brace in resource after "+
            s.substring(openPos,s.length());
        throw new RuntimeException(eMsg);
      }
      String name=s.substring(openPos+2,closePos);
      String v=null;
      if (ctx!=null) {
        v=(String)ctx.getValue(name);
      }
      if (v==null) {
        v=getResourceStringOrNull(name);
      }
      if (v!=null) {
        // The depth limit is only checked when a name resolves, so a string whose names are all
        // unknown never throws, even at depth 0.
        if (maxRecurse<=0) {
          throw new RecursionLimitException(name);
        }
        try {
          v=replaceResourceRecurse(v,ctx,maxRecurse-1);
        } catch (RecursionLimitException ex) {
          // Prefixes this level's name so the final message shows the whole chain of names that
          // led to the limit.
          ex.setMessage(name+"->"+ex.getMessage());
          throw ex;
        }
        sb.append(v);
      }
      start=closePos+1;
      openPos=s.indexOf("{@",start);
    }
    if (start<s.length()) {
      sb.append(s.substring(start));
    }
    return sb.toString();
  }

  public void trace(String msg) {
    System.out.println("TRACE: "+msg);
  }

  /** Are we running in a Windows environment?
   * @return True if we appear to be running in a Windows environment.
   */
  public boolean isWindows() {
    String osName=System.getProperty("os.name");
    osName=osName.toLowerCase();
    return osName.startsWith("windows");
  }

  /**
   * Reports cancellation and progress through the given ProgressMonitor, which must not be null.
   */
  class DatabaseUpgradeMonitored extends DatabaseUpgrade {
    ProgressMonitor pm;
    public DatabaseUpgradeMonitored(App app, DatabaseHelper dbh,
        boolean check, ProgressMonitor pm) {
      super(app,dbh,check);
      this.pm=pm;
    }
    public boolean isCanceled() {
      return pm.isCanceled();
    }
    public void setMaximum(int n) {
      pm.setMaximum(n);
    }
    public void setProgress(int n) {
      pm.setProgress(n);
    }
    public void setNote(String s) {
      pm.setNote(s);
    }
  }
}
