package net.valrario.racer;

import net.valrario.db.DatabaseHelper;
import net.valrario.dbgui.App;
import net.valrario.util.Items;

/** The registration of one person for one meet: a row of Registrations. */
public class Registration {

  private static final String[] COLUMNS={"id","amountCharged","amountPaid",
    "discount","surcharge","waiverSigned"};

  /** Whether the row exists, so that save updates rather than inserts. */
  private boolean inDatabase;
  private String id;
  private String personId;
  private String meetId;
  private int amountCharged;
  private int amountPaid;
  private int discount;
  private int surcharge;
  private boolean waiverSigned;

  /** Load the row of the person for the meet, or start a new empty one. */
  public void loadOrCreate(App app, String personId, String meetId) {
    this.personId=personId;
    this.meetId=meetId;
    Items where=new Items();
    where.addItem("personId",personId);
    where.addItem("meetId",meetId);
    Object[][] rows=app.getDatabaseHelper().getRows("Registrations",COLUMNS,where);
    if (rows.length==0)
      return;
    Object[] row=rows[0];
    id=(String)row[0];
    amountCharged=toInt(row[1]);
    amountPaid=toInt(row[2]);
    discount=toInt(row[3]);
    surcharge=toInt(row[4]);
    waiverSigned=Boolean.TRUE.equals(row[5]);
    inDatabase=true;
  }

  private static int toInt(Object v) {
    return (v==null) ? 0 : ((Number)v).intValue();
  }

  /** Insert or update the row; a new row gets its id from the Registrations module. */
  public void save(App app) {
    DatabaseHelper dbh=app.getDatabaseHelper();
    Items items=new Items();
    items.addItem("personId",personId);
    items.addItem("meetId",meetId);
    items.addItem("amountCharged",new Integer(amountCharged));
    items.addItem("amountPaid",new Integer(amountPaid));
    items.addItem("discount",new Integer(discount));
    items.addItem("surcharge",new Integer(surcharge));
    items.addItem("waiverSigned",Boolean.valueOf(waiverSigned));
    if (inDatabase) {
      dbh.updateById("Registrations",items,id);
      return;
    }
    Registrations registrations=(Registrations)app.getModule(Registrations.class);
    id=registrations.generateUniqueId(items);
    items.setValue("id",id);
    dbh.insert("Registrations",items);
    inDatabase=true;
  }

  /** The amount charged plus the surcharge. */
  public int getAmountCharged() {
    return amountCharged+surcharge;
  }

  /** The amount paid plus the discount. */
  public int getAmountPaid() {
    return amountPaid+discount;
  }

  /** What is left to pay: charged plus surcharge less paid and discount, as Checks counts it. */
  public int getAmountDue() {
    return getAmountCharged()-getAmountPaid();
  }

  public boolean isWaiverSigned() {
    return waiverSigned;
  }
}
