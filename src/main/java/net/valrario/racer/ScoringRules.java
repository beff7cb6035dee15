package net.valrario.racer;

import net.valrario.db.DatabaseHelper;
import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.Field;
import net.valrario.util.Items;

/** The ScoringRules table: the points a lane scores for a place. */
public class ScoringRules extends EditModule {

  public String getTableName() {
    return "ScoringRules";
  }

  public String getEditTabName() {
    return "ScoringRules";
  }

  public String[] getIdFieldNames() {
    return new String[] {"id"};
  }

  protected void addFields() {
    Field f=newStringField("id",10);
    f.setPrimaryKey();
    addField(f);
    addField(newIntegerField("place"));
    addField(newFloatField("points"));
  }

  /** Set each lane's score of the race to the points for its score place; null if none. */
  public void updateRaceScores(String raceId) {
    DatabaseHelper dbh=getDatabaseHelper();
    Items where=new Items();
    where.addItem("raceId",raceId);
    Object[][] lanes=dbh.getRows("Lanes",new String[] {"id","scorePlace"},where);
    for (int i=0; i<lanes.length; i++) {
      Object points=null;
      if (lanes[i][1]!=null) {
        Items place=new Items();
        place.addItem("place",lanes[i][1]);
        Object[][] rule=dbh.getRows("ScoringRules",new String[] {"points"},place);
        if (rule.length>0)
          points=rule[0][0];
      }
      dbh.updateById("Lanes","score",points,(String)lanes[i][0]);
    }
  }
}
