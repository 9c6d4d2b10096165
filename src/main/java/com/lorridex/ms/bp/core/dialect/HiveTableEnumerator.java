/*
 * Feeds one table's rows to Calcite through the Enumerator contract as one Object[] per row, with
 * date, time and timestamp values turned into Calcite's int or long forms. The query runs in the
 * constructor on a Statement the caller supplies, and close closes that Statement.
 */
package com.lorridex.ms.bp.core.dialect;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.calcite.linq4j.Enumerator;
import org.apache.calcite.runtime.SqlFunctions;

class HiveTableEnumerator<E> implements Enumerator<E> {

  private Statement statement;
  private E current;
  private ResultSet rs;
  private ResultSetMetaData rsmd;

  public HiveTableEnumerator(Statement statement, String tableName) throws SQLException {
    this.statement = statement;
    // The name is lower-cased before quoting, so a table registered as "SALES" is queried as the
    // quoted identifier "sales".
    rs = this.statement.executeQuery("SELECT * FROM " + quoteTableName(this.statement, tableName.toLowerCase()));
  }

  static String quoteTableName(Statement statement, String tableName) throws SQLException {
    String quote = statement.getConnection().getMetaData().getIdentifierQuoteString();
    if (quote == null || quote.trim().isEmpty()) {
      return tableName;
    }
    quote = quote.trim();
    StringBuilder sb = new StringBuilder();
    // Each dot-separated part is quoted on its own, and any quote inside a part is doubled: with a
    // backtick quote, db.t`x becomes `db`.`t``x`. The -1 limit keeps empty parts, so "a." gives
    // `a`.``.
    String[] parts = tableName.split("\\.", -1);
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        sb.append('.');
      }
      sb.append(quote).append(parts[i].replace(quote, quote + quote)).append(quote);
    }
    return sb.toString();
  }

  /**
   * Turns a JDBC date, time or timestamp into the int or long that Calcite holds for it.
   */
  static Object toCalcite(Object value) {
    if (value instanceof Timestamp) {
      return SqlFunctions.toLong((Timestamp) value);
    }
    if (value instanceof Date) {
      return SqlFunctions.toInt((Date) value);
    }
    if (value instanceof Time) {
      return SqlFunctions.toInt((Time) value);
    }
    return value;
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
      // Metadata is fetched on the first row only and reused for every later row.
      if (rsmd == null) {
        rsmd = rs.getMetaData();
      }

      // 将每一行数据放入Object[]中，然后将Object[]强制转为E类型
      Object[] row = new Object[rsmd.getColumnCount()];
      for (int i = 1; i <= rsmd.getColumnCount(); i++) {
        row[i - 1] = toCalcite(rs.getObject(i));
      }
      // Unchecked cast: the enumerator works only when E is Object[].
      this.current = (E) row;
      return true;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void reset() {

  }

  @Override
  public void close() {
    try {
      System.out.println("close");
      this.statement.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }
}
