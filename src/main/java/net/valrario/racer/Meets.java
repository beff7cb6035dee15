package net.valrario.racer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import net.valrario.dbgui.App;
import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;
import net.valrario.util.FileUtil;
import net.valrario.util.Items;
import net.valrario.util.MoreException;

/**
 * The Meets table: a meet's names and dates; ageDate, if set, is the day ages count on;
 * webDirectory, if set, is the folder its web reports are written to.
 */
public class Meets extends EditModule {

  public String getTableName() {
    return "Meets";
  }

  public String getEditTabName() {
    return "Meets";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    addStringField("name",40);
    addStringField("shortName",10);
    addField(newDateSpecField("startDate"));
    addField(newDateSpecField("endDate"));
    addField(newDateSpecField("ageDate"));
    addStringField("webDirectory",60);
  }

  /**
   * The meet's web reports folder, or its subfolder subdir if not null, made if missing.
   * @return null if the meet has no web reports folder.
   */
  public File getWebReportsDirectory(String meetId, String subdir) {
    String dir=getDatabaseHelper().getStringById("Meets","webDirectory",meetId);
    if (dir==null || dir.length()==0)
      return null;
    File f=(subdir==null) ? new File(dir) : new File(dir,subdir);
    f.mkdirs();
    return f;
  }

  /** Write content as fileName.ph in the web reports folder, or its subfolder subdir. */
  public void writePhFile(String meetId, String subdir, String fileName, String content) {
    File dir=getWebReportsDirectory(meetId,subdir);
    PrintWriter pw=FileUtil.bakPrintWriterFor(new File(dir,fileName+".ph"));
    pw.print(content);
    pw.close();
  }

  /** Write the index.html of subfolder subdir, from resources resourcePrefix.indexStart/End. */
  public void createWebReportsIndex(String meetId, String subdir, String resourcePrefix,
      ReportOptions opts) {
    writeIndex(meetId,subdir,resourcePrefix+".index",opts);
  }

  /** Write the index.html of the web reports folder. */
  public void createMainWebReportsIndex(String meetId, ReportOptions opts) {
    writeIndex(meetId,null,"module.Meets.webReports.index",opts);
  }

  /**
   * Write index.html in the folder: resource prefix+"Start", the .ph files of the folder
   * in name order, then prefix+"End"; both formatted with the meet title info.
   */
  protected void writeIndex(String meetId, String subdir, String prefix, ReportOptions opts) {
    File dir=getWebReportsDirectory(meetId,subdir);
    String[] names=dir.list();
    Arrays.sort(names);
    String[] title=getMeetTitleInfo(meetId);
    PrintWriter pw=FileUtil.bakPrintWriterFor(new File(dir,"index.html"));
    pw.println(app.getResourceFormattedRecurse(prefix+"Start",title,null,opts,
      App.DEFAULT_MAX_RESOURCE_RECURSE));
    for (int i=0; i<names.length; i++) {
      if (names[i].endsWith(".ph"))
        pw.print(readFile(new File(dir,names[i])));
    }
    pw.println(app.getResourceFormattedRecurse(prefix+"End",title,null,opts,
      App.DEFAULT_MAX_RESOURCE_RECURSE));
    pw.close();
  }

  private static String readFile(File f) {
    try {
      BufferedReader r=new BufferedReader(new FileReader(f));
      StringBuffer sb=new StringBuffer();
      String line;
      while ((line=r.readLine())!=null)
        sb.append(line).append('\n');
      r.close();
      return sb.toString();
    } catch (IOException ex) {
      throw new MoreException(ex);
    }
  }

  /**
   * The format arguments of web report titles: the meet's name, short name, start date
   * and end date, in ten slots (the rest null), so that a level name follows at 10.
   * @return null if there is no such meet.
   */
  public String[] getMeetTitleInfo(String meetId) {
    Items where=new Items();
    where.addItem("id",meetId);
    Object[][] rows=getDatabaseHelper().getRows("Meets",
      new String[] {"name","shortName","startDate","endDate"},where);
    if (rows.length==0)
      return null;
    String[] info=new String[10];
    for (int i=0; i<rows[0].length; i++)
      info[i]=(String)rows[0][i];
    return info;
  }
}
