/*
 * Builds one JDBC connection from the model operand and gives it to a new HiveSchema, so a single
 * connection serves the whole schema.
 */
package com.lorridex.ms.bp.core.dialect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaFactory;
import org.apache.calcite.schema.SchemaPlus;

public class HiveSchemaFactory implements SchemaFactory {

  public Schema create(SchemaPlus parentSchema, String name, Map<String, Object> operand) {
    // --------------------初始化参数------------------------
    String driverName = String.valueOf(operand.get("jdbcDriver"));
    String url = String.valueOf(operand.get("jdbcUrl"));
    String userName = String.valueOf(operand.get("jdbcUser"));
    String password = String.valueOf(operand.get("jdbcPassword"));
    // A missing kerberosAuth becomes the string "null", which parseBoolean reads as false; only a
    // case-insensitive "true" turns it on.
    boolean kerberosAuth = Boolean.parseBoolean(String.valueOf(operand.get("kerberosAuth")));
    String kerberosConf = String.valueOf(operand.get("kerberosConf"));
    String kerberosPrincipal = String.valueOf(operand.get("kerberosPrincipal"));

    if (kerberosAuth) {
      url = url + ";principal=" + kerberosPrincipal;
    }

    // --------------------初始化连接------------------------
    try {
      // Loading the driver class makes it known to DriverManager; a load or connect failure is
      // rethrown unchecked.
      Class.forName(driverName);
      Connection connection = DriverManager.getConnection(url, userName, password);
      return new HiveSchema(connection);
    } catch (ClassNotFoundException | SQLException e) {
      throw new RuntimeException(e);
    }
  }
}
