package net.valrario.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import net.valrario.util.ArrayUtil;
import net.valrario.util.Items;
import net.valrario.util.MoreException;
import net.valrario.util.ResourceSource;

/**
 * The JDBC layer: runs SQL on one connection and builds SQL text.
 * A table argument may be a join or a derived table, a column any SQL
 * expression, and a where clause null or empty for none.
 * SQLExceptions come back wrapped in a MoreException.
 */
public class DatabaseHelper {

  protected ResourceSource res;
  protected Connection connection;
  protected boolean debug;

  public DatabaseHelper(ResourceSource res, Connection connection) {
    this.res=res;
    this.connection=connection;
  }

  /** If true, print each SQL statement before it runs. */
  public void setDebug(boolean debug) {
    this.debug=debug;
  }

  public void close() {
    try {
      connection.close();
    } catch (SQLException ex) {
      throw new MoreException(ex);
    }
  }

  /** Run a statement; values, if not null, fill its '?' parameters. */
  private ResultSet run(String sql, Object[] values) throws SQLException {
    if (debug)
      System.out.println("SQL: "+sql);
    if (values==null)
      return connection.createStatement().executeQuery(sql);
    PreparedStatement ps=connection.prepareStatement(sql);
    for (int i=0; i<values.length; i++)
      ps.setObject(i+1,values[i]);
    return ps.executeQuery();
  }

  /** Execute any statement; close the result with closeResultSet. */
  public ResultSet executeQuery(String sql) {
    return executeQuery(sql,null);
  }

  public ResultSet executeQuery(String preparedSql, Object[] values) {
    try {
      return run(preparedSql,values);
    } catch (SQLException ex) {
      throw new MoreException(ex,preparedSql);
    }
  }

  /** Close the result set and its statement. */
  public void closeResultSet(ResultSet rs) {
    try {
      Statement st=rs.getStatement();
      rs.close();
      if (st!=null)
        st.close();
    } catch (SQLException ex) {
      throw new MoreException(ex);
    }
  }

  /** @return The count of rows changed. */
  public int executeUpdate(String sql) {
    return executeUpdate(sql,null);
  }

  /** Values, if not null, fill the '?' parameters. */
  public int executeUpdate(String sql, Object[] values) {
    if (debug)
      System.out.println("SQL: "+sql);
    try {
      if (values==null) {
        Statement st=connection.createStatement();
        try {
          return st.executeUpdate(sql);
        } finally {
          st.close();
        }
      }
      PreparedStatement ps=connection.prepareStatement(sql);
      try {
        for (int i=0; i<values.length; i++)
          ps.setObject(i+1,values[i]);
        return ps.executeUpdate();
      } finally {
        ps.close();
      }
    } catch (SQLException ex) {
      throw new MoreException(ex,sql);
    }
  }

  public String[] resultSetToHeaders(ResultSet rs) {
    try {
      ResultSetMetaData md=rs.getMetaData();
      String[] headers=new String[md.getColumnCount()];
      for (int c=0; c<headers.length; c++)
        headers[c]=md.getColumnLabel(c+1);
      return headers;
    } catch (SQLException ex) {
      throw new MoreException(ex);
    }
  }

  /** Read all remaining rows of the result set. */
  public Object[][] resultSetToArray(ResultSet rs) {
    try {
      int n=rs.getMetaData().getColumnCount();
      Vector rows=new Vector();
      while (rs.next()) {
        Object[] row=new Object[n];
        for (int c=0; c<n; c++)
          row[c]=rs.getObject(c+1);
        rows.addElement(row);
      }
      Object[][] a=new Object[rows.size()][];
      rows.copyInto(a);
      return a;
    } catch (SQLException ex) {
      throw new MoreException(ex);
    }
  }

  /** @return {Object[][] rows, String[] headers} of the query. */
  public Object[] getRowsAndHeaders(String sql) {
    ResultSet rs=executeQuery(sql);
    try {
      String[] headers=resultSetToHeaders(rs);
      return new Object[] {resultSetToArray(rs),headers};
    } finally {
      closeResultSet(rs);
    }
  }

  public Object[][] getRows(String sql, Object[] values) {
    ResultSet rs=executeQuery(sql,values);
    try {
      return resultSetToArray(rs);
    } finally {
      closeResultSet(rs);
    }
  }

  /** @throws DatabaseNoMatchException if no row matches. */
  protected Object[] getRow(String sql, Object[] values) {
    Object[][] rows=getRows(sql,values);
    if (rows.length==0)
      throw new DatabaseNoMatchException("No row matches: "+sql);
    return rows[0];
  }

  /** The first value of the first row, or null if there is no row. */
  protected Object getField(String sql, Object[] values) {
    Object[][] rows=getRows(sql,values);
    return (rows.length==0) ? null : rows[0][0];
  }

  /** A null column becomes a null value; "+text" adds text as raw columns. */
  protected String toColumnList(String[] cols) {
    StringBuffer sb=new StringBuffer();
    for (int i=0; i<cols.length; i++) {
      if (i>0)
        sb.append(",");
      String c=cols[i];
      if (c==null)
        sb.append("null");
      else if (c.startsWith("+"))
        sb.append(c.substring(1));
      else
        sb.append(c);
    }
    return sb.toString();
  }

  private static boolean isEmpty(String s) {
    return s==null || s.trim().length()==0;
  }

  public String getQueryString(String table, String[] cols, String where,
      String orderBy) {
    return getQueryString(table,cols,where,orderBy,null);
  }

  /** Build a SELECT; groupBy may carry a HAVING clause. */
  public String getQueryString(String table, String[] cols, String where,
      String orderBy, String groupBy) {
    StringBuffer sb=new StringBuffer("SELECT ");
    sb.append(toColumnList(cols)).append(" FROM ").append(table);
    if (!isEmpty(where))
      sb.append(" WHERE ").append(where);
    if (!isEmpty(groupBy))
      sb.append(" GROUP BY ").append(groupBy);
    if (!isEmpty(orderBy))
      sb.append(" ORDER BY ").append(orderBy);
    return sb.toString();
  }

  /** @return "(SELECT * FROM table WHERE where) AS table". */
  public String getSubSelect(String table, String where) {
    return "("+getQueryString(table,new String[] {"*"},where,null)+") AS "+table;
  }

  /** Quote a value as an SQL literal. */
  public String toSql(Object v) {
    if (v==null)
      return "NULL";
    if (v instanceof Number || v instanceof Boolean)
      return v.toString();
    String s=v.toString();
    StringBuffer sb=new StringBuffer("'");
    for (int i=0; i<s.length(); i++) {
      char c=s.charAt(i);
      if (c=='\'')
        sb.append('\'');
      sb.append(c);
    }
    return sb.append('\'').toString();
  }

  /** @return "col=value", or "col IS NULL" for a null value. */
  public String toEq(String col, Object v) {
    if (v==null)
      return col+" IS NULL";
    return col+"="+toSql(v);
  }

  public String toEq(String col, int v) {
    return col+"="+v;
  }

  public String toIn(String col, String[] vals) {
    StringBuffer sb=new StringBuffer(col).append(" IN (");
    for (int i=0; i<vals.length; i++) {
      if (i>0)
        sb.append(",");
      sb.append(toSql(vals[i]));
    }
    return sb.append(")").toString();
  }

  public String toIn(String col, int[] vals) {
    StringBuffer sb=new StringBuffer(col).append(" IN (");
    for (int i=0; i<vals.length; i++) {
      if (i>0)
        sb.append(",");
      sb.append(vals[i]);
    }
    return sb.append(")").toString();
  }

  /** Quote a name as an SQL identifier, so it may hold spaces. */
  public String toColumn(String name) {
    StringBuffer sb=new StringBuffer("\"");
    for (int i=0; i<name.length(); i++) {
      char c=name.charAt(i);
      if (c=='"')
        sb.append('"');
      sb.append(c);
    }
    return sb.append('"').toString();
  }

  private String byId(String table, String[] cols) {
    return getQueryString(table,cols,"id=?",null);
  }

  private static int toInt(Object v) {
    return (v==null) ? -1 : ((Number)v).intValue();
  }

  private static String toStr(Object v) {
    return (v==null) ? null : v.toString();
  }

  /** @return The value as an int, or -1 if no row matches or it is null. */
  public int getInt(String table, String col, String where) {
    return toInt(getField(table,col,where));
  }

  public int getInt(String sql) {
    return toInt(getField(sql,null));
  }

  /** @return False if no row matches or the value is null. */
  public boolean getBool(String table, String col, String where) {
    return Boolean.TRUE.equals(getField(table,col,where));
  }

  /** @return The value as a String, or null if no row matches. */
  public String getString(String table, String col, String where) {
    return toStr(getField(table,col,where));
  }

  public String getStringById(String table, String col, String id) {
    return toStr(getFieldById(table,col,id));
  }

  /** @return The value, or null if no row matches. */
  public Object getField(String table, String col, String where) {
    return getField(getQueryString(table,new String[] {col},where,null),null);
  }

  public Object getFieldById(String table, String col, String id) {
    return getField(byId(table,new String[] {col}),new Object[] {id});
  }

  /** @throws DatabaseNoMatchException if no row matches. */
  public Object[] getRow(String table, String[] cols, String where) {
    return getRow(getQueryString(table,cols,where,null),null);
  }

  public Object[] getRow(String sql) {
    return getRow(sql,null);
  }

  public Object[] getRowById(String table, String[] cols, String id) {
    return getRow(byId(table,cols),new Object[] {id});
  }

  /** @return The first row as items named by cols. */
  public Items getRowItems(String table, String[] cols, String where) {
    Object[] row=getRow(table,cols,where);
    Items items=new Items();
    for (int i=0; i<cols.length; i++)
      items.addItem(cols[i],row[i]);
    return items;
  }

  public boolean rowExistsById(String table, String id) {
    return getRows(byId(table,new String[] {"id"}),new Object[] {id}).length>0;
  }

  /** @return The java.sql.Types code of the column. */
  public int getColumnType(String table, String column) {
    try {
      ResultSet rs=connection.getMetaData().getColumns(null,null,table,column);
      try {
        while (rs.next()) {
          if (column.equals(rs.getString("COLUMN_NAME")))
            return rs.getInt("DATA_TYPE");
        }
      } finally {
        rs.close();
      }
    } catch (SQLException ex) {
      throw new MoreException(ex);
    }
    throw new DatabaseNoMatchException("No column "+table+"."+column);
  }

  public Object[][] getRows(String table, String[] cols, String where,
      String orderBy) {
    return getRows(getQueryString(table,cols,where,orderBy),null);
  }

  /** Select the rows that equal every item of whereItems. */
  public Object[][] getRows(String table, String[] cols, Items whereItems) {
    Vector values=new Vector();
    String where=toWhere(whereItems,values);
    return getRows(getQueryString(table,cols,where,null),values.toArray());
  }

  public Object[][] getRows(String sql) {
    return getRows(sql,null);
  }

  /** The first column of the rows. */
  private Object[] getColumn(String table, String col, String where,
      String orderBy) {
    Object[][] rows=getRows(table,new String[] {col},where,orderBy);
    Object[] a=new Object[rows.length];
    for (int r=0; r<rows.length; r++)
      a[r]=rows[r][0];
    return a;
  }

  public Object[] getColumn(String table, String col, String where) {
    return getColumn(table,col,where,null);
  }

  public String[] getStrings(String table, String col, String where,
      String orderBy) {
    Object[] a=getColumn(table,col,where,orderBy);
    String[] s=new String[a.length];
    for (int i=0; i<a.length; i++)
      s[i]=toStr(a[i]);
    return s;
  }

  public String[] getStrings(String table, String col, String where) {
    return getStrings(table,col,where,null);
  }

  /** A null value gives -1. */
  public int[] getInts(String table, String col, String where, String orderBy) {
    Object[] a=getColumn(table,col,where,orderBy);
    int[] n=new int[a.length];
    for (int i=0; i<a.length; i++)
      n[i]=toInt(a[i]);
    return n;
  }

  /** The SQL expression of resource database.table.T.keyword, or T.id if none. */
  public String getRowSummaryFields(String table, String keyword) {
    String name="database.table."+table+"."+keyword;
    String s=res.getResourceString(name);
    if (s==null || s.equals(name))
      return table+".id";
    return s;
  }

  public String getRowSummaryFields(String table) {
    return getRowSummaryFields(table,"summary");
  }

  /** @return The keyword's summary of row id, or null if no row matches. */
  public String getRowInfo(String table, String keyword, String id) {
    return getStringById(table,getRowSummaryFields(table,keyword),id);
  }

  public String getRowSummary(String table, String id) {
    return getRowInfo(table,"summary",id);
  }

  /** "a=? AND b IS NULL" for the items, adding the non-null values. */
  private String toWhere(Items items, Vector values) {
    StringBuffer sb=new StringBuffer();
    for (int i=0; i<items.size(); i++) {
      if (i>0)
        sb.append(" AND ");
      Object v=items.getValue(i);
      sb.append(items.getName(i));
      if (v==null) {
        sb.append(" IS NULL");
      } else {
        sb.append("=?");
        values.addElement(v);
      }
    }
    return sb.toString();
  }

  public void insert(String table, Items items) {
    StringBuffer sb=new StringBuffer("INSERT INTO ").append(table).append(" (");
    StringBuffer q=new StringBuffer();
    for (int i=0; i<items.size(); i++) {
      if (i>0) {
        sb.append(",");
        q.append(",");
      }
      sb.append(items.getName(i));
      q.append("?");
    }
    sb.append(") VALUES (").append(q).append(")");
    executeUpdate(sb.toString(),items.getValues());
  }

  /**
   * Set the items in the rows that match where, whose '?' take whereValues.
   * @throws DatabaseNoMatchException if no row matches.
   */
  protected void updateWhere(String table, Items items, String where,
      Object[] whereValues) {
    StringBuffer sb=new StringBuffer("UPDATE ").append(table).append(" SET ");
    Vector values=new Vector();
    for (int i=0; i<items.size(); i++) {
      if (i>0)
        sb.append(",");
      sb.append(items.getName(i)).append("=?");
      values.addElement(items.getValue(i));
    }
    if (!isEmpty(where))
      sb.append(" WHERE ").append(where);
    for (int i=0; i<whereValues.length; i++)
      values.addElement(whereValues[i]);
    if (executeUpdate(sb.toString(),values.toArray())==0)
      throw new DatabaseNoMatchException("No row matches: "+sb);
  }

  /** Update the row with the key items of items to its other items. */
  public void update(String table, Items items) {
    String[] keyNames=getPrimaryKeys(table);
    Items keys=new Items();
    Items set=new Items();
    for (int i=0; i<items.size(); i++) {
      String name=items.getName(i);
      (ArrayUtil.contains(keyNames,name) ? keys : set).addItem(name,items.getValue(i));
    }
    Vector values=new Vector();
    String where=toWhere(keys,values);
    updateWhere(table,set,where,values.toArray());
  }

  /** @throws DatabaseNoMatchException if no row matches. */
  public void update(String table, String col, Object value, String where) {
    Items set=new Items();
    set.addItem(col,value);
    updateWhere(table,set,where,new Object[0]);
  }

  public void updateById(String table, String col, Object value, String id) {
    Items set=new Items();
    set.addItem(col,value);
    updateById(table,set,id);
  }

  public void updateById(String table, Items items, String id) {
    updateWhere(table,items,"id=?",new Object[] {id});
  }

  /** The primary key columns of the table. */
  protected String[] getPrimaryKeys(String table) {
    try {
      DatabaseMetaData md=connection.getMetaData();
      ResultSet rs=md.getPrimaryKeys(null,null,table);
      try {
        Vector keys=new Vector();
        while (rs.next())
          keys.addElement(rs.getString("COLUMN_NAME"));
        String[] a=new String[keys.size()];
        keys.copyInto(a);
        return a;
      } finally {
        rs.close();
      }
    } catch (SQLException ex) {
      throw new MoreException(ex);
    }
  }

  /** @return The items that are primary key columns of the table. */
  public Items getKeyItems(String table, Items items) {
    return keyItems(getPrimaryKeys(table),items);
  }

  /** @return The items named in keys. */
  private static Items keyItems(String[] keys, Items items) {
    Items keyItems=new Items();
    for (int i=0; i<items.size(); i++) {
      if (ArrayUtil.contains(keys,items.getName(i)))
        keyItems.addItem(items.getName(i),items.getValue(i));
    }
    return keyItems;
  }

  /**
   * The database values of the columns of items that differ in the row
   * with the keyItems, or null if there is no such row.
   */
  protected Items getDifferences(String table, Items items, Items keyItems) {
    Vector values=new Vector();
    String where=toWhere(keyItems,values);
    String sql=getQueryString(table,items.getNames(),where,null);
    Object[][] rows=getRows(sql,values.toArray());
    if (rows.length==0)
      return null;
    Items diffs=new Items();
    for (int i=0; i<items.size(); i++) {
      if (!sameValue(rows[0][i],items.getValue(i)))
        diffs.addItem(items.getName(i),rows[0][i]);
    }
    return diffs;
  }

  /** Numbers compare by value and dates by time. */
  private static boolean sameValue(Object a, Object b) {
    if (a==null || b==null)
      return a==b;
    if (a instanceof Number && b instanceof Number)
      return ((Number)a).doubleValue()==((Number)b).doubleValue();
    if (a instanceof java.util.Date && b instanceof java.util.Date)
      return ((java.util.Date)a).getTime()==((java.util.Date)b).getTime();
    return a.equals(b);
  }

  /**
   * @return 1 if the row with the keys of items holds the same values,
   * 2 if it differs, 3 if there is no such row, 4 if items lack a key.
   */
  public int getRowStatus(String table, Items items) {
    String[] keys=getPrimaryKeys(table);
    Items keyItems=keyItems(keys,items);
    if (keys.length==0 || keyItems.size()<keys.length)
      return 4;
    Items diffs=getDifferences(table,items,keyItems);
    if (diffs==null)
      return 3;
    return (diffs.size()==0) ? 1 : 2;
  }

  /**
   * @return The database values of the columns that differ from items.
   * @throws DatabaseNoMatchException if no row has the keys of items.
   */
  public Items getRowDifferences(String table, Items items) {
    Items diffs=getDifferences(table,items,getKeyItems(table,items));
    if (diffs==null)
      throw new DatabaseNoMatchException("No row matches in "+table+": "+items);
    return diffs;
  }

}
