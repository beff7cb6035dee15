package net.valrario.dbgui;

import javax.swing.ProgressMonitor;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.DatabaseUpgrade;
import net.valrario.util.Items;

/**
 * Compares the schema version kept in the Options table with the program's version
 * (resource database.schemaVersion). When the database is older, the modules' schema is
 * checked, and if anything is missing the user is asked to upgrade.
 */
public class SchemaVersion {

  /** The name of the Options row that holds the schema version. */
  public static final String OPTION_NAME="SchemaVersion";

  protected App app;
  protected Top top;
  protected DatabaseHelper dbh;
  protected int missing; //items reported missing by the check

  public SchemaVersion(App app, Top top, DatabaseHelper dbh) {
    this.app=app;
    this.top=top;
    this.dbh=dbh;
  }

  /**
   * Upgrade the database if its schema is older than the program's.
   * @return false if the user declined or canceled the upgrade.
   */
  public boolean upgradeIfOld() {
    int version=Integer.parseInt(app.getResourceString("database.schemaVersion"));
    DatabaseUpgrade checker=new DatabaseUpgrade(app,dbh,true) {
      public void println(String msg) {
        missing++;
      }
    };
    if (checker.tableExists("Options") && getDatabaseVersion()>=version)
      return true;
    missing=0;
    if (!app.flagUpgrade)  //not just created and upgraded
      app.upgrade(checker);
    if (missing>0) {
      String msg=app.getResourceFormatted("query.SchemaVersion.Upgrade",new Integer(missing));
      if (!top.confirmDialog(msg))
        return false;
      String title=app.getResourceString("info.SchemaVersion.Upgrading");
      ProgressMonitor pm=new ProgressMonitor(top,title,null,0,1);
      DatabaseUpgrade upgr=app.newDatabaseUpgrade(false,pm);
      app.upgrade(upgr);
      pm.close();
      if (upgr.isCanceled())
        return false;
    }
    setDatabaseVersion(version);
    return true;
  }

  /** The version kept in the database, 0 if none. */
  protected int getDatabaseVersion() {
    Items where=new Items();
    where.addItem("name",OPTION_NAME);
    Object[][] rows=dbh.getRows("Options",new String[] {"value"},where);
    return (rows.length==0) ? 0 : Integer.parseInt((String)rows[0][0]);
  }

  protected void setDatabaseVersion(int version) {
    Items items=new Items();
    items.addItem("name",OPTION_NAME);
    items.addItem("value",String.valueOf(version));
    int status=dbh.getRowStatus("Options",items);
    if (status==2)
      dbh.update("Options",items);
    else if (status==3)
      dbh.insert("Options",items);
  }
}
