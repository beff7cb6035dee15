package net.valrario.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import net.valrario.dbgui.App;
import net.valrario.util.MoreException;

/**
 * Adds the tables, columns, primary keys and foreign keys that the modules define and the
 * database lacks. In check mode nothing is changed; each missing item is only reported.
 * Mckoi enforces foreign keys at once, so App adds every table before any foreign key.
 */
public class DatabaseUpgrade {

  protected App app;
  protected DatabaseHelper dbh;
  protected boolean check;

  /**
   * @param check If true, don't do the upgrade, just make sure it's not needed.
   */
  public DatabaseUpgrade(App app, DatabaseHelper dbh, boolean check) {
    this.app=app;
    this.dbh=dbh;
    this.check=check;
  }

  /** Report a change, or in check mode a missing item. */
  public void println(String msg) {
    System.out.println(msg);
  }

  public boolean isCanceled() {
    return false;
  }

  /**
   * Mckoi cannot create a table without columns, so a missing table is only reported here and
   * created by its first addColumn.
   */
  public void addTable(String table) {
    if (!tableExists(table))
      report("Table",new Object[] {table});
  }

  public void addColumn(String table, String column, int sqlType, int size, Object dflt) {
    boolean hasTable=tableExists(table);
    String[] cols={"TABLE_NAME","COLUMN_NAME"};
    if (hasTable && has("COLUMN",table,cols,new String[] {table,column}))
      return;
    report("Column",new Object[] {table,column});
    if (check)
      return;
    String def=column+" "+getTypeSql(sqlType,size);
    if (dflt!=null)
      def+=" DEFAULT "+dbh.toSql(dflt);
    if (hasTable)
      dbh.executeUpdate("ALTER TABLE "+table+" ADD COLUMN "+def);
    else
      dbh.executeUpdate("CREATE TABLE "+table+" ("+def+")");
  }

  /** Mckoi refuses a second primary key, so a table that has one is left alone. */
  public void setPrimaryKey(String table, String column) {
    if (dbh.getPrimaryKeys(table).length>0)
      return;
    report("PrimaryKey",new Object[] {table,column});
    if (!check)
      dbh.executeUpdate("ALTER TABLE "+table+" ADD PRIMARY KEY ("+column+")");
  }

  /** Mckoi accepts the same foreign key twice, so an existing one is looked for first. */
  public void addForeignKey(String table, String column, String fkTable, String fkColumn) {
    String[] cols={"FKCOLUMN_NAME","PKTABLE_NAME","PKCOLUMN_NAME"};
    if (has("FK",table,cols,new String[] {column,fkTable,fkColumn}))
      return;
    report("ForeignKey",new Object[] {table,column,fkTable,fkColumn});
    if (!check)
      dbh.executeUpdate("ALTER TABLE "+table+" ADD FOREIGN KEY ("+column+") REFERENCES "+
        fkTable+" ("+fkColumn+")");
  }

  public boolean tableExists(String table) {
    return has("TABLE",table,new String[] {"TABLE_NAME"},new String[] {table});
  }

  /** True if a metadata row of kind TABLE, COLUMN or FK of table holds values in cols. */
  private boolean has(String kind, String table, String[] cols, String[] values) {
    try {
      DatabaseMetaData md=app.getConnection().getMetaData();
      ResultSet rs;
      if (kind.equals("TABLE"))
        rs=md.getTables(null,null,table,null);
      else if (kind.equals("COLUMN"))
        rs=md.getColumns(null,null,table,null);
      else
        rs=md.getImportedKeys(null,null,table);
      boolean found=false;
      while (!found && rs.next()) {
        found=true;
        for (int i=0; i<cols.length; i++)
          found=found && values[i].equals(rs.getString(cols[i]));
      }
      rs.close();
      return found;
    } catch (SQLException ex) {
      throw new MoreException(ex);
    }
  }

  /** The Mckoi column type for a java.sql.Types value; size counts only for VARCHAR. */
  private String getTypeSql(int sqlType, int size) {
    switch (sqlType) {
      case Types.VARCHAR: return "VARCHAR("+size+")";
      case Types.INTEGER: return "INTEGER";
      case Types.FLOAT: return "FLOAT";
      case Types.BOOLEAN: return "BOOLEAN";
      case Types.DATE: return "DATE";
      case Types.TIME: return "TIME";
      case Types.TIMESTAMP: return "TIMESTAMP";
    }
    throw new IllegalArgumentException("Unsupported SQL type "+sqlType);
  }

  /** Print the info.Upgrade.(what) message, or info.UpgradeCheck.(what) in check mode. */
  private void report(String what, Object[] args) {
    String prefix=check?"info.UpgradeCheck.":"info.Upgrade.";
    println(app.getResourceFormatted(prefix+what,args));
  }
}
