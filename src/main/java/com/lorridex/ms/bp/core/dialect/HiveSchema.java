/*
 * Lists the tables of a Hive JDBC connection with SHOW TABLES on the first getTableMap call, and
 * caches a map from each upper-cased name to a HiveTable.
 */
package com.lorridex.ms.bp.core.dialect;

import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

class HiveSchema extends AbstractSchema {

  private Connection connection;
  private Map<String, Table> tableMap;

  public HiveSchema(Connection connection) {
    this.connection = connection;
  }

  public Map<String, Table> getTableMap() {
    if (tableMap != null) {
      return tableMap;
    }

    ImmutableMap.Builder<String, Table> builder = ImmutableMap.builder();
    Statement stmt = null;
    // Every table gets the same Statement, used only to read its row type; each scan opens a
    // Statement of its own.
    try {
      stmt = connection.createStatement();
      // Column 1 of each row holds the table name. A SQLException is rethrown unchecked and leaves
      // tableMap null, so the next call queries again.
      ResultSet rs = stmt.executeQuery("SHOW TABLES");
      while (rs.next()) {
        String tableName = rs.getString(1).toUpperCase();
        builder.put(tableName, new HiveTable(tableName, stmt));
      }
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
    tableMap = builder.build();
    return tableMap;
  }
}
