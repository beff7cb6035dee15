/*
 * Builds and runs a modal OK/Cancel dialog where one person's event entries for one meet are
 * edited, and saves them only when OK is pressed. The constructor loads a PersonEntriesModel and
 * keeps a clone as the baseline, and show() passes that baseline to saveChanges so the model can
 * work out what changed. The check buttons, the full event table and the short entries table all
 * share one model, and a listener keeps the buttons and the count label in step with it. Filter
 * values are captured on each tab switch and used by the full table's row filter. The last filter
 * values and the remember flag live in static fields, so they carry over to later dialogs.
 */
package net.valrario.racer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.valrario.db.DatabaseHelper;
import net.valrario.dbgui.App;
import net.valrario.dbgui.Field;
import net.valrario.dbgui.FieldInteger;
import net.valrario.dbgui.FieldString;
import net.valrario.dbgui.Fields;
import net.valrario.dbgui.TabSelectListener;
import net.valrario.dbgui.Top;
import net.valrario.dbgui.UniqueIdHelper;
import net.valrario.swing.CheckBoxAction;
import net.valrario.swing.GridBagger;
import net.valrario.swing.IqSplitPane;
import net.valrario.swing.SwingReleaser;
import net.valrario.util.Items;

/**
 * Dialog for entering and removing entries for a person.
 */
public class PersonEntriesDialog {
  private boolean debug=false;

  private Top top;
  private App app;
  private String meetId;
  private String personId;
  /**
   * Holds the tab components in the order they were added, so the tabbed pane's setSelectedIndex
   * override can find the old and new tab by index and notify any that are TabSelectListeners.
   */
  private Object[] tabs;
  /**
   * Holds one button per model row, with the array index equal to the row number; the model
   * listener uses the event's row to find the button.
   */
  EventButton[] eventButtons;
  IqSplitPane split;
  UniqueIdHelper uniqueIdHelper;
  JTextArea groupInfoField;
  /**
   * Set by show() and read later by FixPanel on the event queue.
   */
  JDialog dlg;

  private JLabel shortEntriesLabel;
  private CheckBoxAction rememberValuesCheckBox;
  private PersonEntriesModel personEntriesModel;
  /**
   * Snapshot taken at construction and never edited here; saveChanges compares the edited model
   * against it.
   */
  private PersonEntriesModel origPersonEntriesModel;
  private PersonEntriesTable personEntriesTable;
  private PersonEntriesTable shortEntriesTable;
  private Fields filterFields;
  /**
   * Filter values captured whenever the selected tab changes; the full table's row filter reads
   * this field rather than the live fields.
   */
  private Items queryItems;

  /** The last set of query items we used, shared across all dialogs. */
  private static Items lastQueryItems;

  /** If true, new dialogs start with the last set of query items. */
  private static boolean rememberValues;

  /** Create a new PersonEntriesDialog.
   * @param top Context for the dialog.
   * @param meetId Primary key in the Meets database table, indicating the
   *   Meet to which this entry applies.
   * @param personId Primary key in the People database table,
   *   indicating the person this entry is for.
   */
  public PersonEntriesDialog(Top top, String meetId, String personId) {
    this.top=top;
    this.meetId=meetId;
    this.personId=personId;
    this.app=top.getApp();
    // The clone is taken at once, before any button or table can edit the model, so it reflects
    // the stored state.
    personEntriesModel=new PersonEntriesModel(app,meetId,personId);
    //TODO make these models copy on write, let orig read through till we need
    // to write, then clone then
    origPersonEntriesModel=personEntriesModel.cloneModel();
  }

  /** Show the dialog.
   * @return The message from saving the changes, or an empty string.
   */
  public String show() {
    JPanel panel=createDialogPanel(meetId,personId);
    String title=getResourceString("module.PersonEntries.dialog.title");
    JOptionPane op=new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE,
        JOptionPane.OK_CANCEL_OPTION);
    // createDialog packs the option pane into a modal dialog, so the buttons have real laid-out
    // widths by the time fixButtons runs below.
    dlg=op.createDialog(top,title);
    dlg.setResizable(true);
    op.setInitialValue(null);
    op.selectInitialValue();
    // This must follow createDialog: before layout every button width is 0, and fixButtons would
    // shrink them all to 0.
    fixButtons();
    Runnable fixPanel=new FixPanel();
    // Deferred to the event queue so the table, split pane and screen check run once the dialog is
    // being shown; the modal show() call blocks while that queue keeps running.
    SwingUtilities.invokeLater(fixPanel);
	dlg.show();
	// Explicitly release the dialog's resources.
	SwingReleaser.release(dlg);
    // Both static values are saved whether the user pressed OK or cancelled, so the next dialog
    // can restore its filters either way.
    lastQueryItems=filterFields.getQueryItems();
    rememberValues=rememberValuesCheckBox.isSelected();
    Object v=op.getValue();
    // getValue is not an Integer when the dialog closed without a button result, and that case is
    // treated like a cancel.
    if (!(v instanceof Integer))
      return "";
    int n=((Integer) v).intValue();
    // Only OK (0) saves; No (1), Cancel (2) and the Escape key (-1) discard all edits.
    if (n!=JOptionPane.OK_OPTION) //No, Cancel or Escape
      return "";
    return personEntriesModel.saveChanges(origPersonEntriesModel);
  }

  /**
   * Runs once after the dialog appears. It lays out the table panel and sets the split size, then
   * pulls back a dialog taller than the screen less 100 pixels. Example: on a 1024x768 screen
   * maxHeight is 668, so a 700x900 dialog becomes 750x668, with x=(1024-750)/2=137 and y=0.
   */
  class FixPanel implements Runnable {
    public void run() {
      personEntriesTable.fixPanel();
      fixSplitPane();
      // Check for really big dialogs, and resize them if needed
      Rectangle b=dlg.getBounds();
      Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
      int maxHeight=screenSize.height-100;
      if (b.height>maxHeight) {
	// TODO Figure a good resize and re-center algorithm, but this at least
        // keeps some of the panel off the top of the screen
	b.height=maxHeight;
	b.width+=50;
	b.x=(screenSize.width-b.width)/2;  //center
	b.y=0;
	dlg.setBounds(b);
      }
    }
  }

  protected boolean different(Object[] a, Object[] b, int index) {
    return !same(a,b,index);
  }

  /**
   * True when both elements are the same reference, including both null; false when exactly one is
   * null; otherwise equals decides.
   */
  protected boolean same(Object[] a, Object[] b, int index) {
    if (a[index]==b[index])
      return true;
    if (a[index]==null || b[index]==null)
      return false;
    return a[index].equals(b[index]);
  }
 
  /** Create the main panel for this dialog. */
  protected JPanel createDialogPanel(String meetId, String personId) {
    //Create the main dialog panel
    JPanel p=new JPanel();
    // The info row is added with no vertical weight, and weighty is set to 1 only before the
    // split, so extra height goes to the entries tabs and the short table.
    GridBagger gb=new GridBagger(p);
    gb.gbc.anchor=GridBagConstraints.WEST;
    gb.gbc.fill=GridBagConstraints.BOTH;
    gb.gbc.weightx=1;
    gb.add(createInfoPanel(meetId,personId));
    gb.nextRow();
    JComponent entriesPanel=createEntriesPanel(meetId,personId);
    JComponent groupsPanel=createShortEntriesPanel();
    split=new IqSplitPane(JSplitPane.VERTICAL_SPLIT);
    split.setOneTouchExpandable(true);
    split.setTopComponent(entriesPanel);
    split.setBottomComponent(groupsPanel);
    gb.gbc.weighty=1;
    gb.add(split);
    
    return p;
  }

  private JComponent createEntriesPanel(String meetId, String personId) {
    // The override runs in a fixed order: tell the old tab it is deselected, snapshot the filter
    // values, tell the new tab it is selected, then call super. The listener calls come first so
    // getSelectedIndex still returns the old tab.
    final JTabbedPane tp=new JTabbedPane() {
      public void setSelectedIndex(int n) {
        int oldIndex=getSelectedIndex();
        if (oldIndex>=0 && tabs[oldIndex] instanceof TabSelectListener)
          ((TabSelectListener)tabs[oldIndex]).tabDeselected();
        // filterFields is null until createEventFilterPanel runs, which happens after the first
        // two tabs are added.
        if (filterFields!=null)
          queryItems=filterFields.getQueryItems();
        if (n>=0 && tabs[n] instanceof TabSelectListener)
          ((TabSelectListener)tabs[n]).tabSelected();
	super.setSelectedIndex(n);  //must be at the end
      }
    };
    Icon icon=null;
    // The array is created before any addTab, so the selection override never indexes a null
    // array. An entry still null at that point simply fails the instanceof test.
    tabs=new Object[3];
    int tabIndex=0;
    String buttonTitle=getResourceString(
	"module.PersonEntries.tab.Buttons.title");
    String buttonToolTip=getResourceString(
	"module.PersonEntries.tab.Buttons.toolTip");
    JComponent buttonPanel=createEventButtonsPanel(meetId,personId);
    tp.addTab(buttonTitle, icon, buttonPanel, buttonToolTip);
    tabs[tabIndex++]=buttonPanel;
    String listTitle=getResourceString(
	"module.PersonEntries.tab.List.title");
    String listToolTip=getResourceString(
	"module.PersonEntries.tab.List.toolTip");
    Component listPanel=createEventListPanel();
    tp.addTab(listTitle, icon, listPanel, listToolTip);
    tabs[tabIndex++]=listPanel;
    String filterTitle=getResourceString(
	"module.PersonEntries.tab.Filter.title");
    String filterToolTip=getResourceString(
	"module.PersonEntries.tab.Filter.toolTip");
    Component filterPanel=createEventFilterPanel();
    tp.addTab(filterTitle, icon, filterPanel, filterToolTip);
    tabs[tabIndex++]=filterPanel;

    return tp;
  }

  protected JComponent createInfoPanel(String meetId, String personId) {
    JPanel p=new JPanel();
    GridBagger gb=new GridBagger(p);
    DatabaseHelper dbh=getDatabaseHelper();
    // Each label shows the summary of one row, looked up by primary key in the Meets or People
    // table.
    String meetInfo=dbh.getRowSummary("Meets",meetId);
    String personInfo=dbh.getRowSummary("People",personId);
    gb.add(new JLabel(meetInfo));
    gb.nextRow();
    gb.add(new JLabel(personInfo));
    return p;
  }

  protected JComponent createEventButtonsPanel(String meetId, String personId) {
    getDatabaseHelper();
    //Create one button per event
    eventButtons=new EventButton[personEntriesModel.getRowCount()];
    for (int i=0; i<eventButtons.length; i++) {
      // Each label is "#" plus the event number, with a group marker resource added for group
      // events; the event name becomes the tooltip.
      String label="#"+personEntriesModel.getEventNumberObj(i);
      if (personEntriesModel.isGroupEvent(i)) {
        String groupMarker=getResourceString(
            "module.PersonEntries.label.GroupMarker");
        label+=groupMarker;
      }
      eventButtons[i]=new EventButton(label,i);
      String eventToolTip=(String)personEntriesModel.getEventNameObj(i);
      eventButtons[i].setToolTipText(eventToolTip);
      if (personEntriesModel.isEntered(i)) {
        eventButtons[i].setSelected(true);
      }
    }

    //Listen to changes in personEntriesModel so we can update the eventButtons
    personEntriesModel.addPersonEntriesListener(
        new EventButtonPersonEntriesListener());

    //Set up the panel
    JPanel p=new JPanel();
    GridBagger gb=new GridBagger(p);
    int colCount=8;
    // This is a ceiling division. For example, 19 buttons with 8 columns give (19+7)/8=3 rows of
    // 8, 8 and 3; no buttons give 0 rows.
    int rowCount=(eventButtons.length+colCount-1)/colCount;
    int i=0;
    for (int r=0; r<rowCount; r++) {
      for (int c=0; c<colCount && i<eventButtons.length; c++) {
        gb.gbc.gridx=c;
        gb.gbc.gridy=r;
        gb.add(eventButtons[i++]);
      }
    }
    gb.gbc.gridx=colCount;
    gb.gbc.gridy=rowCount;
    gb.gbc.weightx=1;
    gb.gbc.weighty=1;
    // The empty label sits past the last column and row and takes all the spare weight, which
    // keeps the buttons packed in the top left corner.
    gb.add(new JLabel(""));

    JScrollPane sp=new JScrollPane(p);

    String label=getResourceString("module.PersonEntries.label.EventButtons");
    JTextArea eventLabel=new JTextArea(label);
    eventLabel.setEditable(false);
    JPanel pp=new JPanel();
    GridBagger ppgb=new GridBagger(pp);
    ppgb.gbc.anchor=GridBagConstraints.NORTHWEST;
    ppgb.gbc.fill=GridBagConstraints.BOTH;
    ppgb.gbc.weightx=1;
    ppgb.add(eventLabel);
    ppgb.nextRow();
    ppgb.gbc.weighty=1;
    ppgb.add(sp);

    return pp;
  }

  protected Component createEventListPanel() {
    // The true flag marks this as the full event table, as opposed to the short table built with
    // false. Group selections in either table go to the dialog's groupSelected.
    personEntriesTable=new PersonEntriesTable(top,personEntriesModel,true) {
      public void groupSelected(Number groupEventNumber, String group) {
	PersonEntriesDialog.this.groupSelected(groupEventNumber,group);
      }
      protected boolean filterFullEventTable(
	  PersonEntriesDataTableModel p, int row) {
	// Until the Filter tab's fields exist every row is shown; after that each row must match the
	// values captured in queryItems at the last tab switch.
	if (filterFields==null)
	  return true;
	//If the filter dialog has values set, filter with them
	return p.match(row,queryItems);
      }
    };
    return personEntriesTable.getComponent();
  }

  protected Component createEventFilterPanel() {
    DatabaseHelper dbh=getDatabaseHelper();
    // The filter offers four fields: event number, and the names of the competition, level and
    // gender. The three name fields choose only from fixed local lists.
    Fields fields=new Fields(app,dbh,"Events");
    fields.setSkipUpgrade(true);
    String[] equalsOnly=new String[]{"="};
    Field eventNumberField
	=new FieldInteger(fields,"Events","number",20);
    fields.addField(eventNumberField);
    Field competitionField
	=new FieldString(fields,"Competitions","competition",10);
    competitionField.setColumn("name");
    competitionField.setLocalChoice();
    competitionField.setLocalChoiceEditable(false);
    fields.addField(competitionField);
    Field levelField
	=new FieldString(fields,"Levels","level",10);
    levelField.setColumn("name");
    levelField.setLocalChoice();
    levelField.setLocalChoiceEditable(false);
    fields.addField(levelField);
    Field genderField
	=new FieldString(fields,"Genders","gender",10);
    genderField.setColumn("name");
    genderField.setLocalChoice();
    genderField.setLocalChoiceEditable(false);
    fields.addField(genderField);
    filterFields=fields;
    JPanel p=new JPanel();
    GridBagger gb=new GridBagger(p);
    gb.gbc.gridwidth=3;
    //TODO resources for all these
    gb.add(new JLabel("Select the Events to display in the Full tab"));
    gb.nextRow();
    gb.gbc.gridwidth=1;
    fields.addLabelAndQueryFields(gb);
    gb.nextRow();
    //Force all queries against this dialog to work on equalities
    eventNumberField.getQueryOpField().setItems(equalsOnly);
    competitionField.getQueryOpField().setItems(equalsOnly);
    levelField.getQueryOpField().setItems(equalsOnly);
    genderField.getQueryOpField().setItems(equalsOnly);
    gb.gbc.gridwidth=3;
    rememberValuesCheckBox=new CheckBoxAction(app,
	"module.PersonEntries.field.RememberValues",top);
    gb.add(rememberValuesCheckBox);
    gb.nextRow();
    gb.gbc.gridwidth=1;
    gb.gbc.weightx=0;
    gb.gbc.weighty=1;
    gb.add(new JLabel(""));  //eat the rest
    // Saved values are restored only if a previous dialog left values and had the remember box
    // ticked; the box is ticked again to match.
    if (lastQueryItems!=null && rememberValues) {
      filterFields.setQueryItems(lastQueryItems);
      rememberValuesCheckBox.setSelected(true);
    }

    return p;
  }

  class EventButton extends CheckBoxAction {
    int row;
    public EventButton(String label, int row) {
      super(label);
      this.row=row;
    }
    /**
     * Pushes the checkbox state into the model; the model's change event then reaches
     * EventButtonPersonEntriesListener.
     */
    public void action() {
      personEntriesModel.setEntered(row,isSelected());
    }
  }

  class EventButtonPersonEntriesListener implements PersonEntriesListener {
    public void personEntriesChanged(PersonEntriesEvent ev) {
      int row=ev.getRow();
      PersonEntriesModel p=(PersonEntriesModel)ev.getSource();
      boolean isEntered=p.isEntered(row);
      // The button is changed only when it disagrees with the model, so a change that came from
      // this button leaves it alone; the count label is refreshed either way.
      if (eventButtons[row].isSelected()!=isEntered)
        eventButtons[row].setSelected(isEntered);
      setShortEntriesText();
    }
  }

  protected void setShortEntriesText() {
    // Formats the resource with three counts: all events, entered events and alternates.
    // shortEntriesLabel must already exist, and createShortEntriesPanel creates it just before the
    // first call.
    int eventCount=personEntriesModel.getRowCount();
    int enteredCount=personEntriesModel.getEnteredCount();
    int alternateCount=personEntriesModel.getAlternateCount();
    Object[] args=new Object[]{new Integer(eventCount),new Integer(enteredCount),
      new Integer(alternateCount)};
    String enteredString=app.getResourceFormatted(
      "module.PersonEntries.dialog.EnteredCount",args);
    shortEntriesLabel.setText(enteredString);
  }

  protected void fixButtons() {
    int maxWidth=0;
    // Every button gets the width of the widest one, so the grid columns line up; each button
    // keeps its own preferred height.
    for (int i=0; i<eventButtons.length; i++) {
      int w=eventButtons[i].getWidth();
      if (w>maxWidth)
        maxWidth=w;
    }
    for (int i=0; i<eventButtons.length; i++) {
      Dimension ps=eventButtons[i].getPreferredSize();
      ps.width=maxWidth;
      eventButtons[i].setPreferredSize(ps);
      eventButtons[i].setSize(ps);
    }
  }

  protected void fixSplitPane() {
    Dimension sSize=split.getSize();
    // The divider is placed 400 pixels from the top, which sets how the height is split between
    // the entries tabs and the short table.
    sSize.width=740;  //TODO - how do we know what width is right?
    split.setSize(sSize);
    split.setPreferredSize(sSize);
    split.setDividerLocation(400);
  }

  protected JComponent createShortEntriesTable() {
    // The false flag builds the short table over the same model; its group selections also fill
    // groupInfoField.
    shortEntriesTable=new PersonEntriesTable(top,personEntriesModel,false) {
      public void groupSelected(Number groupEventNumber, String group) {
	PersonEntriesDialog.this.groupSelected(groupEventNumber,group);
      }
    };
    return shortEntriesTable.getComponent();
  }

  protected JComponent createShortEntriesPanel() {
    JPanel p=new JPanel();
    GridBagger gb=new GridBagger(p);
    gb.gbc.fill=GridBagConstraints.VERTICAL;
    gb.gbc.anchor=GridBagConstraints.NORTH;
    gb.gbc.weightx=1;
    gb.gbc.weighty=0;
    shortEntriesLabel=new JLabel();
    setShortEntriesText();
    gb.add(shortEntriesLabel);
    gb.nextRow();
    gb.gbc.weighty=1;
    gb.gbc.fill=GridBagConstraints.BOTH;
    gb.gbc.anchor=GridBagConstraints.NORTHWEST;
    gb.add(createShortEntriesTable());
    String s=getResourceString("module.PersonEntries.info.NoGroupSelected");
    groupInfoField=new JTextArea(s);
    groupInfoField.setEditable(false);
    gb.nextRow();
    gb.gbc.weighty=0;
    gb.add(groupInfoField);
    return p;
  }

  protected void groupSelected(Number groupEventNumber, String group) {
    // A null or empty group means nothing is selected, so the placeholder text is shown and no
    // query runs.
    if (group==null || group.equals("")) {
      String s=getResourceString("module.PersonEntries.info.NoGroupSelected");
      groupInfoField.setText(s);
      return;
    }
    DatabaseHelper dbh=getDatabaseHelper();
    String table=
	//TODO replace prefixes with constants
	  "Entries"
        + " LEFT JOIN Events on Entries.eventId=Events.id"
        + " LEFT JOIN People on Entries.personId=People.id"
        + " LEFT JOIN Teams on People.teamId=Teams.id"
	;
    String[] cols=new String[]{
	//Columns must match fmt below
	"People.lastName",	//0
	"People.firstName",	//1
	"Teams.shortName",	//2
	"Entries.alternate",	//3
	};
    final int altColNum=3;	//zero-relative number of cols[] alternate
    // Rows are limited to entries in this meet's event with the given number and in the given
    // group, and they cover all people in the group, not just this person.
    String sel=dbh.toEq("Events.meetId",meetId)+" AND "
      +dbh.toEq("Events.number",groupEventNumber)+" AND "
      +dbh.toEq("Entries.group",group);
    String orderBy="Entries.alternate";	//non-alternates first
    // Each row holds the values of cols in that order, so row element k fills argument {k} of the
    // member format.
    Object[][] groupPeople=dbh.getRows(table,cols,sel,orderBy);

    if (groupPeople.length==0) {
      String s=getResourceFormatted("module.PersonEntries.info.NoGroupMembers",
	  group);
      groupInfoField.setText(s);
      return;
    }

    StringBuffer sb=new StringBuffer();
    Object[] headerArgs=new Object[]{group,groupEventNumber,
	new Integer(groupPeople.length)};
    String header=getResourceFormatted(
	"module.PersonEntries.info.GroupMembersHeader",headerArgs);
    sb.append(header);
    String fmtStr=app.getResourceFormat("module.PersonEntries.info.GroupMember",
	cols);
    MessageFormat fmt=new MessageFormat(fmtStr);
    for (int i=0; i<groupPeople.length; i++) {
      //translate the true/false entry to a non-alternate count
      int n=Boolean.TRUE.equals(groupPeople[i][altColNum])?1:0;
      groupPeople[i][altColNum]=new Integer(n);
      sb.append(fmt.format(groupPeople[i]));
    }
    groupInfoField.setText(sb.toString());
  }

  /** Get the DatabaseHelper for this dialog. */
  private DatabaseHelper getDatabaseHelper() {
    // All database and resource lookups go through the App taken from top in the constructor.
    return app.getDatabaseHelper();
  }

  /** Look up a string resource. */
  private String getResourceString(String name) {
    return app.getResourceString(name);
  }

  /** Look up a string resource and format it with the given args. */
  private String getResourceFormatted(String name, Object[] args) {
    return app.getResourceFormatted(name,args);
  }

  /** Look up a string resource and format it with the given arg. */
  private String getResourceFormatted(String name, String arg) {
    return app.getResourceFormatted(name,arg);
  }
}
