package net.valrario.dbgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.valrario.swing.FileDialogHelper;
import net.valrario.swing.HtmlPanel;
import net.valrario.swing.JsFrame;
import net.valrario.swing.MenuAction;
import net.valrario.util.MoreException;

/**
 * The main window: the module tabs above, the results of the last query below, a message line
 * at the bottom. A tab named "X.Y" goes in an inner tab pane of the group "X".
 */
public class Top extends JsFrame implements ChangeListener {

  protected App app;
  protected JTabbedPane tabs;
  protected Hashtable groups=new Hashtable();  //group name -> JTabbedPane
  protected HtmlPanel intro;
  protected Component selectedTab;  //the innermost tab now shown
  protected JSplitPane splitPane;
  protected ResultSetBrowser browser;
  protected JLabel resultsTitle;
  protected JLabel messageLine;
  protected JMenuBar menuBar;
  protected FileDialogHelper resultsExportHelper;
  protected JsFrame reportFrame;
  protected HtmlPanel reportPanel;
  protected JsFrame helpFrame;
  protected JEditorPane helpPane;

  public Top(App app) {
    super(app.getResourceString("top.title"));
    this.app=app;
    setResourceSource(app);
    addWindowListener();
    tabs=new JTabbedPane();
    tabs.addChangeListener(this);
    intro=new HtmlPanel(app);
    tabs.addTab(app.getResourceString("tab.Intro.title"),new JScrollPane(intro));
    browser=new ResultSetBrowser(app,this);
    resultsTitle=new JLabel(" ");
    JPanel results=new JPanel(new BorderLayout());
    results.add(resultsTitle,BorderLayout.NORTH);
    results.add(browser,BorderLayout.CENTER);
    splitPane=new JSplitPane(JSplitPane.VERTICAL_SPLIT,tabs,results);
    messageLine=new JLabel(" ");
    messageLine.setBorder(BorderFactory.createLoweredBevelBorder());
    getContentPane().add(splitPane,BorderLayout.CENTER);
    getContentPane().add(messageLine,BorderLayout.SOUTH);
    menuBar=new JMenuBar();
    setJMenuBar(menuBar);
  }

  /** Closing the main window ends the program. */
  protected void processClose() {
    app.normalExit();
  }

  public App getApp() {
    return app;
  }

  public void addEditTab(String name, EditTab tab) {
    addTab(name,tab);
  }

  public void addQueryTab(String name, EditTab tab) {
    addTab(name,tab);
  }

  public void addExportTab(String name, EditTab tab) {
    addTab(name,tab);
  }

  /**
   * A name without a dot makes a top-level tab; "X.Y" goes in group X, titled by resource
   * tab.X.title, as tab tab.X.Y.title, or tab.Y.title if that is missing.
   */
  protected void addTab(String name, Component tab) {
    int dot=name.indexOf('.');
    if (dot<0) {
      tabs.addTab(app.getResourceString("tab."+name+".title"),tab);
      return;
    }
    String group=name.substring(0,dot);
    JTabbedPane inner=(JTabbedPane)groups.get(group);
    if (inner==null) {
      inner=new JTabbedPane();
      inner.addChangeListener(this);
      groups.put(group,inner);
      tabs.addTab(app.getResourceString("tab."+group+".title"),inner);
    }
    String title=app.getResourceStringOrNull("tab."+name+".title");
    if (title==null)
      title=app.getResourceString("tab."+name.substring(dot+1)+".title");
    inner.addTab(title,tab);
  }

  /** Add a menu to the menu bar, after those already there. */
  public void addMenu(JMenu menu) {
    menuBar.add(menu);
  }

  /** Called once all modules have added their tabs and menus. */
  public void postModuleTabsInit() {
    intro.setBaseDirectory(app.getHtmlBaseDirectory());
    intro.showHtml(app.getResourceString("about.info"));
    JMenu results=new JMenu(app.getResourceString("menu.Results.label"));
    results.add(new MenuAction(app,"menu.Results.ExportCsv",this) {
      public void action() {
        exportResults();
      }
    });
    menuBar.add(results);
    JMenu help=new JMenu(app.getResourceString("menu.Help.label"));
    help.add(new MenuAction(app,"menu.Help.Tab",this) {
      public void action() {
        helpForSelectedTab();
      }
    });
    menuBar.add(help);
  }

  public void selectIntro() {
    tabs.setSelectedIndex(0);
  }

  public void setDividerLocation(double proportion) {
    splitPane.setDividerLocation(proportion);
  }

  /** A tab pane changed its selection: tell the tab left and the tab now shown. */
  public void stateChanged(ChangeEvent ev) {
    Component c=tabs.getSelectedComponent();
    if (c instanceof JTabbedPane)
      c=((JTabbedPane)c).getSelectedComponent();
    if (c==selectedTab)
      return;
    if (selectedTab instanceof TabSelectListener)
      ((TabSelectListener)selectedTab).tabDeselected();
    selectedTab=c;
    if (c instanceof TabSelectListener)
      ((TabSelectListener)c).tabSelected();
  }

  /** Show the given tab, and its group. */
  protected void selectTab(Component tab) {
    Component parent=tab.getParent();
    if (parent!=tabs)
      tabs.setSelectedComponent(parent);
    ((JTabbedPane)parent).setSelectedComponent(tab);
  }

  /**
   * Edit the record with the given id in the edit tab of the source tab's module.
   * @return true if an editor was actually started.
   */
  public boolean editId(EditTab source, String id) {
    if (source==null)
      return false;
    Module m=source.getModule();
    if (!(m.getEditTab() instanceof EditPanel))
      return false;
    EditPanel panel=(EditPanel)m.getEditTab();
    selectTab(panel);
    panel.editId(id);
    return true;
  }

  /** Show rows of data in the results pane; see ResultSetBrowser.showResultData. */
  public void showResultData(EditTab source, Object[][] data, String[] columnNames,
      String[] columnLabels) {
    browser.showResultData(source,data,columnNames,columnLabels);
  }

  /** Set the title shown above the results. */
  public void setQueryResultsPrintableTitle(String title) {
    resultsTitle.setText(title);
  }

  /** Write the results as shown to a CSV file the user picks. */
  protected void exportResults() {
    if (resultsExportHelper==null) {
      resultsExportHelper=new FileDialogHelper(this,true,
          app.getResourceString("query.Results.ExportCsv")) {
        public boolean action(PrintWriter pw) {
          browser.getTableModelExport().exportCsv(pw);
          return true;
        }
      };
    }
    resultsExportHelper.doDialog();
  }

  /** Show a message from a module (or other source) on the message line. */
  public void message(Object source, String msg) {
    messageLine.setText(msg);
  }

  /** @return the index of the button pressed, or -1 if the dialog was closed. */
  public int multiButtonDialog(String msg, String title, String[] labels) {
    return JOptionPane.showOptionDialog(this,msg,title,JOptionPane.DEFAULT_OPTION,
        JOptionPane.QUESTION_MESSAGE,null,labels,labels[0]);
  }

  /** Ask a yes/no question. */
  public boolean confirmDialog(String msg) {
    int n=JOptionPane.showConfirmDialog(this,msg,app.getResourceString("query.Confirm.title"),
        JOptionPane.YES_NO_OPTION);
    return n==JOptionPane.YES_OPTION;
  }

  /** Show an HTML report in the report window. */
  public void showReportHtml(String html) {
    if (reportFrame==null) {
      reportPanel=new HtmlPanel(app);
      reportPanel.setBaseDirectory(app.getHtmlBaseDirectory());
      reportFrame=newViewer("top.Report.title",new JScrollPane(reportPanel));
    }
    reportPanel.showHtml(html);
    reportFrame.show();
  }

  /** The MessageFormat arguments of help URLs: {0} is the html directory URL, ending in /. */
  public Object[] getHelpUserGuideArgs() {
    String u=new File(app.getHtmlBaseDirectory()).toURI().toString();
    return new Object[] { u.endsWith("/") ? u : u+"/" };
  }

  /** Show the page at url in the help window; links in it are followed. */
  public void showHelp(String url) {
    if (helpFrame==null) {
      helpPane=new JEditorPane();
      helpPane.setEditable(false);
      helpPane.addHyperlinkListener(new HyperlinkListener() {
        public void hyperlinkUpdate(HyperlinkEvent ev) {
          if (ev.getEventType()!=HyperlinkEvent.EventType.ACTIVATED)
            return;
          try {
            showHelp(ev.getURL().toString());
          } catch (RuntimeException ex) {
            exceptionDialog(ex);
          }
        }
      });
      helpFrame=newViewer("top.Help.title",new JScrollPane(helpPane));
    }
    try {
      helpPane.setPage(url);
    } catch (IOException ex) {
      throw new MoreException(ex,url);
    }
    helpFrame.show();
  }

  /** Help for the selected tab's module, or the general help. */
  protected void helpForSelectedTab() {
    if (selectedTab instanceof EditTab)
      ((EditTab)selectedTab).getModule().showEditTabHelp();
    else
      showHelp(app.getResourceFormatted("tab.Intro.helpUrl",getHelpUserGuideArgs()));
  }

  /** A window showing the given component, closed by hiding it. */
  protected JsFrame newViewer(String titleKey, Component c) {
    JsFrame f=new JsFrame(app.getResourceString(titleKey));
    f.getContentPane().add(c);
    f.setSize(700,500);
    f.setLocationRelativeTo(this);
    return f;
  }

}
