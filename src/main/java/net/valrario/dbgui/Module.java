package net.valrario.dbgui;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.DatabaseUpgrade;

/** Base class for each module within the application. */
public abstract class Module {

    protected App app;
    protected Top top;
    protected EditTab editTab;

    /** Initialize an instance.
     */
    public void init(App app) {
        // Only app is set here. initTab must come later because it reads app resources.
        this.app=app;
    }

    /** Initialize an instance.
     */
    public void initTab(Top top) {
        this.top=top;
        // The splash status is shown before createEditTab builds the tab. It throws when
        // getEditTabName is null, even if no tab is created.
        initTabShowStatus();
        editTab=createEditTab();
        if (editTab!=null) {
            String tabName=getEditTabNameNotNull();
            top.addEditTab(tabName,editTab);
        }
    }

    public void initTabShowStatus() {
        String tabName=getEditTabNameNotNull();
        //strip off any option part
        int i=tabName.indexOf('.');
        String subName;
        if (i>0)
            subName=tabName.substring(0,i);
        else
            subName=tabName;
        String subLabel=app.getResourceString("tab."+subName+".title");
        String msg=app.getResourceFormatted("startup.InitTab",subLabel);
        app.setSplashStatus(msg);
        if (app.isDebug())
            System.out.println("initTab "+tabName);
    }

    /** Create our tab for Edit mode. */
    protected EditTab createEditTab() {
        // A null result means initTab adds no tab.
        return null;
    }

    /** Perform our post-init.
     */
    public void postInit() {
    }

    /** Return the application we are in. */
    public App getApp() {
        return app;
    }

    /** Return our top. */
    public Top getTop() {
        return top;
    }

    /** Return our edit tab. */
    public EditTab getEditTab() {
        return editTab;
    }

    /** Return the name of the tab we manage. */
    public String getEditTabName() {
        // Subclasses must override this, because initTab rejects a null name.
        return null;
    }

    /** Return the name of the tab we manage.
     * @return the name of the tab we manage.
     * @throws RuntimeException if the name of the tab is null.
     */
    public String getEditTabNameNotNull() {
        String tabName=getEditTabName();
        // The module's toString is included to identify which module has no tab name.
        if (tabName==null)
            throw new RuntimeException("null name for tab in module "+this);
        return tabName;
    }

    /** Tell a module to ensure that any new data fields so tagged
     * in the master database will be included in this database as well.
     * @param upgr The DatabaseUpgrade manager that we call back
     * to get the list of new fields to add.
     * This is the method that should be overriden.
     */
    public void upgradeForeign(DatabaseUpgrade upgr) {
    }

    /** Tell a module to ensure that any new data fields so tagged
     * in this database will be included in the master database as well.
     * @param upgr The DatabaseUpgrade manager that we call back
     * to get the list of new fields to add.
     * This is the method that should be overriden.
     */
    public void upgradePrimary(DatabaseUpgrade upgr) {
    }

    /** help->help for the current tab. */
    protected void showEditTabHelp() {
        Object[] args=top.getHelpUserGuideArgs();
        // The full tab name, including any option part, forms the help key.
        String url=app.getResourceFormatted("tab."+getEditTabName()+".helpUrl",args);
        top.showHelp(url);
    }

    /** Get the database helper.
     * @return the database helper we are using.
     */
    public DatabaseHelper getDatabaseHelper() {
        return app.getDatabaseHelper();
    }

    /** Get the resource string with the given name.
     * @param name The resource name.
     * @return The corresponding string from the resource bundle.
     */
    public String getResourceString(String name) {
        return app.getResourceString(name);
    }

    /** Get the resource string with the given name, then format it
     * with MessageFormat, filling in the substitutedStrings values.
     * @param name The resource name.
     * @param substitutedStrings The array of strings to insert into the
     * message by MessageFormat.format.
     * @return The corresponding string from the resource bundle.
     */
    public String getResourceFormat(String name, String[] substitutedStrings) {
        return app.getResourceFormat(name,substitutedStrings);
    }

    /** Get the resource string with the given name, then format it
     * with MessageFormat, filling in the substitutedStrings values.
     * @param name The resource name.
     * @param substitutedString The single string to insert into the
     * message by MessageFormat.format.
     * @return The corresponding string from the resource bundle.
     */
    public String getResourceFormatted(String name, Object substitutedString) {
        return app.getResourceFormatted(name,substitutedString);
    }

    /** Get the resource string with the given name, then format it
     * with MessageFormat, filling in the substitutedStrings values.
     * @param name The resource name.
     * @param substitutedStrings The array of objects to insert into the
     * message by MessageFormat.format.
     * @return The corresponding string from the resource bundle.
     */
    public String getResourceFormatted(String name, Object[] substitutedStrings) {
        return app.getResourceFormatted(name,substitutedStrings);
    }

}
