package net.valrario.db;

/**
 * The part of a query that one field adds: its table and alias, its
 * result columns (none when null) and one optional LEFT JOIN.
 */
public class QueryPart {

  protected String table;
  protected String asTable;
  protected String[] columns;
  protected String leftJoinTable;
  protected String leftJoinAsTable;
  protected String leftJoinCondition;

  public void setTable(String table) {
    this.table=table;
  }

  public String getTable() {
    return table;
  }

  public void setAsTable(String asTable) {
    this.asTable=asTable;
  }

  public String getAsTable() {
    return asTable;
  }

  /** Set a single column expression, such as "item.color as color". */
  public void setColumn(String column) {
    columns=new String[] {column};
  }

  /** Set the column expressions; null adds no column to the query. */
  public void setColumns(String[] columns) {
    this.columns=columns;
  }

  public String[] getColumns() {
    return columns;
  }

  public void setLeftJoinTable(String leftJoinTable) {
    this.leftJoinTable=leftJoinTable;
  }

  public String getLeftJoinTable() {
    return leftJoinTable;
  }

  public void setLeftJoinAsTable(String leftJoinAsTable) {
    this.leftJoinAsTable=leftJoinAsTable;
  }

  public String getLeftJoinAsTable() {
    return leftJoinAsTable;
  }

  /** Set the ON condition of the join, such as "item.color=colors_color.code". */
  public void setLeftJoinCondition(String leftJoinCondition) {
    this.leftJoinCondition=leftJoinCondition;
  }

  public String getLeftJoinCondition() {
    return leftJoinCondition;
  }

}
