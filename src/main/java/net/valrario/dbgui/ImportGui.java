package net.valrario.dbgui;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.Import;
import net.valrario.util.Items;

/** The GUI client interface to the Import helper object. */
public class ImportGui extends Import {
    /** The application we are invoked from. */
    protected App app;

    /** Create an instance with access to the helper. */
    public ImportGui(App app) {
        super(app.getDatabaseHelper(),app);
        this.app=app;
    }

    /** Accept the (possible) update to the row.
     * @param table The table we are updating.
     * @param items The values of the new row.
     * @return 1 to update just this one row,
     * 2 to update this and all subsequent rows to be updated,
     * 0 to not update this row (but still go on to update other rows), or
     * -1 to stop updating this and all subsequent rows.
     */
    public int acceptUpdate(String table, Items items) {
        DatabaseHelper dbh=app.getDatabaseHelper();
        Items keyItems=dbh.getKeyItems(table,items);
        // existing holds only the columns whose database values differ from the incoming row, and
        // diffCount is their count.
        Items existing=dbh.getRowDifferences(table,items);
        int diffCount=existing.size();

        //Construct a reduced list of items to show as the 'new' values.
        //This list will contain only the items that were different from
        //those in the 'existing' list
        Items newItems=new Items();
        // The incoming values are added in the same order as existing, so the message can pair old
        // and new values.
        for (int i=0; i<diffCount; i++) {
            String itemName=existing.getItem(i).getName();
            newItems.addItem(itemName,items.getValue(itemName));
        }

        // The positions 0 to 5 in this array must match the placeholders in the
        // "query.Import.RowChanged" resource.
        Object[] args={table,keyItems,items,
            new Integer(diffCount),existing,newItems};
        String msg=app.getResourceFormatted("query.Import.RowChanged",args);
        String yes=app.getResourceString("query.Import.yes");
        String yesAll=app.getResourceString("query.Import.yesAll");
        String no=app.getResourceString("query.Import.no");
        String cancel=app.getResourceString("query.Import.cancel");
        String[] labels={yes,yesAll,no,cancel};
        String title=app.getResourceString("query.Import.title");
        int result=app.getTop().multiButtonDialog(msg,title,labels);
        // The button index follows the labels array: yes returns 1, yesAll returns 2 and no
        // returns 0. Cancel, or any other index, returns -1.
        switch (result) {
            case 0:
                return IMPORT_YES;
            case 1:
                return IMPORT_YES_ALL;
            case 2:
                return IMPORT_NO;
            default:
                return IMPORT_CANCEL;
        }
    }
}
