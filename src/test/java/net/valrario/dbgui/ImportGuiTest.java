/*
 * Exports six Things rows with -exportdb, changes the database, then reads the file back with
 * ImportGui while the test answers its questions about changed rows. The user resources file adds
 * ThingsModule to top.modules.export so the export includes Things. The import runs on the event
 * thread inside a side thread, so the test thread can press the dialog buttons.
 */
package net.valrario.dbgui;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import net.valrario.db.DatabaseHelper;
import net.valrario.util.Items;

import org.junit.Test;

/** Reading a file written by -exportdb back with ImportGui, whose question a user answers. */
public class ImportGuiTest extends GuiTestBase {

  private DatabaseHelper dbh;
  private ImportGui imp;

  private void rename(String id, String name) {
    dbh.updateById("Things","name",name,id);
  }

  private Object[] names() {
    return dbh.getStrings("Things","name",null,"id");
  }

  /** Start importing the file; the counts are inserted/updated/not updated/unchanged. */
  private void startImport(final String file) {
    imp=new ImportGui(app) {
      public String toString() {
        // The counts are shown in the order inserted/updated/not updated/unchanged.
        return inserted+"/"+updated+"/"+notUpdated+"/"+unchanged;
      }
    };
    run(new Runnable() {
      public void run() {
        onEdt(new Runnable() {
          public void run() {
            imp.open(file);
            imp.importData();
            imp.close();
          }
        });
      }
    });
  }

  @Test
  public void importAsksBeforeUpdatingChangedRows() throws Throwable {
    resources=tmp.newFile("user.properties").getPath();
    FileWriter w=new FileWriter(resources);
    w.write("top.modules.export="+ThingsModule.class.getName()+"\n");
    w.close();
    start(new String[] {"-initDB"});
    assertTrue(finish());
    for (int i=1; i<=6; i++) {
      Items items=new Items();
      items.addItem("id","T"+i);
      items.addItem("name","N"+i);
      app.getDatabaseHelper().insert("Things",items);
    }
    app.closeDatabase();
    String file=new File(tmp.getRoot(),"things.txt").getPath();
    start(new String[] {"-exportdb",file});
    assertTrue(finish());

    dbh=app.getDatabaseHelper();
    // T6 is missing, so it gets inserted; T5 is unchanged; and T1 to T4 now differ from the file,
    // so each one needs an answer.
    dbh.executeUpdate("DELETE FROM Things WHERE id='T6'");
    for (int i=1; i<=4; i++)
      rename("T"+i,"X");
    startImport(file);
    JDialog d=dialog();
    String msg=(String)((JOptionPane)find(d,JOptionPane.class,null)).getMessage();
    assertTrue(msg,msg.indexOf("T1")>0 && msg.indexOf("X")>0 && msg.indexOf("N1")>0);
    // No keeps T1 as X, Yes updates T2, and "Yes to all" updates T3 and T4 without asking again,
    // which gives 1/3/1/1.
    click(d,"No");
    click(dialog(),"Yes");
    click(dialog(),"Yes to all");
    finish();
    assertEquals("1/3/1/1",imp.toString());
    assertArrayEquals(new Object[] {"X","N2","N3","N4","N5","N6"},names());

    rename("T2","X");
    startImport(file);
    // Cancel at the first question stops the import before any count moves, so T2 stays X.
    click(dialog(),"Cancel");
    finish();
    assertEquals("0/0/0/0",imp.toString());
    assertArrayEquals(new Object[] {"X","X","N3","N4","N5","N6"},names());
  }
}
