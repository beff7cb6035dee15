package net.valrario.dbgui;

import java.awt.Component;
import java.io.File;

import javax.swing.Box;

import net.valrario.swing.ButtonAction;
import net.valrario.swing.EditField;
import net.valrario.swing.GridBagger;
import net.valrario.swing.JsFrame;

/** A field that holds a filename. 
 */
public class FieldFilename extends FieldString {

    /** The top for our pop-up frame for the dialog. */
    private JsFrame top;

    /** True to browse for directories instead of files. */
    private boolean browseDirectories;

    /** Create a filename field.
     * @param fields The Fields object we are part of.
     * @param table Our table name, null if not yet known.
     * @param name The field name.
     * @param width The column width.
     * @param top The top for our pop-up frame for the dialog.
     */
    public FieldFilename(Fields fields, String table, String name, int width, JsFrame top) {
	super(fields,table,name,width);
        setTop(top);
    }

    /** Set our top.
     * @param top The top frame we will use to display the dialog which
     * browses for a filename.
     */
    public void setTop(JsFrame top) {
        this.top=top;
    }

    /** Set the browse directories flag.
     * @param browseDirectories True to browse for directories instead of files.
     */
    public void setBrowseDirectories(boolean browseDirectories) {
        this.browseDirectories=browseDirectories;
    }

    /** Add our widgets for Edit mode. These widgets
     * are added as the group for the current row.
     * @param gb The GridBagger we are adding to.
     */
    protected void addLabelAndEditField(GridBagger gb) {
        // editField is kept because processBrowseFile reads and writes it. queryField reuses the
        // same widget only when none was set before.
        EditField ef=editField=createEditField();
        if (queryField==null)
            queryField=editField;
        // Only a Component can be placed in the grid. Any other edit field adds nothing to the
        // row, not even its label.
        if (!(ef instanceof Component)) {
            //Should never get here
            return;
        }
        //Since we have an edit field, add its label and widget.
        gb.gbc.weightx=0;
        gb.add(createFieldLabel());
        gb.gbc.weightx=1;
        gb.add(createBox((Component)ef));
        gb.nextRow();
    }

    protected Component createBox(Component ef) {
        Box box = Box.createHorizontalBox();
        box.add(ef);
        box.add(new ButtonAction(fields.res,"button.BrowseFile",top) {
            public void action() {
                processBrowseFile();
            }
        });
        return box;
    }

    protected void processBrowseFile() {
        String prompt=fields.res.getResourceFormatted("query.BrowseFile",
            getLabel());
        // The current text seeds the dialog. The cast requires the edit field value to be a String
        // or null.
        String dflt=(String)editField.getValue();
        File f;
        if (browseDirectories) {
            // top must already be set, through the constructor or setTop, before browsing.
            f=top.directorySaveDialog(prompt,dflt);
        } else {
            f=top.fileSaveDialog(prompt,dflt);
        }
        // A null result leaves the field unchanged.
        if (f==null) {
            return;
        }
        editField.setValue(f.toString());
    }

}
