/*
 * Runs SELECT * on a new Statement of the given connection as soon as it is built, then yields
 * each row as an Object[] converted by HiveTableEnumerator.toCalcite.
 */
package com.lorridex.ms.bp.core.dialect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.calcite.linq4j.Enumerator;

/**
 * Reads every row and column of one table, and closes its Statement when it is closed.
 */
class MySQLTableEnumerator<E> implements Enumerator<E> {
  private E current;
  private ResultSet rs;
  private ResultSetMetaData rsmd;

  public MySQLTableEnumerator(Connection con, String name) throws SQLException {
    Statement stmt = con.createStatement();
    // The name is lower-cased and then quoted part by part, so "DB.T" is queried as db and t, each
    // in quotes.
    rs = stmt.executeQuery("SELECT * FROM " + quoteTableName(con, name.toLowerCase()));
  }

  private static String quoteTableName(Connection con, String tableName) throws SQLException {
    String quote = con.getMetaData().getIdentifierQuoteString();
    if (quote == null || quote.trim().isEmpty()) {
      return tableName;
    }
    quote = quote.trim();
    StringBuilder sb = new StringBuilder();
    String[] parts = tableName.split("\\.", -1);
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        sb.append('.');
      }
      sb.append(quote).append(parts[i].replace(quote, quote + quote)).append(quote);
    }
    return sb.toString();
  }

  @Override
  public E current() {
    return current;
  }

  @Override
  public boolean moveNext() {
    try {
      if (!rs.next()) {
        return false;
      }
      // Metadata is read on the first row only, so an empty table never fetches it.
      if (rsmd == null) {
        rsmd = rs.getMetaData();
      }

      // 将每一行数据放入Object[]中，然后将Object[]强制转为E类型
      Object[] row = new Object[rsmd.getColumnCount()];
      for (int i = 1; i <= rsmd.getColumnCount(); i++) {
        row[i - 1] = HiveTableEnumerator.toCalcite(rs.getObject(i));
      }
      // Unchecked cast: callers must use Object[] for E, as MySQLTable does.
      current = (E) row;
      return true;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * reset does nothing, so rows cannot be replayed; a new enumerator runs the query again.
   */
  @Override
  public void reset() {

  }

  @Override
  public void close() {
    try {
      // The Statement is reached through the ResultSet because no field keeps it; closing it also
      // closes the ResultSet.
      rs.getStatement().close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }
}
