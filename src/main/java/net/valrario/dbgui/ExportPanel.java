package net.valrario.dbgui;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.JPanel;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.Export;
import net.valrario.swing.ButtonAction;
import net.valrario.swing.FileDialogHelper;

/**
 * The export tab of an EditModule: a query panel whose Export button writes the rows its
 * query selects, with all the columns of the table, to a file in the form Import reads.
 */
public class ExportPanel extends EditPanel {

  protected FileDialogHelper fileDialogHelper;

  /** Our query rows work on clones of the module's fields, apart from those of its query tab. */
  public ExportPanel(EditModule module) {
    super(module);
    Fields mf=module.getFields();
    fields=new Fields(module.getApp(),mf.getDatabaseHelper(),module.getTableName());
    for (int i=0; i<mf.getCount(); i++) {
      Field f=(Field)mf.getField(i).clone();
      f.fields=fields;
      fields.addField(f);
    }
  }

  protected JPanel createButtonPanel() {
    JPanel p=super.createButtonPanel();
    p.add(new ButtonAction(module.getApp(),"button.Export",module.getTop()) {
      public void action() {
        exportToFile();
      }
    });
    return p;
  }

  /** Ask for a file, then export to it. */
  public void exportToFile() {
    if (fileDialogHelper==null) {
      String prompt=module.getResourceString("query.ExportFile");
      fileDialogHelper=new FileDialogHelper(module.getTop(),true,prompt) {
        public boolean action(PrintWriter pw) {
          export(pw);
          return true;
        }
      };
    }
    fileDialogHelper.doDialog();
  }

  /** Write the selected rows, ordered as the module orders its exports. */
  public void export(PrintWriter pw) {
    App app=module.getApp();
    String table=editModule.getTableName();
    String[] names=editModule.getExportTableFields();
    StringBuffer sb=new StringBuffer("SELECT ");
    for (int i=0; i<names.length; i++)
      sb.append((i>0) ? "," : "").append(table).append('.').append(names[i])
        .append(" AS ").append(names[i]);
    Vector values=new Vector();
    sb.append(getFromWhere(null,values)).append(" ORDER BY ").append(table).append('.')
      .append(editModule.getExportSortByColumn(names));
    Export exp=app.newExport();
    exp.open(pw);
    exp.writeAppInfo(app.getResourceString("about.ExportAppInfo"));
    exp.writeType("database");
    DatabaseHelper dbh=app.getDatabaseHelper();
    ResultSet rs=dbh.executeQuery(sb.toString(),values.toArray());
    exp.export(table,rs);
    dbh.closeResultSet(rs);
    exp.close();
  }

}
