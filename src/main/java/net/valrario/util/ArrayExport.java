package net.valrario.util;

import java.io.PrintWriter;

/** Writes a table of values with column labels. */
public class ArrayExport {

  private Object[][] data;
  private String[] columnLabels;

  public ArrayExport(ResourceSource res, Object[][] data, String[] columnLabels) {
    this.data=data;
    this.columnLabels=columnLabels;
  }

  /**
   * Write the labels line and then one line per row as CSV. Numbers are
   * written bare, nulls as empty fields and everything else quoted.
   * The writer is left open.
   */
  public void exportCsv(PrintWriter pw) {
    writeCsvLine(pw,columnLabels);
    for (int i=0; i<data.length; i++)
      writeCsvLine(pw,data[i]);
  }

  private static void writeCsvLine(PrintWriter pw, Object[] row) {
    StringBuffer sb=new StringBuffer();
    for (int i=0; i<row.length; i++) {
      if (i>0)
        sb.append(',');
      Object v=row[i];
      if (v instanceof Number) {
        sb.append(v);
      } else if (v!=null) {
        String s=v.toString();
        sb.append('"');
        for (int j=0; j<s.length(); j++) {
          char c=s.charAt(j);
          if (c=='"')
            sb.append('"');
          sb.append(c);
        }
        sb.append('"');
      }
    }
    pw.println(sb.toString());
  }

}
