package net.valrario.db;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import net.valrario.util.MoreException;

/**
 * Writes tables in the text form that Import reads back: mode lines starting with "!",
 * then one line of comma-separated values per row.
 */
public class Export {

  /** The value of the !exportVersion line. */
  public static final String EXPORT_VERSION="1";

  protected PrintWriter out;

  /** Start writing on out; the caller closes it after close(). */
  public void open(PrintWriter out) {
    this.out=out;
    out.println("!exportVersion "+EXPORT_VERSION);
  }

  public void writeAppInfo(String appInfo) {
    out.println("!appInfo "+appInfo);
  }

  public void writeType(String type) {
    out.println("!type "+type);
  }

  /** Write the rows of rs under the given table name; the caller closes rs. */
  public void export(String table, ResultSet rs) {
    try {
      ResultSetMetaData md=rs.getMetaData();
      int n=md.getColumnCount();
      StringBuffer sb=new StringBuffer();
      for (int c=1; c<=n; c++)
        sb.append(c>1?",":"").append(md.getColumnLabel(c));
      out.println("!table "+table);
      out.println("!columns "+sb);
      while (rs.next()) {
        sb.setLength(0);
        for (int c=1; c<=n; c++)
          sb.append(c>1?",":"").append(toText(rs.getObject(c)));
        out.println(sb);
      }
    } catch (SQLException ex) {
      throw new MoreException(ex);
    }
  }

  public void close() {
    out.flush();
  }

  /**
   * null, booleans and numbers are written bare, dates as JDBC escapes, and anything else as a
   * quoted string with backslash escapes, the form QuoteTokenizer reads.
   */
  protected String toText(Object v) {
    if (v==null || v instanceof Boolean || v instanceof Number)
      return String.valueOf(v);
    if (v instanceof Timestamp)
      return "{dt "+quote(v.toString())+"}";
    if (v instanceof Time)
      return "{t "+quote(v.toString())+"}";
    if (v instanceof java.sql.Date)
      return "{d "+quote(v.toString())+"}";
    return quote(v.toString());
  }

  protected String quote(String s) {
    StringBuffer sb=new StringBuffer("\"");
    for (int i=0; i<s.length(); i++) {
      char c=s.charAt(i);
      if (c=='"' || c=='\\')
        sb.append('\\').append(c);
      else if (c=='\n')
        sb.append("\\n");
      else if (c=='\r')
        sb.append("\\r");
      else
        sb.append(c);
    }
    return sb.append('"').toString();
  }
}
