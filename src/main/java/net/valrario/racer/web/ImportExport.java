package net.valrario.racer.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.Import;
import net.valrario.db.ImportCsvStatus;
import net.valrario.dbgui.EditModule;
import net.valrario.racer.Checks;
import net.valrario.racer.Entries;
import net.valrario.racer.People;
import net.valrario.util.ArrayExport;
import net.valrario.util.MoreException;

/**
 * CSV files of a team: the roster, the entries in the session's meet and
 * the checks are downloaded; a roster or entries file is uploaded back.
 * A file's first line names the columns. An entries upload is the team's
 * whole list for the meet, so when it has no errors the team's entries it
 * leaves out are deleted.
 */
public class ImportExport {
  private static final String[] ROSTER_COLUMNS={"id","firstName","lastName","teamId",
    "genderId","birthday","phone","email","membership","membershipExpiration"};
  private static final String[] ENTRY_COLUMNS={"id","personId","eventId","group",
    "alternate","scratched"};
  private static final String TEAM_ENTRIES="Entries JOIN People ON Entries.personId=People.id"+
    " JOIN Events ON Entries.eventId=Events.id";
  private static final String TEAM_ENTRIES_WHERE="People.teamId=? AND Events.meetId=?";

  private PersonBean bean;
  private RacerSessionInfo sessionInfo;

  public ImportExport(PersonBean bean, RacerSessionInfo sessionInfo) {
    this.bean=bean;
    this.sessionInfo=sessionInfo;
  }

  private DatabaseHelper getDatabaseHelper() {
    return sessionInfo.getApp().getDatabaseHelper();
  }

  private static ExternalContext getExternalContext() {
    return FacesContext.getCurrentInstance().getExternalContext();
  }

  private Object[][] getRows(String table, String[] cols, String where, Object[] values,
      String orderBy) {
    DatabaseHelper dbh=getDatabaseHelper();
    return dbh.getRows(dbh.getQueryString(table,cols,where,orderBy),values);
  }

  /** The values of TEAM_ENTRIES_WHERE: the team and the meet. */
  private Object[] teamEntriesValues() {
    return new Object[] {bean.getTeamId(),sessionInfo.getMeetId()};
  }

  public void downloadTeamRoster() {
    Object[][] rows=getRows("People",ROSTER_COLUMNS,"teamId=?",
      new Object[] {bean.getTeamId()},"lastName, firstName");
    PrintWriter pw=startDownload("roster");
    new ArrayExport(sessionInfo.getApp(),rows,ROSTER_COLUMNS).exportCsv(pw);
    endDownload(pw);
  }

  public void downloadTeamEntries() {
    String[] cols=new String[ENTRY_COLUMNS.length];
    for (int i=0; i<cols.length; i++)
      cols[i]="Entries."+ENTRY_COLUMNS[i];
    Object[][] rows=getRows(TEAM_ENTRIES,cols,TEAM_ENTRIES_WHERE,
      teamEntriesValues(),"People.lastName, People.firstName, Events.number");
    PrintWriter pw=startDownload("entries");
    new ArrayExport(sessionInfo.getApp(),rows,ENTRY_COLUMNS).exportCsv(pw);
    endDownload(pw);
  }

  public void downloadTeamChecks() {
    PrintWriter pw=startDownload("checks");
    new Checks(sessionInfo.getApp(),null,null).teamChecksCsv(bean.getTeamId(),pw);
    endDownload(pw);
  }

  /** Start a CSV attachment named for the team and kind as the response. */
  private PrintWriter startDownload(String kind) {
    HttpServletResponse response=(HttpServletResponse)getExternalContext().getResponse();
    response.setContentType("text/csv; charset=UTF-8");
    response.setHeader("Content-Disposition","attachment; filename=\"team-"+
      bean.getTeamId()+"-"+kind+".csv\"");
    try {
      return response.getWriter();
    } catch (IOException ex) {
      throw new MoreException(ex);
    }
  }

  /** Send the CSV and tell JSF that the response is done. */
  private void endDownload(PrintWriter pw) {
    pw.flush();
    FacesContext.getCurrentInstance().responseComplete();
  }

  public ImportCsvStatus uploadTeamRoster(String target) {
    return upload(target,"People",new String[] {"id","teamId"});
  }

  public ImportCsvStatus uploadTeamEntries(String target) {
    return upload(target,"Entries",new String[] {"id","personId","eventId"});
  }

  /**
   * Store the request's uploaded file at target, import it into the table
   * and delete it.
   * @param required The columns the first line must name.
   */
  private ImportCsvStatus upload(String target, String table, String[] required) {
    ServletContext servletContext=(ServletContext)getExternalContext().getContext();
    File file=new File(servletContext.getRealPath(target));
    CsvImport imp=new CsvImport(required);
    try {
      String name=saveUpload(file);
      imp.open(new FileInputStream(file),name);
      try {
        imp.importCsv(table);
      } finally {
        imp.close();
      }
    } catch (Exception ex) {
      imp.addError(ex.getMessage());
    }
    file.delete();
    if (table.equals("Entries") && imp.errors.length()==0) {
      Object[][] rows=getRows(TEAM_ENTRIES,new String[] {"Entries.id"},TEAM_ENTRIES_WHERE,
        teamEntriesValues(),null);
      DatabaseHelper dbh=getDatabaseHelper();
      for (int i=0; i<rows.length; i++) {
        if (!imp.ids.contains(rows[i][0])) {
          dbh.executeUpdate("DELETE FROM Entries WHERE id=?",rows[i]);
          imp.status.deleteCount++;
        }
      }
    }
    if (imp.errors.length()>0)
      imp.status.errors=imp.errors.toString();
    return imp.status;
  }

  /**
   * Copy the file part of the current multipart request to file.
   * @return The name the browser gave the file.
   */
  private String saveUpload(File file) throws IOException, ServletException {
    HttpServletRequest request=(HttpServletRequest)getExternalContext().getRequest();
    Iterator parts=request.getParts().iterator();
    while (parts.hasNext()) {
      Part part=(Part)parts.next();
      String name=part.getSubmittedFileName();
      if (name==null || name.length()==0)  //not a file part, or no file chosen
        continue;
      file.getParentFile().mkdirs();
      InputStream in=part.getInputStream();
      OutputStream out=new FileOutputStream(file);
      try {
        byte[] buf=new byte[4096];
        int n;
        while ((n=in.read(buf))>0)
          out.write(buf,0,n);
      } finally {
        out.close();
        in.close();
      }
      return name;
    }
    throw new IOException(sessionInfo.getApp().getResourceString("Web.Upload.error.NoFile"));
  }

  /** Reads CSV lines into one table, row by row, keeping an error for each bad row. */
  class CsvImport extends Import {
    /** The columns the first line must name, "id" first. */
    String[] required;
    ImportCsvStatus status=new ImportCsvStatus();
    StringBuffer errors=new StringBuffer();
    /** The ids of the rows read. */
    Vector ids=new Vector();
    /** The team and meet of the import, read when it starts. */
    String teamId, meetId;

    CsvImport(String[] required) {
      super(getDatabaseHelper(),sessionInfo.getApp());
      this.required=required;
    }

    void addError(String msg) {
      errors.append(msg).append('\n');
    }

    /** Read the column names from the first line and import each later line. */
    void importCsv(String table) {
      setTable(table);
      teamId=bean.getTeamId();
      meetId=sessionInfo.getMeetId();
      String line;
      while ((line=readLine())!=null) {
        if (line.trim().length()==0)
          continue;
        try {
          if (columns==null)
            readColumns(line);
          else
            processDataLine(line);
        } catch (RuntimeException ex) {
          String info=getLineInfo();
          String msg=ex.getMessage();
          addError(msg.startsWith(info) ? msg : info+": "+msg);
          if (columns==null)
            break;
        }
      }
      status.insertCount=inserted;
      status.updateCount=updated;
      status.unchangedCount=unchanged;
    }

    private void readColumns(String line) {
      setColumns(line);
      for (int i=0; i<required.length; i++) {
        if (column(required[i])<0) {
          setColumns((String[])null);
          throw error("Web.Upload.error.NoColumn",required[i]);
        }
      }
    }

    private int column(String name) {
      for (int i=0; i<columns.length; i++) {
        if (name.equals(columns[i]))
          return i;
      }
      return -1;
    }

    private RuntimeException error(String name, Object arg) {
      return new IllegalArgumentException(resourceSource.getResourceFormatted(name,arg));
    }

    /** The team of the person, or null if there is no such person. */
    private String getTeamOf(Object personId) {
      return dbh.getStringById("People","teamId",(String)personId);
    }

    /** Check the row against the team and meet, give a new row its id, and import it. */
    protected int processDataLine(String line) {
      Object[] read=parseLine(line);
      Object[] fields=new Object[Math.max(read.length,columns.length)];
      System.arraycopy(read,0,fields,0,read.length);
      int idCol=column("id");
      Object id=fields[idCol];
      Class module=People.class;
      if (table.equals("People")) {
        fields[column("teamId")]=teamId;
        if (id!=null && dbh.rowExistsById("People",(String)id) && !teamId.equals(getTeamOf(id)))
          throw error("Web.Upload.error.OtherTeam",id);
      } else {
        module=Entries.class;
        Object personId=fields[column("personId")];
        Object eventId=fields[column("eventId")];
        Object oldPersonId=(id==null) ? null : dbh.getFieldById("Entries","personId",(String)id);
        if (!teamId.equals(getTeamOf(personId)))
          throw error("Web.Upload.error.OtherTeam",personId);
        if (oldPersonId!=null && !teamId.equals(getTeamOf(oldPersonId)))
          throw error("Web.Upload.error.OtherTeam",oldPersonId);
        if (!meetId.equals(dbh.getStringById("Events","meetId",(String)eventId)))
          throw error("Web.Upload.error.OtherMeet",eventId);
      }
      if (id==null) {
        EditModule editModule=(EditModule)sessionInfo.getApp().getModule(module);
        id=editModule.generateUniqueId(getFieldItems(fields));
        fields[idCol]=id;
      }
      ids.addElement(id);
      return importFields(fields);
    }

    /**
     * Split a CSV line at commas outside double quotes; a doubled quote
     * inside quotes is one quote. Unquoted values are trimmed, and an
     * empty unquoted value is null.
     */
    public Object[] parseLine(String line) {
      Vector values=new Vector();
      StringBuffer sb=new StringBuffer();
      boolean inQuotes=false;
      boolean quoted=false;
      for (int i=0; i<=line.length(); i++) {
        char c=(i<line.length()) ? line.charAt(i) : ',';
        if (inQuotes && i<line.length()) {
          if (c!='"')
            sb.append(c);
          else if (i+1<line.length() && line.charAt(i+1)=='"')
            sb.append(line.charAt(++i));
          else
            inQuotes=false;
        } else if (c=='"') {
          inQuotes=true;
          quoted=true;
        } else if (c==',') {
          String s=quoted ? sb.toString() : sb.toString().trim();
          values.addElement((quoted || s.length()>0) ? s : null);
          sb.setLength(0);
          quoted=false;
        } else {
          sb.append(c);
        }
      }
      return values.toArray();
    }
  }
}
