/*
 * Builds and runs a modal Swing dialog for editing which events of a meet one person is entered
 * in. The constructor loads a PersonEntriesModel and keeps a clone of it as an untouched baseline.
 * The event checkbox buttons, the full and short entry tables and the count label all share the
 * one live model, and a model listener keeps the buttons and the label in step with edits made
 * anywhere. On OK, show() returns the result of saveChanges given the baseline; on any other close
 * it returns an empty string. Filter criteria from the filter tab are copied into queryItems on
 * every tab change for the full table's row filter, and are kept in static fields so a later
 * dialog can restore them.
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
import net.valrario.util.Items;

/**
 * A dialog to change the person event list.
 * The upper part uses tabs to show different views of the events:
 * Tab "Buttons": Checkboxes for each event, for toggling entry.
 * Tab "List": List of events.
 * Tab "Filter": Criteria for the events shown in the list.
 *
 * The lower part shows the entry counts, the short entries table
 * and the membership of the selected group.
 */
public class PersonEntriesDialog {
    private boolean debug = false;
    private Top top;
    private App app;
    private String meetId;
    private String personId;
    /**
     * Holds the three tab components in the same order as the tab pane, so the overridden
     * setSelectedIndex can index it with tab positions and notify the ones that implement
     * TabSelectListener.
     */
    private Object[] tabs;
    /**
     * One button per model row; array index i is model row i, which the model listener relies on
     * when it looks up eventButtons[row].
     */
    EventButton[] eventButtons;
    IqSplitPane split;
    UniqueIdHelper uniqueIdHelper;
    JTextArea groupInfoField;
    JDialog dlg;
    private JLabel shortEntriesLabel;
    private CheckBoxAction rememberValuesCheckBox;

    private PersonEntriesModel personEntriesModel;
    /**
     * Cloned in the constructor before any edit and never changed here, so it reflects the entries
     * as first loaded and serves as the baseline passed to saveChanges.
     */
    private PersonEntriesModel origPersonEntriesModel;
    private PersonEntriesTable personEntriesTable;
    private PersonEntriesTable shortEntriesTable;
    private Fields filterFields;
    private Items queryItems; //items to match for filter

    /**
     * Static, so it is shared by every dialog in the JVM: show() writes it after each close, and
     * createEventFilterPanel reads it when the next dialog is built.
     */
    private static Items lastQueryItems=null;
    private static boolean rememberValues=false;

    /**
     * The clone is taken right after loading, so later edits through buttons or tables touch only
     * personEntriesModel.
     */
    public PersonEntriesDialog(Top top, String meetId, String personId) {
        this.top=top;
        this.meetId=meetId;
        this.personId=personId;
        this.app=top.getApp();
        this.personEntriesModel=new PersonEntriesModel(app,meetId,personId);
        this.origPersonEntriesModel=personEntriesModel.cloneModel();
    }

    /**
     * Blocks until the modal dialog closes, then returns an empty string for any cancel path, or
     * the string from saveChanges on OK.
     */
    public String show() {
        JPanel panel=createDialogPanel(meetId,personId);
        String title=getResourceString(
            "module.PersonEntries.dialog.title");

        JOptionPane op = new JOptionPane(panel,
             JOptionPane.PLAIN_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
        // createDialog packs the dialog, so components have real sizes by the time fixButtons
        // reads button widths below.
        dlg = op.createDialog(top,title);
        dlg.setResizable(true);

        op.setInitialValue(null);
        op.selectInitialValue();

        //Make all event buttons the same width
        fixButtons();

        // Deferred with invokeLater so the resize runs on the event thread once the dialog is
        // already showing and laid out, since dlg.show() below does not return until it closes.
        Runnable fixPanel = new FixPanel();
        SwingUtilities.invokeLater(fixPanel);

        // For this modal dialog show() returns only after it closes; dispose then releases its
        // native resources.
        dlg.show();
        dlg.dispose();

        //Remember the filter panel
        lastQueryItems=filterFields.getQueryItems();
        // Filter criteria and the checkbox are stored whether the user pressed OK or cancelled.
        rememberValues=rememberValuesCheckBox.isSelected();

        // A value that is not an Integer, such as null when the window is closed, counts as
        // cancel. With OK_CANCEL_OPTION, 0 is OK; 1 (No), 2 (Cancel) and -1 (the Escape key)
        // discard all edits.
        Object v=op.getValue();
        if (!(v instanceof Integer))
            return "";   //cancelled
        int n=((Integer)v).intValue();
        if (n!=JOptionPane.OK_OPTION)
            return "";    //cancelled
        // The untouched clone is passed so saveChanges can compare it with the edited model.
        return personEntriesModel.saveChanges(origPersonEntriesModel);
    }

    /**
     * Order matters: table and split pane are sized first, then the resulting dialog bounds are
     * clamped to the screen. Example: on a 1920x1080 screen maxHeight is 980; an 800x1100 dialog
     * becomes 850x980 at x=(1920-850)/2=535, y=0.
     */
    class FixPanel implements Runnable {
       public void run() {
            personEntriesTable.fixPanel();
            fixSplitPane();
            //Limit room to display size
            Rectangle b=dlg.getBounds();
            Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
            int maxHeight=screenSize.height-100;
            if (b.height>maxHeight) {
                b.height=maxHeight;
                b.width+=50;    //make room for scroll bar
                b.x=(screenSize.width-b.width)/2;
                b.y=0;
                dlg.setBounds(b);
            }
       }
    }

    protected boolean different(Object[] a, Object[] b, int index) {
        return !same(a,b,index);
    }

    /**
     * Two nulls or the same object are equal via ==, exactly one null is unequal, otherwise equals
     * decides; index must be valid in both arrays or an ArrayIndexOutOfBoundsException is thrown.
     */
    protected boolean same(Object[] a, Object[] b, int index) {
        if (a[index]==b[index])
            return true;
        if (a[index]==null || b[index]==null)
            return false;
        return a[index].equals(b[index]);
    }

    ////////////////////////////////////////////////////////////////

    protected JPanel createDialogPanel(String meetId,
                                       String personId) {
        // Info labels take the first row; only the split pane row gets weighty 1.0, so it receives
        // all extra height when the dialog is resized.
        JPanel p=new JPanel();
        GridBagger gb = new GridBagger(p);
        gb.gbc.anchor=GridBagConstraints.WEST;
        gb.gbc.fill=GridBagConstraints.BOTH;
        gb.gbc.weightx=1.0;
        gb.add(createInfoPanel(meetId,personId));
        gb.nextRow();
        JComponent entriesPanel=createEntriesPanel(meetId,personId);
        JComponent groupsPanel=createShortEntriesPanel();
        // The top side holds the tabbed pane, the bottom side the counts label, short table and
        // group membership text.
        split=new IqSplitPane(JSplitPane.VERTICAL_SPLIT);
        split.setOneTouchExpandable(true);
        split.setTopComponent(entriesPanel);
        split.setBottomComponent(groupsPanel);
        gb.gbc.weighty=1.0;
        gb.add(split);
        return p;
    }

    /**
     * Create the entries panel portion of the dialog, with all of the
     * tabs for working with the event list.
     */
    private JComponent createEntriesPanel(String meetId, String personId) {
        //We need our own tabbed pane so that we can get tabSelected events
        JTabbedPane tp=new JTabbedPane() {
            // Steps run in this order: notify the old tab, snapshot the filter into queryItems,
            // notify the new tab, then switch, so a tabSelected handler on the new tab already
            // sees the fresh criteria used by the full table's filter.
            public void setSelectedIndex(int n) {
                int oldIndex=getSelectedIndex();
                if (oldIndex>=0 &&
                        tabs[oldIndex] instanceof TabSelectListener) {
                    ((TabSelectListener)tabs[oldIndex]).tabDeselected();
                }
                //Capture the current filter criteria from the filter fields
                if (filterFields!=null)
                    queryItems=filterFields.getQueryItems();
                if (n>=0 && tabs[n] instanceof TabSelectListener) {
                    ((TabSelectListener)tabs[n]).tabSelected();
                }
                super.setSelectedIndex(n);
            }
        };
        Icon icon=null;
        // One slot per tab, filled in the same order as addTab so slot n matches tab index n.
        tabs=new Object[3];
        // Buttons tab
        int tabIndex=0;
        String buttonTitle=getResourceString(
                "module.PersonEntries.tab.Buttons.title");
        String buttonToolTip=getResourceString(
                "module.PersonEntries.tab.Buttons.toolTip");
        JComponent buttonPanel=createEventButtonsPanel(meetId,personId);
        tp.addTab(buttonTitle,icon,buttonPanel,buttonToolTip);
        tabs[tabIndex++]=buttonPanel;
        // Event List tab
        String listTitle=getResourceString(
                "module.PersonEntries.tab.List.title");
        String listToolTip=getResourceString(
                "module.PersonEntries.tab.List.toolTip");
        Component listPanel=createEventListPanel();
        tp.addTab(listTitle,icon,listPanel,listToolTip);
        tabs[tabIndex++]=listPanel;
        // Filter Events tab
        String filterTitle=getResourceString(
                "module.PersonEntries.tab.Filter.title");
        String filterToolTip=getResourceString(
                "module.PersonEntries.tab.Filter.toolTip");
        Component filterPanel=createEventFilterPanel();
        tp.addTab(filterTitle,icon,filterPanel,filterToolTip);
        tabs[tabIndex++]=filterPanel;

        return tp;
    }

    /**
     * Shows one summary line for the meet row and one for the person row, stacked vertically.
     */
    protected JComponent createInfoPanel(String meetId, String personId) {
        JPanel p=new JPanel();
        GridBagger gb = new GridBagger(p);

        DatabaseHelper dbh=getDatabaseHelper();
        String meetInfo=dbh.getRowSummary("Meets",meetId);
        String personInfo=dbh.getRowSummary("People",personId);
        gb.add(new JLabel(meetInfo));
        gb.nextRow();
        gb.add(new JLabel(personInfo));

        return p;
    }

    /**
     * Create the Event Buttons tab panel.
     */
    protected JComponent createEventButtonsPanel(String meetId, String personId) {
        getDatabaseHelper();

        // Sized from the model row count; an empty model gives zero buttons and zero grid rows.
        eventButtons = new EventButton[personEntriesModel.getRowCount()];
        for (int i=0; i<eventButtons.length; i++) {
            // Produces labels such as "#12", with the group marker resource appended for group
            // events.
            String label="#"+personEntriesModel.getEventNumberObj(i);
            if (personEntriesModel.isGroupEvent(i)) {
                String groupMarker=getResourceString("module.PersonEntries.label.GroupMarker");
                label+=groupMarker;
            }
            eventButtons[i]=new EventButton(label,i);
            String eventToolTip=(String)personEntriesModel.getEventNameObj(i);
            eventButtons[i].setToolTipText(eventToolTip);
            if (personEntriesModel.isEntered(i))
                eventButtons[i].setSelected(true);
        }
        // Registered after the array is filled, because the listener indexes eventButtons by event
        // row.
        personEntriesModel.addPersonEntriesListener(
            new EventButtonPersonEntriesListener());

        JPanel p=new JPanel();
        GridBagger gb = new GridBagger(p);

        int colCount=8;
        // Ceiling division: 17 buttons in 8 columns gives (17+7)/8=3 rows, and the break leaves
        // the last row with a single button.
        int rowCount=(eventButtons.length+colCount-1)/colCount;
        int i=0;
        for (int r=0; r<rowCount; r++) {
            for (int c=0; c<colCount; c++) {
                if (i>=eventButtons.length)
                    break;
                gb.gbc.gridx=c;
                gb.gbc.gridy=r;
                gb.add(eventButtons[i++]);
            }
        }
        // An empty label past the last column and row with both weights 1.0 soaks up spare space,
        // keeping the buttons packed at the top left.
        gb.gbc.gridx=colCount;
        gb.gbc.gridy=rowCount;
        gb.gbc.weightx=1.0;
        gb.gbc.weighty=1.0;
        gb.add(new JLabel(""));

        JScrollPane sp = new JScrollPane(p);

        String label=getResourceString("module.PersonEntries.label.EventButtons");
        JTextArea eventLabel=new JTextArea(label);
        eventLabel.setEditable(false);

        JPanel pp=new JPanel();
        GridBagger ppgb = new GridBagger(pp);
        ppgb.gbc.anchor=GridBagConstraints.NORTHWEST;
        ppgb.gbc.fill=GridBagConstraints.BOTH;
        ppgb.gbc.weightx=1.0;
        ppgb.add(eventLabel);
        ppgb.nextRow();
        ppgb.gbc.weighty=1.0;
        ppgb.add(sp);

        return pp;
    }

    protected Component createEventListPanel() {
        // The true flag builds the full table; it shares personEntriesModel, so toggling a row
        // here fires the same listener that updates the buttons.
        personEntriesTable = new PersonEntriesTable(top,personEntriesModel,
            true) {
                //if the user clicks on the group info in the long table,
                //show the group membership
                public void groupSelected(Number groupEventNumber, String group) {
                    PersonEntriesDialog.this.groupSelected(
                        groupEventNumber,group);
                }

                //Filter the full event table with the current filter
                //criteria.
                protected boolean filterFullEventTable(
                        PersonEntriesDataTableModel p, int row) {
                    // Until the filter panel exists every row is shown.
                    if (filterFields==null)
                        return true;    //no filter field yet
                    // queryItems is the snapshot from the last tab change, so edits on the filter
                    // tab take effect in the full table only after switching tabs.
                    return p.match(row,queryItems);
                }
            };
        return personEntriesTable.getComponent();
    }

    /**
     * Create the filter panel.
     */
    protected Component createEventFilterPanel() {
        DatabaseHelper dbh=getDatabaseHelper();
        Fields fields=new Fields(app,dbh,"Events");
        fields.setSkipUpgrade(true);
        String[] equalsOnly = new String[] { "=" };
        Field eventNumberField=new FieldInteger(fields,"Events","number",20);
        fields.addField(eventNumberField);
        Field competitionField=new FieldString(fields,"Competitions",
            "competition",10);
        competitionField.setColumn("name");
        // Competition, level and gender values come from a local choice list the user cannot type
        // into.
        competitionField.setLocalChoice();
        competitionField.setLocalChoiceEditable(false);
        fields.addField(competitionField);
        Field levelField=new FieldString(fields,"Levels", "level", 10);
        levelField.setColumn("name");
        levelField.setLocalChoice();
        levelField.setLocalChoiceEditable(false);
        fields.addField(levelField);
        Field genderField=new FieldString(fields,"Genders", "gender", 10);
        genderField.setColumn("name");
        genderField.setLocalChoice();
        genderField.setLocalChoiceEditable(false);
        fields.addField(genderField);
        // From here on, tab changes snapshot these fields and the full table filters with them.
        filterFields=fields;

        JPanel p = new JPanel();
        GridBagger gb = new GridBagger(p);
        gb.gbc.gridwidth=3;
        gb.add(new JLabel("Select the Events to display in the Full tab"));
        gb.nextRow();

        gb.gbc.gridwidth=1;
        fields.addLabelAndQueryFields(gb);
        gb.nextRow();

        //Only allow equality comparisons in the query operators.
        eventNumberField.getQueryOpField().setItems(equalsOnly);
        competitionField.getQueryOpField().setItems(equalsOnly);
        levelField.getQueryOpField().setItems(equalsOnly);
        genderField.getQueryOpField().setItems(equalsOnly);

        gb.gbc.gridwidth=3;
        // Its state is copied into the static rememberValues when the dialog closes.
        rememberValuesCheckBox=new CheckBoxAction(app,
            "module.PersonEntries.field.RememberValues",top);
        gb.add(rememberValuesCheckBox);
        gb.nextRow();

        gb.gbc.gridwidth=1;
        gb.gbc.weightx=0.0;
        gb.gbc.weighty=1.0;
        gb.add(new JLabel(""));   //fill the rest of the space

        // Earlier criteria are restored only if the previous dialog closed with the remember box
        // ticked; otherwise the fields start empty.
        if (lastQueryItems!=null && rememberValues) {
            filterFields.setQueryItems(lastQueryItems);
            rememberValuesCheckBox.setSelected(true);
        }

        return p;
    }

    /**
     * An event checkbox button
     */
    class EventButton extends CheckBoxAction {
        /**
         * Model row this button toggles; also its index in eventButtons.
         */
        int row;

        public EventButton(String label,int row) {
            super(label);
            this.row=row;
        }

        /**
         * Writes the new checkbox state into the model, which then notifies listeners so the
         * tables and count label refresh.
         */
        public void action() {
            personEntriesModel.setEntered(row,isSelected());
        }
    }

    /**
     * Update the button checkboxes if the model changes
     */
    class EventButtonPersonEntriesListener implements PersonEntriesListener {
        /**
         * Keeps buttons in step with edits made in either table, and refreshes the counts label on
         * every model change.
         */
        public void personEntriesChanged(PersonEntriesEvent ev) {
            int row=ev.getRow();
            PersonEntriesModel p=(PersonEntriesModel)ev.getSource();
            boolean isEntered=p.isEntered(row);
            // The button is changed only when it disagrees with the model, so a change that began
            // at this button is not applied again.
            if (eventButtons[row].isSelected()!=isEntered)
                eventButtons[row].setSelected(isEntered);
            setShortEntriesText();
        }
    }

    /**
     * Formats the resource with three arguments: {0} total events, {1} entered events, {2}
     * alternates.
     */
    protected void setShortEntriesText() {
        int eventCount=personEntriesModel.getRowCount();
        int enteredCount=personEntriesModel.getEnteredCount();
        int alternateCount=personEntriesModel.getAlternateCount();
        Object[] args={
            new Integer(eventCount),
            new Integer(enteredCount),
            new Integer(alternateCount)};
        String enteredString=app.getResourceFormatted(
            "module.PersonEntries.dialog.EnteredCount",args);
        shortEntriesLabel.setText(enteredString);
    }

    /**
     * Widths come from the layout done by createDialog's pack; each button keeps its own preferred
     * height. Example: widths 40, 52 and 47 all become 52.
     */
    protected void fixButtons() {
        int maxWidth=0;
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

    /**
     * Fixes the split pane at 740 pixels wide with the divider 400 pixels from its top, overriding
     * the packed size.
     */
    protected void fixSplitPane() {
        Dimension sSize=split.getSize();
        sSize.width=740;
        split.setSize(sSize);
        split.setPreferredSize(sSize);
        split.setDividerLocation(400);
    }

    ////////////////////////////////////////////////////////////////

    /**
     * Create the short entries table.
     */
    protected JComponent createShortEntriesTable() {
        // The false flag builds the short table; it shares the live model, so edits show in both
        // tables at once.
        shortEntriesTable=new PersonEntriesTable(top,personEntriesModel,false) {
            //if the user clicks on the group info in the short table,
            //show the group membership
            public void groupSelected(Number groupEventNumber, String group) {
                PersonEntriesDialog.this.groupSelected(
                    groupEventNumber,group);
            }
        };
        return shortEntriesTable.getComponent();
    }

    /**
     * Create the "short" panel showing info for the alternates groups.
     */
    protected JComponent createShortEntriesPanel() {
        // shortEntriesLabel must be created before setShortEntriesText runs, since that method
        // sets the label's text; the model already exists from the constructor.
        JPanel p=new JPanel();
        GridBagger gb = new GridBagger(p);
        gb.gbc.fill=GridBagConstraints.VERTICAL;
        gb.gbc.anchor=GridBagConstraints.NORTH;
        gb.gbc.weightx=1.0;
        gb.gbc.weighty=0.0;
        shortEntriesLabel=new JLabel();
        setShortEntriesText();
        gb.add(shortEntriesLabel);
        gb.nextRow();
        gb.gbc.weighty=1.0;
        gb.gbc.fill=GridBagConstraints.BOTH;
        gb.gbc.anchor=GridBagConstraints.NORTHWEST;
        gb.add(createShortEntriesTable());
        String s=getResourceString("module.PersonEntries.info.NoGroupSelected");
        groupInfoField = new JTextArea(s);
        groupInfoField.setEditable(false);
        gb.nextRow();
        gb.gbc.weighty=0.0;
        gb.add(groupInfoField);
        return p;
    }

    /**
     * Respond to a change in the selected group.
     * Update the text area that shows alternate group membership.
     */
    protected void groupSelected(Number groupEventNumber, String group) {
        // A null or empty group resets the text area to the no-group message instead of querying.
        if (group==null || group.equals("")) {
            String s=getResourceString("module.PersonEntries.info.NoGroupSelected");
            groupInfoField.setText(s);
            return;
        }

        DatabaseHelper dbh=getDatabaseHelper();

        // Left joins keep an entry in the result even when its person has no team, leaving the
        // team column null.
        String table=
            "Entries LEFT JOIN Events on Entries.eventId=Events.id"+
            " LEFT JOIN People on Entries.personId=People.id"+
            " LEFT JOIN Teams on People.teamId=Teams.id";
        String[] cols=new String[] {
            "People.lastName", "People.firstName", "Teams.shortName",
            "Entries.alternate" };
        int altColNum=3;
        // Limits members to this meet, the clicked group's event number and the group name.
        String sel=
            dbh.toEq("Events.meetId",meetId)+
            " AND "+
            dbh.toEq("Events.number",groupEventNumber)+
            " AND "+
            dbh.toEq("Entries.group",group);
        String orderBy="Entries.alternate";
        Object[][] groupPeople=dbh.getRows(table,cols,sel,orderBy);

        // An empty result shows a message naming the group rather than a header with a zero count.
        if (groupPeople.length==0) {
            String s=getResourceFormatted(
                "module.PersonEntries.info.NoGroupMembers",
                group);
            groupInfoField.setText(s);
            return;
        }

        StringBuffer sb=new StringBuffer();
        // Header arguments are {0} group, {1} event number, {2} member count.
        Object[] headerArgs={
            group,groupEventNumber,new Integer(groupPeople.length)};
        String header=getResourceFormatted(
            "module.PersonEntries.info.GroupMembersHeader",
            headerArgs);
        sb.append(header);

        String fmtStr=app.getResourceFormat(
            "module.PersonEntries.info.GroupMember",
            cols);
        MessageFormat fmt=new MessageFormat(fmtStr);
        for (int i=0; i<groupPeople.length; i++) {
            //Convert boolean to printable number
            int n=Boolean.TRUE.equals(groupPeople[i][altColNum])?1:0;
            groupPeople[i][altColNum]=new Integer(n);
            // Each row array is the MessageFormat argument list: {0} last name, {1} first name,
            // {2} team short name, {3} alternate flag.
            sb.append(fmt.format(groupPeople[i]));
        }
        groupInfoField.setText(sb.toString());

    }

    ///// Helpers

    private DatabaseHelper getDatabaseHelper() {
        // All database and resource access in the dialog goes through the shared App from the Top
        // window.
        return app.getDatabaseHelper();
    }

    private String getResourceString(String name) {
        return app.getResourceString(name);
    }

    private String getResourceFormatted(String name, Object[] args) {
        return app.getResourceFormatted(name,args);
    }

    private String getResourceFormatted(String name, String arg) {
        return app.getResourceFormatted(name,arg);
    }

}
