/*
 * Runs App's desktop jobs against a database in a temp folder that holds only ThingsModule:
 * startup with and without creating the database, login after a failed sign-in, querying, opening
 * a result row for editing, saving, and deleting. Each test starts App on a side thread with
 * start(), answers its dialogs with click(), and ends the run with finish(). Any work on Swing
 * components goes through onEdt, so it has finished before the next assertion. Rows are put in
 * directly through the database helper.
 */
package net.valrario.dbgui;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;

import net.valrario.swing.JsTextField;
import net.valrario.util.Items;
import net.valrario.util.UserException;

import org.junit.Test;

/** The desktop jobs of App, run as a user runs them. */
public class AppGuiTest extends GuiTestBase {

  private ThingsModule module() {
    // start() sets VALRARIO_MODULES to ThingsModule, so this cast expects that module at index 0.
    return (ThingsModule)app.modules[0];
  }

  private void addThings() {
    // Sizes 5, 7 and 9 mean that a "> 5" query matches exactly T2 and T3.
    String[][] rows={{"T1","Alpha","5"},{"T2","Beta","7"},{"T3","Gamma","9"}};
    for (int i=0; i<rows.length; i++) {
      Items items=new Items();
      items.addItem("id",rows[i][0]);
      items.addItem("name",rows[i][1]);
      items.addItem("size",Integer.valueOf(rows[i][2]));
      app.getDatabaseHelper().insert("Things",items);
    }
  }

  /** Run the query of the query tab with the given size test and value, or none. */
  private ResultSetBrowser query(final String op, final Integer size) {
    // The query runs on the event thread and waits there, so the browser already holds the new
    // rows when it is returned.
    onEdt(new Runnable() {
      public void run() {
        Field f=module().getFields().getField("size");
        f.setQueryOp(op);
        // The test that passes "=" with null expects all three rows back.
        f.setQueryValue(size);
        ((EditPanel)module().queryTab).runQuery();
      }
    });
    return app.getTop().browser;
  }

  private String tabTitle(EditTab tab) {
    // The edit tab sits directly in a JTabbedPane, and its title carries the open record's id, for
    // example "Edit: T2".
    JTabbedPane p=(JTabbedPane)tab.getParent();
    return p.getTitleAt(p.indexOfComponent(tab));
  }

  @Test
  public void startupAsksToCreateTheDatabaseUnderTheSplash() throws Throwable {
    // When the create question is cancelled, doMainProcessing ends with a RuntimeException
    // carrying SILENT_EXIT_MESSAGE, and no database folder is left behind.
    start(new String[0]);
    click(dialog(),"Cancel");
    try {
      finish();
      fail();
    } catch (RuntimeException ex) {
      assertEquals(App.SILENT_EXIT_MESSAGE,ex.getMessage());
    }
    assertFalse(new File(dbDir()).exists());

    start(new String[0]);
    JDialog question=dialog();
    assertTrue(app.splash.isShowing());
    assertEquals(app.getResourceFormatted("startup.InitDatabaseAt",dbDir()),
      app.splashStatus.getText());
    click(question,"OK");
    // doMainProcessing returns false when the main window stays open, and true when the run ends,
    // as with -initDB or a cancelled login.
    assertFalse(finish());
    assertNull(app.splash);
    JProgressBar bar=app.splashProgress;
    // The message shows value/maximum if the progress bar is not past half and short of full.
    assertTrue(bar.getValue()+"/"+bar.getMaximum(),
      bar.getValue()>bar.getMaximum()/2 && bar.getValue()<bar.getMaximum());
    JTabbedPane tabs=app.getTop().tabs;
    assertTrue(tabs.isShowing());
    assertEquals("Start",tabs.getTitleAt(0));
    JTabbedPane things=(JTabbedPane)tabs.getComponentAt(1);
    assertEquals("Query",things.getTitleAt(0));
    assertEquals("Edit",things.getTitleAt(1));
    assertSame(module().getEditTab(),things.getComponentAt(1));
  }

  @Test
  public void loginDialogAfterAuthenticationFailure() throws Throwable {
    // -initDB creates the database and returns true; closeDatabase releases it before the next
    // start.
    start(new String[] {"-initDB"});
    assertTrue(finish());
    app.closeDatabase();
    String[] wrongUser={"-user","x","-password","y"};
    start(wrongUser);
    click(dialog(),"Cancel");
    assertTrue(finish());

    start(wrongUser);
    // The login dialog is filled with the user and password from the database.user and
    // database.password resources.
    JDialog login=dialog();
    ((JsTextField)find(login,JsTextField.class,null)).setText(app.getResourceString("database.user"));
    ((JPasswordField)find(login,JPasswordField.class,null))
      .setText(app.getResourceString("database.password"));
    click(login,"OK");
    assertFalse(finish());
    assertTrue(app.getTop().isShowing());
  }

  @Test
  public void queryShowsMatchingRowsInResults() throws Throwable {
    openMainWindow();
    addThings();
    // Only the size 7 and 9 rows pass "> 5". Row order is not fixed, so the ids are checked as a
    // set.
    ResultSetBrowser b=query(">",new Integer(5));
    assertEquals(2,b.getRowCount());
    Vector ids=new Vector();
    ids.addElement(b.getValueAt(0,"id"));
    ids.addElement(b.getValueAt(1,"id"));
    assertTrue(ids.toString(),ids.contains("T2") && ids.contains("T3"));
    assertEquals(module().getFields().getField("name").getShortLabel(),b.getHeaderLabels()[1]);
    assertEquals("Things",app.getTop().resultsTitle.getText());
    // getValueAt and setValueAt take column names, so dragging a view column must not change which
    // model column they reach.
    b.table.moveColumn(0,2);  //the user drags id to the end
    assertEquals(ids.elementAt(0),b.getValueAt(0,"id"));
    b.setValueAt(new Integer(1),0,"size");
    // Model column 2 is still size after the view move.
    assertEquals(new Integer(1),b.table.getModel().getValueAt(0,2));
  }

  @Test
  public void selectedResultRowOpensInEditTab() throws Throwable {
    openMainWindow();
    addThings();
    final ResultSetBrowser b=query("=",null);
    assertEquals(3,b.getRowCount());
    onEdt(new Runnable() {
      public void run() {
        for (int r=0; r<b.getRowCount(); r++) {
          // Rows come back in no fixed order, so the T2 row is found by its id.
          if (b.getValueAt(r,"id").equals("T2"))
            b.table.setRowSelectionInterval(r,r);
        }
        assertTrue(b.editSelected());
      }
    });
    EditTab edit=module().getEditTab();
    assertTrue(edit.isShowing());
    assertEquals("Edit: T2",tabTitle(edit));
    assertEquals("Beta",module().getFields().getField("name").getEditValue());
    assertEquals(new Integer(7),module().getFields().getField("size").getEditValue());
    onEdt(new Runnable() {
      public void run() {
        // The browser gets new data with its columns in a different order, and "id" must still
        // resolve to the second column.
        app.getTop().showResultData(module().getEditTab(),new Object[][] {{"Gamma","T3"}},
          new String[] {"name","id"},new String[] {"Name","Thing"});
        assertEquals("T3",b.getValueAt(0,"id"));
        b.table.setRowSelectionInterval(0,0);
        assertTrue(b.editSelected());
      }
    });
    assertEquals("Edit: T3",tabTitle(edit));
  }

  @Test
  public void newSaveAndDeleteRecords() throws Throwable {
    openMainWindow();
    final EditPanel edit=(EditPanel)module().getEditTab();
    final Fields f=module().getFields();
    onEdt(new Runnable() {
      public void run() {
        // The first save has no id, so one is made from the id root "T", giving T1 here and T2 for
        // the next new record.
        f.getField("name").setEditValue("Alpha");
        edit.saveRecord();
        edit.newRecord();
        f.getField("name").setEditValue("Beta");
        f.getField("size").setEditValue(new Integer(7));
        edit.saveRecord();
        // Saving again updates T2 instead of adding a third row.
        f.getField("name").setEditValue("Beta2");
        edit.saveRecord();
      }
    });
    assertEquals("Edit: T2",tabTitle(edit));
    final String sql="SELECT id,name,size FROM Things ORDER BY id";
    assertArrayEquals(new Object[][] {{"T1","Alpha",null},{"T2","Beta2",new Integer(7)}},
      app.getDatabaseHelper().getRows(sql));

    // deleteRecord asks a Yes/No question, so it runs on a side thread that waits on the event
    // thread, leaving the test thread free to press Yes.
    run(new Runnable() {
      public void run() {
        onEdt(new Runnable() {
          public void run() {
            edit.deleteRecord();
          }
        });
      }
    });
    click(dialog(),"Yes");
    finish();
    onEdt(new Runnable() {
      public void run() {
        // With the record gone, the title drops its id, and the fields are left with no name,
        // which is required.
        assertEquals("Edit",tabTitle(edit));
        try {
          edit.saveRecord();
          fail("saved without the required name");
        } catch (UserException ex) {
        }
      }
    });
    assertEquals(1,app.getDatabaseHelper().getRows(sql).length);
  }
}
