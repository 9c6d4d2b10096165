/*
 * Presents one database table to Calcite as a ScannableTable over a shared JDBC connection.
 * getRowType reads the column names and Java classes once and caches the resulting struct type.
 * scan returns an Enumerable whose every enumerator() call opens a new MySQLTableEnumerator, and
 * so a new Statement, on that connection.
 */
package com.lorridex.ms.bp.core.dialect;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.calcite.DataContext;
import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.linq4j.AbstractEnumerable;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Enumerator;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.ScannableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.util.Pair;

class MySQLTable extends AbstractTable implements ScannableTable {
  private String name;
  private Connection con;
  /**
   * Filled only by the first getRowType, in column order, and then zipped into relDataType.
   */
  private List<String> columnNames;
  private List<RelDataType> columnTypes;
  private RelDataType relDataType;


  public MySQLTable(String name, Connection con) {
    this.name = name;
    this.con = con;
    this.columnNames = Lists.newLinkedList();
    this.columnTypes = Lists.newLinkedList();
  }

  @Override
  public Enumerable<Object[]> scan(DataContext dataContext) {
    return new AbstractEnumerable<Object[]>() {
      @Override
      public Enumerator<Object[]> enumerator() {
        try {
          // A SQLException from opening the query is rethrown unchecked, because enumerator()
          // cannot throw checked exceptions.
          return new MySQLTableEnumerator<>(con, name);
        } catch (SQLException e) {
          throw new RuntimeException(e);
        }
      }
    };
  }

  @Override
  public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
    if (relDataType == null) {
      // 通过空结果集的元数据读取列名和列类型
      JavaTypeFactory typeFactory = (JavaTypeFactory) relDataTypeFactory;
      try (Statement stmt = con.createStatement()) {
        // LIMIT 0 returns no rows, so only the metadata is fetched; try-with-resources closes the
        // Statement and, with it, this ResultSet.
        ResultSet rs = stmt.executeQuery("SELECT * FROM " + quoteTableName(con, name.toLowerCase()) + " LIMIT 0");
        ResultSetMetaData meta = rs.getMetaData();
        int cnt = meta.getColumnCount();
        for (int i = 1; i <= cnt; i++) {
          columnNames.add(meta.getColumnName(i));
          // The driver's type names, such as "INTEGER UNSIGNED", are not all Calcite names, so the
          // type comes from the Java class of the column's values, which also allows NULL.
          columnTypes.add(typeFactory.toSql(typeFactory.createType(Class.forName(meta.getColumnClassName(i)))));
        }
      } catch (SQLException | ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
      // Pair.zip pairs the i-th column name with the i-th type to form the row's fields.
      relDataType = typeFactory.createStructType(Pair.zip(columnNames, columnTypes));
    }
    return relDataType;
  }

  private static String quoteTableName(Connection con, String tableName) throws SQLException {
    String quote = con.getMetaData().getIdentifierQuoteString();
    if (quote == null || quote.trim().isEmpty()) {
      return tableName;
    }
    quote = quote.trim();
    StringBuilder sb = new StringBuilder();
    // With a double-quote string, a.b becomes "a"."b", and a quote inside a part is doubled.
    String[] parts = tableName.split("\\.", -1);
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        sb.append('.');
      }
      sb.append(quote).append(parts[i].replace(quote, quote + quote)).append(quote);
    }
    return sb.toString();
  }
}
