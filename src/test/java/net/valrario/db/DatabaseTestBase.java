/*
 * Gives each test a new, empty database inside a TemporaryFolder, opened with the driver, URL,
 * user and password from App's resources. Subclasses work through the shared app, dbh and conn
 * fields; the connection is closed after each test and the rule deletes the folder.
 */
package net.valrario.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import net.valrario.dbgui.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Opens a new Mckoi database in a temp folder, as App does, for each test. */
public abstract class DatabaseTestBase {

  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  protected App app;
  protected DatabaseHelper dbh;
  protected Connection conn;

  @Before
  public void openDatabase() throws Exception {
    app=new App();
    app.initResources();
    Class.forName(app.getResourceString("database.driver"));
    File dir=tmp.getRoot();
    // The folder path is filled into the database.pathCreate pattern, and the config file is set
    // up before the connection is opened.
    String url=app.getResourceFormatted("database.pathCreate",dir.getPath());
    app.setupMckoiConfFile(url);
    conn=DriverManager.getConnection(url,app.getResourceString("database.user"),
      app.getResourceString("database.password"));
    // App receives the connection before its DatabaseHelper is fetched.
    app.setDatabase(null,conn);
    dbh=app.getDatabaseHelper();
  }

  @After
  public void closeDatabase() throws Exception {
    conn.close();
  }
}
